/*
 * Opens the info tab through the bottom navigation. It checks the version line and that each of
 * the two buttons starts an ACTION_VIEW intent whose data is that button's URL string resource.
 */
package nl.jallavan.rdwrijbewijs.ui.info

import android.content.Intent
import android.os.Looper
import android.widget.TextView
import com.google.android.material.bottomnavigation.BottomNavigationView
import nl.jallavan.rdwrijbewijs.MainActivity
import nl.jallavan.rdwrijbewijs.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class InfoFragmentTest {
    @Test
    fun showsTheVersionAndItsButtonsOpenTheirWebPages() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activity.findViewById<BottomNavigationView>(R.id.bottomNavigation).selectedItemId = R.id.infoFragment
        // Navigation to the fragment is posted to the main looper, so the looper is drained before
        // any info view is looked up.
        shadowOf(Looper.getMainLooper()).idle()

        // The expected text is info_version_info formatted with the literal 2.0, so the shown
        // version must match that value.
        assertEquals(activity.getString(R.string.info_version_info, "2.0"),
            activity.findViewById<TextView>(R.id.textView_version_info).text.toString())
        for ((button, url) in listOf(R.id.button_terms_and_conditions to R.string.info_terms_and_conditions_url,
                R.id.button_security_features to R.string.info_security_features_url)) {
            activity.findViewById<TextView>(button).performClick()
            // nextStartedActivity takes the recorded intents one at a time, so each click is
            // checked against the intent it alone started.
            val intent = shadowOf(activity).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, intent.action)
            assertEquals(activity.getString(url), intent.dataString)
        }
    }
}

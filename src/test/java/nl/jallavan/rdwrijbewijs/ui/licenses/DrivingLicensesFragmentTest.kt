/*
 * Launches the app on the licences overview. It checks that the three tabs, newest model first,
 * each show that model's front image. Then it taps the 2013 page and checks that navigation
 * reaches the details screen with MODEL2013 as its model year argument.
 */
package nl.jallavan.rdwrijbewijs.ui.licenses

import android.hardware.Sensor
import android.hardware.SensorManager
import android.os.Looper
import android.widget.ImageView
import androidx.navigation.fragment.NavHostFragment
import com.google.android.material.tabs.TabLayout
import java.time.Duration
import nl.jallavan.rdwrijbewijs.MainActivity
import nl.jallavan.rdwrijbewijs.R
import nl.jallavan.rdwrijbewijs.models.ModelYear
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSensor

@RunWith(RobolectricTestRunner::class)
class DrivingLicensesFragmentTest {
    @Test
    fun tabsShowEachModelsFrontNewestFirstAndATapOpensThatYearsDetails() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // A fake accelerometer and magnetometer are added to the shadow SensorManager before the
        // tap opens the details screen.
        activity.getSystemService(SensorManager::class.java).let { sm ->
            listOf(Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_MAGNETIC_FIELD).forEach { shadowOf(sm).addSensor(ShadowSensor.newInstance(it)) }
        }
        val navHost = activity.supportFragmentManager.findFragmentById(R.id.navHostFragment) as NavHostFragment
        val overview = navHost.childFragmentManager.primaryNavigationFragment!!
        val tabs = activity.findViewById<TabLayout>(R.id.drivingLicenseTabLayout)
        // Selects tab i and advances the looper a second so the page switch completes. It returns
        // the resumed page's root view, which must itself be the card's ImageView.
        fun page(i: Int): ImageView {
            tabs.getTabAt(i)!!.select()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
            // Only the shown page is resumed.
            return overview.childFragmentManager.fragments.single { it.isResumed }.requireView() as ImageView
        }
        // Compares tab text and image resource in tab order, so both order and pairing must hold.
        assertEquals(
            listOf("2014" to R.drawable.v_2014_front_1, "2013" to R.drawable.v_2013_front_1, "2006" to R.drawable.v_2006_front_1),
            (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.text.toString() to shadowOf(page(it).drawable).createdFromResId })

        // Page 1 is the 2013 tab, so this tap must open the details with MODEL2013.
        page(1).performClick()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        // After navigation the primary fragment is the details screen. Its arguments are read back
        // through the Safe Args class.
        val details = navHost.childFragmentManager.primaryNavigationFragment!!
        assertEquals(R.id.drivingLicenseDetailsFragment, navHost.navController.currentDestination!!.id)
        assertEquals(ModelYear.MODEL2013, DrivingLicenseDetailsFragmentArgs.fromBundle(details.requireArguments()).modelYear)
    }
}

/*
 * Launches MainActivity under Robolectric as the launcher would. It checks that the app starts on
 * the licences overview with its year tabs, and that selecting each bottom navigation item moves
 * the NavController to that destination.
 */
package nl.jallavan.rdwrijbewijs

import android.Manifest
import androidx.navigation.fragment.NavHostFragment
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.tabs.TabLayout
import nl.jallavan.rdwrijbewijs.sharedpreferences.PermissionPrefs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun launchLandsOnTheLicencesOverviewAndTheBottomNavigationReachesEachScreen() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // RDWApplication ran first: PermissionPrefs is ready.
        assertFalse(PermissionPrefs.userRequestedPermissionAccess(Manifest.permission.CAMERA))
        val navController =
            (activity.supportFragmentManager.findFragmentById(R.id.navHostFragment) as NavHostFragment).navController
        // The graph's start destination must be the licences overview; currentDestination is read
        // straight after setup, without idling the looper.
        assertEquals(R.id.drivingLicensesFragment, navController.currentDestination!!.id)
        val tabs = activity.findViewById<TabLayout>(R.id.drivingLicenseTabLayout)
        // Tab titles must come newest model first. The check reads every tab's text in position
        // order, so a reordered or extra tab fails it.
        assertEquals(listOf("2014", "2013", "2006"), (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.text.toString() })

        val bottomNavigation = activity.findViewById<BottomNavigationView>(R.id.bottomNavigation)
        // Info comes first because the app starts on the overview. This way every selection,
        // including the final one back to the overview, is a real change of destination.
        for (destination in listOf(R.id.infoFragment, R.id.QRCodeScannerFragment, R.id.drivingLicensesFragment)) {
            bottomNavigation.selectedItemId = destination
            // The destination is checked right after the selection with no looper idling, so
            // setupWithNavController must navigate within the selection call.
            assertEquals(destination, navController.currentDestination!!.id)
        }
    }
}

/*
 * Robolectric tests for the licence details screen. Each test reaches the screen as a user does:
 * launch MainActivity, select a year's tab on the overview and tap its card. Fake accelerometer
 * and magnetometer sensors are added to the shadow SensorManager when the test instance is built,
 * before any details screen opens, so tilt can later send them readings. The helpers look views up
 * in the current details fragment, advance the main looper after every click, and compare the card
 * image by the drawable resource it was built from. The maps give short names to the feature icons
 * and relief areas, and front and back list the icons each side shows.
 */
package nl.jallavan.rdwrijbewijs.ui.licenses

import android.Manifest.permission.CAMERA
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.hardware.Sensor
import android.hardware.SensorManager
import android.os.Looper
import android.os.Vibrator
import android.view.MotionEvent
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.navigation.fragment.NavHostFragment
import com.google.android.material.tabs.TabLayout
import com.wonderkiln.camerakit.CameraView
import java.time.Duration
import nl.jallavan.rdwrijbewijs.MainActivity
import nl.jallavan.rdwrijbewijs.R
import nl.jallavan.rdwrijbewijs.models.ModelYear
import nl.jallavan.rdwrijbewijs.models.SensorInfo
import nl.jallavan.rdwrijbewijs.models.Side
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor

@RunWith(RobolectricTestRunner::class)
class DrivingLicenseDetailsFragmentTest {
    /**
     * These fields are built per test instance, and JUnit makes one instance per test, so every
     * test starts from a fresh launch.
     */
    private val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    private val activity = controller.get()
    private val navHost = activity.supportFragmentManager.findFragmentById(R.id.navHostFragment) as NavHostFragment
    /**
     * Pairs the two shadow sensors with the shadow manager that sends events to registered
     * listeners. The accelerometer is at index 0 and the magnetometer at index 1.
     */
    private val sensors = activity.getSystemService(SensorManager::class.java).let { sm ->
        listOf(Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_MAGNETIC_FIELD)
            .map { ShadowSensor.newInstance(it).also { s -> shadowOf(sm).addSensor(s) } } to shadowOf(sm)
    }
    private val icons = mapOf(
        R.id.imagePerfButton to "perf", R.id.hologramButton to "hologram", R.id.kinegramButton to "kinegram",
        R.id.mliButton to "mli", R.id.oviButton to "ovi", R.id.reliefButton to "relief", R.id.uvBackButton to "uvBack",
        R.id.uvFrontButton to "uvFront", R.id.clearWindowButton to "window")
    private val areas = mapOf(R.id.reliefAreaStart to "start", R.id.reliefAreaEnd to "end",
        R.id.reliefAreaTopCenter to "topCenter", R.id.reliefAreaTopEnd to "topEnd")
    /**
     * The front icons visible when no overlay is open. 2013 and 2006 show the same set.
     */
    private val front = mapOf(2014 to setOf("hologram", "mli", "relief", "uvFront", "window"),
        2013 to setOf("perf", "kinegram", "relief"), 2006 to setOf("perf", "kinegram", "relief"))
    /**
     * Every model year shows the same two icons on the back.
     */
    private val back = setOf("ovi", "uvBack")

    /**
     * idleFor also advances the looper clock, so work posted with a delay runs too. The default is
     * one second.
     */
    private fun idle(seconds: Long = 1) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))
    /**
     * The details fragment is the NavHost's primary navigation fragment while it is shown. On any
     * other screen this cast fails.
     */
    private fun details() = navHost.childFragmentManager.primaryNavigationFragment as DrivingLicenseDetailsFragment
    private fun <T : View> v(id: Int): T = details().requireView().findViewById(id)
    private fun click(id: Int) = v<View>(id).performClick().also { idle() }
    /**
     * Returns the short names of the given views that are VISIBLE. INVISIBLE and GONE both count
     * as not shown.
     */
    private fun shown(ids: Map<Int, String>) = ids.filterKeys { v<View>(it).visibility == View.VISIBLE }.values.toSet()
    /**
     * createdFromResId is the resource the shadow drawable came from, so images are compared by
     * resource id, not by pixels.
     */
    private fun image() = shadowOf(v<ImageView>(R.id.drivingLicenseImage).drawable).createdFromResId
    private fun text(id: Int) = v<TextView>(id).text.toString()

    /** Taps the year's card on the overview, as a user would. */
    private fun open(year: Int) {
        val tabs = activity.findViewById<TabLayout>(R.id.drivingLicenseTabLayout)
        // Finds the tab by its text rather than its position, so the tab order does not matter
        // here.
        tabs.getTabAt((0 until tabs.tabCount).first { tabs.getTabAt(it)!!.text == "$year" })!!.select()
        idle()
        // The overview keeps a child fragment per page, and only the page on screen is resumed.
        // single picks that page, and a click on its root view opens the details.
        navHost.childFragmentManager.primaryNavigationFragment!!.childFragmentManager.fragments
            .single { it.isResumed }.requireView().performClick()
        idle()
    }

    /**
     * Sends a fixed magnetometer reading, then an accelerometer reading for the given angles.
     * Index 1 - i picks sensors.first[1], the magnetometer, for the first array and
     * sensors.first[0], the accelerometer, for the gravity array.
     */
    private fun tilt(pitchDeg: Double, rollDeg: Double) {
        listOf(floatArrayOf(0f, 20f, -40f), DrivingLicenseDetailsViewModelTest.gravity(pitchDeg, rollDeg)).forEachIndexed { i, values ->
            sensors.second.sendSensorEventToListeners(
                SensorEventBuilder.newBuilder().setSensor(sensors.first[1 - i]).setValues(values).build())
        }
        idle()
    }

    @Test
    fun detailsShowTitleAndCardAndTheFlipShowsTheOtherSideWithItsIcons() {
        open(2006)
        // The toolbar title is driving_license_details_title formatted with the year number.
        assertEquals(activity.getString(R.string.driving_license_details_title, 2006), v<Toolbar>(R.id.toolbar).title)
        assertEquals(R.drawable.v_2006_front_1, image())
        click(R.id.flipFAB)
        assertEquals(R.drawable.v_2006_back_1, image())
        // After the flip only the back icons show.
        assertEquals(back, shown(icons))
        // The up button is taken as the toolbar's first ImageButton child. Clicking it must return
        // to the overview.
        v<Toolbar>(R.id.toolbar).let { tb -> (0 until tb.childCount).map(tb::getChildAt).first { it is ImageButton } }
            .performClick()
        idle()
        assertEquals(R.id.drivingLicensesFragment, navHost.navController.currentDestination!!.id)
    }

    @Test
    fun anIconOpensItsInfoOnItsSideAndTheCloseButtonOrClickAreaClosesIt() {
        open(2013)
        // The kinegram icon is on the front and is closed with the close button. The ovi icon is
        // on the back, so the card is flipped first, and it is closed with the click area.
        for ((icon, close) in listOf(R.id.kinegramButton to R.id.closeInfoOverlay, R.id.oviButton to R.id.closeInfoOverlayClickArea)) {
            if (icon == R.id.oviButton) click(R.id.flipFAB)
            val before = shown(icons)
            click(icon)
            // right marks the ovi case. Its overlay must sit at horizontal bias 1, while the
            // kinegram overlay sits at 0.
            val right = icon == R.id.oviButton
            assertEquals(activity.getString(if (right) R.string.ovi_info_label else R.string.kinegram_info_label), text(R.id.infoOverlayLabel))
            assertEquals(activity.getString(if (right) R.string.ovi_info_desc else R.string.kinegram_info_desc), text(R.id.infoOverlayDescription))
            assertEquals(if (right) 1f else 0f, (v<View>(R.id.infoOverlay).layoutParams as ConstraintLayout.LayoutParams).horizontalBias)
            // While an overlay is open every icon is hidden. Closing it must restore exactly the
            // set that was shown before.
            assertEquals(emptySet<String>(), shown(icons))
            click(close)
            assertEquals(View.GONE, v<View>(R.id.infoOverlay).visibility)
            assertEquals(before, shown(icons))
        }
    }

    @Test
    fun uvSwitchesToTheUvImageAndTextAndBackAgain() {
        open(2014)
        // The first press shows the UV image together with its info overlay. A second press, after
        // the overlay is closed, returns to the front's first frame and restores the icons. A
        // third press turns UV on again.
        click(R.id.uvFrontButton)
        assertEquals(R.drawable.v_2014_front_uv, image())
        assertEquals(activity.getString(R.string.uv_info_front_model_2014), text(R.id.infoOverlayDescription))
        click(R.id.closeInfoOverlay)
        click(R.id.uvFrontButton)
        assertEquals(R.drawable.v_2014_front_1, image())
        assertEquals(front[2014], shown(icons))
        click(R.id.uvFrontButton)
        assertEquals(R.drawable.v_2014_front_uv, image())
    }

    @Test
    fun tiltReadingsChangeTheCardImage() {
        open(2013)
        tilt(0.0, 45.0) // roll bucket (45 + 180) / 12 % 10 = 8: frame 8 % 5
        // For the 2013 front, frame 8 % 5 = 3 shows v_2013_front_4. This matches frame 7 giving
        // v_2013_front_3 in the direct cases below.
        assertEquals(R.drawable.v_2013_front_4, image())
        tilt(0.0, 150.0) // roll beyond 2 rad: rotated
        // On the 2013 front a rotated reading shows the image-perf drawable in place of a frame.
        assertEquals(R.drawable.v_2013_imageperf, image())
    }

    @Test
    fun touchingAReliefAreaVibratesUntilTheFingerLifts() {
        open(2006)
        val vibrator = shadowOf(activity.getSystemService(Vibrator::class.java))
        val area = v<View>(R.id.reliefAreaStart)
        // Finger down at time 0. idle(2) then advances two seconds while it is still down.
        area.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5f, 5f, 0))
        idle(2)
        assertTrue(vibrator.isVibrating)
        // The ACTION_UP, timed 2000 ms after the down, must stop the vibration at once, with no
        // idling in between.
        area.dispatchTouchEvent(MotionEvent.obtain(0, 2000, MotionEvent.ACTION_UP, 5f, 5f, 0))
        assertFalse(vibrator.isVibrating)
    }

    @Test
    fun model2014AsksForTheCameraAndStartsItWhenGranted() {
        open(2014)
        // Opening the 2014 details must request CAMERA alone. Until a result arrives the camera
        // stays stopped.
        val request = shadowOf(activity).lastRequestedPermission
        assertArrayEquals(arrayOf(CAMERA), request.requestedPermissions)
        assertFalse(v<CameraView>(R.id.cameraView).isStarted)
        // Robolectric does not answer permission requests by itself. The test grants the
        // permission and then delivers the result through the activity's callback with the same
        // request code.
        shadowOf(activity.application).grantPermissions(CAMERA)
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PERMISSION_GRANTED))
        idle()
        assertTrue(v<CameraView>(R.id.cameraView).isStarted)
        // Leaving the app briefly stops the camera; coming back starts it again.
        controller.pause()
        assertFalse(v<CameraView>(R.id.cameraView).isStarted)
        controller.resume()
        assertTrue(v<CameraView>(R.id.cameraView).isStarted)
    }

    @Test
    fun eachModelYearAndSideShowsItsOwnIconsAndReliefAreas() {
        for (year in listOf(2014, 2013, 2006)) {
            open(year)
            assertEquals("$year front", front[year], shown(icons))
            // The 2014 front shows all four relief areas; the older models show only start and
            // end. No model shows any relief area on the back.
            assertEquals("$year front", if (year == 2014) areas.values.toSet() else setOf("start", "end"), shown(areas))
            click(R.id.flipFAB)
            assertEquals("$year back", back, shown(icons))
            assertEquals("$year back", emptySet<String>(), shown(areas))
            // Back returns to the overview so that the next open can select another tab.
            activity.onBackPressed()
            idle()
        }
    }

    @Test
    fun imageFollowsTheSensorFrameAndShowsImagePerfWhenRotated() {
        open(2013)
        // getDrivingLicenseImage is called directly with a chosen side, sensor state and year,
        // whatever year is open. Opening 2013 only provides a fragment instance.
        val f = details()
        // Rotated gives the image-perf drawable for the 2006 front. It does not for the 2014
        // front, where frame 1 gives v_2014_front_2, or for the 2013 back, where frame 0 gives
        // v_2013_back_1.
        val cases = listOf(
            Triple(Side.FRONT, SensorInfo(6, false), ModelYear.MODEL2014) to R.drawable.v_2014_front_3,
            Triple(Side.FRONT, SensorInfo(7, false), ModelYear.MODEL2013) to R.drawable.v_2013_front_3,
            Triple(Side.BACK, SensorInfo(3, false), ModelYear.MODEL2006) to R.drawable.v_2006_back_2,
            Triple(Side.FRONT, SensorInfo(1, true), ModelYear.MODEL2006) to R.drawable.v_2006_front_imageperf,
            Triple(Side.FRONT, SensorInfo(1, true), ModelYear.MODEL2014) to R.drawable.v_2014_front_2,
            Triple(Side.BACK, SensorInfo(0, true), ModelYear.MODEL2013) to R.drawable.v_2013_back_1)
        for ((c, expected) in cases) assertEquals("$c", expected, f.getDrivingLicenseImage(c.first, c.second, c.third))
    }

    @Test
    fun uvStaysOnAcrossAFlipOnlyForModel2014() {
        open(2014)
        // On 2014, UV turned on and its overlay closed survives the flip. The back shows its UV
        // drawable and only the uvBack icon.
        click(R.id.uvFrontButton)
        click(R.id.closeInfoOverlay)
        click(R.id.flipFAB)
        assertEquals(R.drawable.v_2014_back_uv, image())
        assertEquals(setOf("uvBack"), shown(icons))

        activity.onBackPressed()
        idle()
        // On 2013, UV turned on for the back is dropped by flipping. The front returns to its
        // first frame with all its icons.
        open(2013)
        click(R.id.flipFAB)
        click(R.id.uvBackButton)
        assertEquals(R.drawable.v_2013_back_uv, image())
        click(R.id.closeInfoOverlay)
        click(R.id.flipFAB)
        assertEquals(R.drawable.v_2013_front_1, image())
        assertEquals(front[2013], shown(icons))
    }
}

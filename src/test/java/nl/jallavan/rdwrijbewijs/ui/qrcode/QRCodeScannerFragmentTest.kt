/*
 * Robolectric tests open MainActivity on the QR scanner tab under different NFC and
 * camera-permission setups and check where the app goes next. openScanner sets the NFC feature,
 * the adapter state and the camera grant before the activity is built, runs an optional hook after
 * setup but before the tab switch, then drains the main looper. The helpers check the snackbar
 * text and tap its action, assert that the last permission request asked for CAMERA alone, and
 * read view visibility. One test feeds a real zxing decode into the BarcodeView's private result
 * handler and expects the nfcFragment destination with the decoded text as its qrCode argument.
 */
package nl.jallavan.rdwrijbewijs.ui.qrcode

import android.Manifest.permission.CAMERA
import android.content.Intent
import android.content.pm.PackageManager
import android.nfc.NfcAdapter
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.navigation.fragment.NavHostFragment
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.zxing.BarcodeFormat
import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import com.google.zxing.qrcode.QRCodeWriter
import com.journeyapps.barcodescanner.BarcodeResult
import com.journeyapps.barcodescanner.BarcodeView
import nl.jallavan.rdwrijbewijs.MainActivity
import nl.jallavan.rdwrijbewijs.R
import nl.jallavan.rdwrijbewijs.sharedpreferences.PermissionPrefs
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import com.google.android.material.R as M

@RunWith(RobolectricTestRunner::class)
class QRCodeScannerFragmentTest {
    private lateinit var activity: MainActivity
    /**
     * Runs the tasks queued on the main looper, so posted UI and navigation work has happened
     * before the next assertion.
     */
    private val idle = { shadowOf(Looper.getMainLooper()).idle() }
    /**
     * A getter, not a stored value, because each test builds a new activity inside openScanner.
     */
    private val nav get() =
        (activity.supportFragmentManager.findFragmentById(R.id.navHostFragment) as NavHostFragment).navController

    /** Launches the app with NFC (null: no NFC hardware) and opens the QR scanner tab. */
    private fun openScanner(nfcOn: Boolean?, camera: Boolean = false, before: () -> Unit = {}) {
        val app = RuntimeEnvironment.getApplication()
        // With null both steps are skipped, so the package manager never reports the NFC feature.
        if (nfcOn != null) {
            shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_NFC, true)
            shadowOf(NfcAdapter.getDefaultAdapter(app)).setEnabled(nfcOn)
        }
        // The grant comes before the activity is built, so the scanner sees it on its first
        // permission check.
        if (camera) shadowOf(app).grantPermissions(CAMERA)
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The hook runs after setup but before the tab switch, so flags or preferences it sets are
        // in place when the scanner fragment starts.
        before()
        activity.findViewById<BottomNavigationView>(R.id.bottomNavigation).selectedItemId = R.id.QRCodeScannerFragment
        idle()
    }

    private fun snackbar(text: Int, tapAction: Boolean = true) {
        assertEquals(activity.getString(text), activity.findViewById<TextView>(M.id.snackbar_text).text.toString())
        if (tapAction) activity.findViewById<View>(M.id.snackbar_action).performClick().also { idle() }
    }

    /**
     * The !! fails the test when no permission request was made at all.
     */
    private fun cameraRequested() = shadowOf(activity).lastRequestedPermission!!.also {
        assertEquals(listOf(CAMERA), it.requestedPermissions.toList())
    }

    private fun visible(id: Int) = activity.findViewById<View>(id).visibility == View.VISIBLE

    @Test
    fun decodedQrTextOpensTheNfcScreenAndTheInfoItemTogglesTheOverlay() {
        openScanner(nfcOn = true, camera = true)
        val toolbar = activity.findViewById<Toolbar>(R.id.toolbar)
        // Each close view gets its own round, and the info menu item reopens the overlay every
        // time.
        for (close in listOf(R.id.closeInfoOverlay, R.id.closeInfoOverlayClickArea)) {
            toolbar.menu.performIdentifierAction(R.id.action_info, 0)
            assertEquals(true, visible(R.id.infoOverlay) && visible(R.id.closeInfoOverlayClickArea))
            activity.findViewById<View>(close).performClick()
            assertEquals(false, visible(R.id.infoOverlay) || visible(R.id.closeInfoOverlayClickArea))
        }

        val text = "D1NLD11234567890ABCDEFGHIJKLMN"
        val matrix = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 200, 200)
        // Index it maps to column it % 200 and row it / 200. Set modules become opaque black and
        // the rest -1, which is opaque white (0xFFFFFFFF).
        val pixels = IntArray(200 * 200) { if (matrix[it % 200, it / 200]) 0xFF000000.toInt() else -1 }
        val source = RGBLuminanceSource(200, 200, pixels)
        val result = QRCodeReader().decode(BinaryBitmap(HybridBinarizer(source)))
        // Hand the result to the BarcodeView as its decoder thread does.
        val barcodeView = activity.findViewById<BarcodeView>(R.id.scannerView)
        // getDeclaredField throws NoSuchFieldException if BarcodeView has no private field with
        // this name.
        val handler = BarcodeView::class.java.getDeclaredField("resultHandler").apply { isAccessible = true }
            .get(barcodeView) as Handler
        // The message carries the decode-succeeded id and a BarcodeResult with no source image.
        handler.obtainMessage(com.google.zxing.client.android.R.id.zxing_decode_succeeded, BarcodeResult(result, null))
            .sendToTarget()
        idle()
        assertEquals(R.id.nfcFragment, nav.currentDestination!!.id)
        assertEquals(text, nav.currentBackStackEntry!!.arguments!!.getString("qrCode"))
    }

    @Test
    fun withoutNfcASnackbarAsksForItAndItsRetryChecksAgain() {
        openScanner(nfcOn = false)
        // NFC is switched on only after the snackbar shows, so the retry tap finds it enabled and
        // the scanner goes on to ask for the camera.
        shadowOf(NfcAdapter.getDefaultAdapter(activity)).setEnabled(true)
        snackbar(R.string.nfc_required)
        cameraRequested()
    }

    @Test
    fun withoutNfcHardwareTheSameSnackbarShows() {
        openScanner(nfcOn = null)
        // The text is checked but the action is not tapped.
        snackbar(R.string.nfc_required, tapAction = false)
    }

    @Test
    fun cameraPermissionIsRequestedAndADenialGoesBack() {
        openScanner(nfcOn = true)
        val request = cameraRequested()
        // The denial is sent back with the request's own code and permissions.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            intArrayOf(PackageManager.PERMISSION_DENIED))
        idle()
        assertEquals(R.id.drivingLicensesFragment, nav.currentDestination!!.id)
    }

    @Test
    fun aDueRationaleShowsASnackbarWhoseRetryRequestsAgain() {
        openScanner(nfcOn = true) {
            shadowOf(activity.packageManager).setShouldShowRequestPermissionRationale(CAMERA, true)
        }
        // While a rationale is due, no request is made before the snackbar.
        assertEquals(null, shadowOf(activity).lastRequestedPermission)
        snackbar(R.string.qrcode_camera_permission)
        cameraRequested()
    }

    @Test
    fun whenAskingIsBlockedTheSnackbarOpensTheAppSettings() {
        // Marking the camera as asked before, with no rationale due, leads to the settings
        // snackbar instead of a new request.
        openScanner(nfcOn = true) { PermissionPrefs.setUserRequestedPermissionAccess(CAMERA) }
        snackbar(R.string.provide_camera_permission)
        val intent: Intent = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, intent.action)
        // The settings screen opens on this app through a package: URI.
        assertEquals("package:nl.jallavan.rdwrijbewijs", intent.dataString)
    }
}

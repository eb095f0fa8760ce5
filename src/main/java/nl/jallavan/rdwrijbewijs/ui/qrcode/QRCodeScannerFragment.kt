/*
 * Shows a camera view that decodes only QR codes and, on the first decoded text, pauses scanning
 * and navigates to the NFC screen with that text. On each resume it first requires an enabled NFC
 * adapter and only then checks camera permission. Scanning starts only while the permission is
 * held, either at once or from onRequestPermissionsResult. When permission is missing,
 * PermissionPrefs and the platform rationale flag decide between a settings snackbar, a retry
 * snackbar and a direct request. The last snackbar shown is kept in one field so onPause can
 * dismiss it, and a menu item opens an info overlay that two views close.
 */
package nl.jallavan.rdwrijbewijs.ui.qrcode

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.nfc.NfcManager
import android.os.Bundle
import android.provider.Settings
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.navigation.findNavController
import androidx.navigation.fragment.findNavController
import com.google.android.material.snackbar.Snackbar
import com.google.zxing.BarcodeFormat
import com.google.zxing.ResultPoint
import com.journeyapps.barcodescanner.BarcodeCallback
import com.journeyapps.barcodescanner.BarcodeResult
import com.journeyapps.barcodescanner.BarcodeView
import com.journeyapps.barcodescanner.DefaultDecoderFactory
import nl.jallavan.rdwrijbewijs.R
import nl.jallavan.rdwrijbewijs.sharedpreferences.PermissionPrefs
import nl.jallavan.rdwrijbewijs.utils.action

class QRCodeScannerFragment : Fragment() {

    /**
     * Each check that shows a snackbar overwrites this reference, so only the latest one is
     * dismissed in onPause.
     */
    private var snackbar: Snackbar? = null

    private val callback: BarcodeCallback = object : BarcodeCallback {
        override fun barcodeResult(result: BarcodeResult) {
            // A result with null text is ignored and the view keeps decoding.
            if (result.text == null) return

            // Pausing first stops the camera, so continuous decoding delivers no further results
            // while this screen is being left.
            requireView().findViewById<BarcodeView>(R.id.scannerView).pause()

            navigateToNfcFragment(result.text)
        }

        override fun possibleResultPoints(resultPoints: List<ResultPoint>) {
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.fragment_qrcode_scanner, container, false)
        (activity as AppCompatActivity).setSupportActionBar(view.findViewById<Toolbar>(R.id.toolbar))
        // Without this, onCreateOptionsMenu and onOptionsItemSelected would not be called for this
        // fragment.
        setHasOptionsMenu(true)
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().findViewById<BarcodeView>(R.id.scannerView).apply {
            // Restricting decoding to QR_CODE means other barcode formats in view never reach the
            // callback.
            decoderFactory = DefaultDecoderFactory(listOf(BarcodeFormat.QR_CODE))
        }

        requireView().findViewById<View>(R.id.closeInfoOverlayClickArea).setOnClickListener {
            closeInfoOverlay()
        }

        requireView().findViewById<ImageButton>(R.id.closeInfoOverlay).setOnClickListener {
            closeInfoOverlay()
        }
    }

    override fun onResume() {
        super.onResume()
        // The && short-circuits, so when NFC is unavailable the camera permission is not checked
        // and the scanner is not started. The NFC retry snackbar is shown instead.
        if (checkNfcAvailable()) checkCameraPermission()
    }

    override fun onPause() {
        super.onPause()
        // Every pause stops the camera, and every return to the screen goes back through the NFC
        // and permission checks in onResume.
        requireView().findViewById<BarcodeView>(R.id.scannerView).pause()
        snackbar?.dismiss()
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        inflater.inflate(R.menu.menu_qr_scanner, menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.action_info -> {
                showInfoOverlay()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * With the permission held, it registers the callback and starts the camera. Without it, there
     * are three cases in order: if PermissionPrefs reports the permission as blocked from asking,
     * a long snackbar links to the app settings. If the platform asks for a rationale, an
     * indefinite snackbar offers to request again. Otherwise it records the request and asks
     * directly. Nothing happens while the fragment is detached from an activity.
     */
    private fun checkCameraPermission() {
        activity?.let { activity ->
            if (ContextCompat.checkSelfPermission(
                    activity,
                    Manifest.permission.CAMERA
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                if (PermissionPrefs.isPermissionBlockedFromAsking(
                        Manifest.permission.CAMERA,
                        activity
                    )
                ) {
                    // With no view, no snackbar is built and the field is set to null.
                    snackbar = view?.let { view ->
                        Snackbar.make(
                            view,
                            getString(R.string.provide_camera_permission),
                            Snackbar.LENGTH_LONG
                        ).apply {
                            // Allows up to five lines of message text.
                            this.view.findViewById<TextView>(R.id.snackbar_text).maxLines = 5
                            action(getString(R.string.general_settings_link)) {
                                startActivity(
                                    Intent().apply {
                                        action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
                                        // The "package" URI of this app opens its own details page
                                        // in system settings, where the camera permission can be
                                        // granted.
                                        data = Uri.fromParts("package", activity.packageName, null)
                                    }
                                )
                            }
                        }.also { it.show() }
                    }
                } else if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.CAMERA)) {
                    snackbar = view?.let { view ->
                        Snackbar.make(
                            view,
                            getString(R.string.qrcode_camera_permission),
                            Snackbar.LENGTH_INDEFINITE
                        ).apply {
                            this.view.findViewById<TextView>(R.id.snackbar_text).maxLines = 5
                            action(getString(R.string.qrcode_camera_permission_retry)) {
                                requestPermissions(
                                    arrayOf(Manifest.permission.CAMERA),
                                    PERMISSIONS_CAMERA
                                )
                            }
                        }.also { it.show() }
                    }
                } else {
                    PermissionPrefs.setUserRequestedPermissionAccess(Manifest.permission.CAMERA)
                    // The answer arrives in onRequestPermissionsResult under PERMISSIONS_CAMERA.
                    requestPermissions(arrayOf(Manifest.permission.CAMERA), PERMISSIONS_CAMERA)
                }
            } else {
                requireView().findViewById<BarcodeView>(R.id.scannerView).apply {
                    // The callback is registered before resume() starts the camera.
                    decodeContinuous(callback)
                    resume()
                }
            }
        }
    }

    /**
     * Returns true only when an NFC adapter exists and is enabled. A null adapter makes the
     * comparison null == true, which is false. When false and a view exists, it shows an
     * indefinite snackbar whose retry action runs the same NFC-then-camera sequence as onResume.
     * It returns false when detached.
     */
    private fun checkNfcAvailable(): Boolean {
        val activity = activity
        return if (activity != null) {
            val nfcManager = activity.getSystemService(Context.NFC_SERVICE) as NfcManager
            val nfcAvailable = nfcManager.defaultAdapter?.isEnabled == true
            if (!nfcAvailable) {
                snackbar = view?.let { view ->
                    Snackbar.make(
                        view,
                        getString(R.string.nfc_required),
                        Snackbar.LENGTH_INDEFINITE
                    ).apply {
                        this.view.findViewById<TextView>(R.id.snackbar_text).maxLines = 5
                        action(getString(R.string.qrcode_nfc_retry)) {
                            if (checkNfcAvailable()) checkCameraPermission()
                        }
                    }.also { it.show() }
                }
            }
            nfcAvailable
        } else false
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        when (requestCode) {
            PERMISSIONS_CAMERA -> {
                // An empty grantResults array is treated the same as a denial.
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    requireView().findViewById<BarcodeView>(R.id.scannerView).apply {
                        decodeContinuous(callback)
                        resume()
                    }
                } else {
                    // On denial this screen is popped off the back stack instead of staying on a
                    // scanner that has no camera.
                    requireView().findNavController().popBackStack()
                }
            }
        }
    }

    private fun showInfoOverlay() {
        // The click area and the overlay are always made visible or gone together.
        requireView().findViewById<View>(R.id.closeInfoOverlayClickArea).visibility = View.VISIBLE
        requireView().findViewById<ScrollView>(R.id.infoOverlay).visibility = View.VISIBLE
    }

    private fun closeInfoOverlay() {
        requireView().findViewById<View>(R.id.closeInfoOverlayClickArea).visibility = View.GONE
        requireView().findViewById<ScrollView>(R.id.infoOverlay).visibility = View.GONE
    }

    private fun navigateToNfcFragment(qrCode: String) {
        // The scanned text becomes the qrCode argument that NfcFragmentArgs.fromBundle reads on
        // the NFC screen.
        val action = QRCodeScannerFragmentDirections.actionQRCodeScannerFragmentToNfcFragment(qrCode)
        findNavController().navigate(action)
    }

    companion object {
        /**
         * This is the only request code that onRequestPermissionsResult acts on; it ignores any
         * other code.
         */
        private const val PERMISSIONS_CAMERA = 1001
    }
}

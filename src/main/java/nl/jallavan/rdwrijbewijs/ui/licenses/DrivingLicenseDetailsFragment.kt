/*
 * Shows one side of a driving license model year as an image, with tappable icons for its security
 * features, an info overlay that zooms into the chosen feature, a UV mode, touch-to-vibrate relief
 * areas and, for MODEL2014, a live camera view. The visible side, sensor readings, UV flag and
 * current image id live in DrivingLicenseDetailsViewModel, and two LiveData observers redraw the
 * card when the side flips or the sensor data changes. Icon clicks go through onIconClick, which
 * opens the overlay and zooms the image; closeInfoOverlay undoes both and brings the icons back.
 * drivingLicenseScale carries the zoom level between those two calls, so the zoom-out starts where
 * the zoom-in ended. Every helper dereferences view!!, so it may only run while the fragment's
 * view exists.
 */
package nl.jallavan.rdwrijbewijs.ui.licenses

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.VibrationEffect
import android.os.Vibrator
import android.view.MotionEvent
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ScrollView
import android.widget.TextView

import androidx.annotation.DimenRes
import androidx.annotation.StringRes
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.findNavController
import androidx.navigation.fragment.navArgs

import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.wonderkiln.camerakit.CameraView

import nl.jallavan.rdwrijbewijs.R
import nl.jallavan.rdwrijbewijs.models.CardAction
import nl.jallavan.rdwrijbewijs.models.InfoPosition
import nl.jallavan.rdwrijbewijs.models.ModelYear
import nl.jallavan.rdwrijbewijs.models.SensorInfo
import nl.jallavan.rdwrijbewijs.models.Side
import nl.jallavan.rdwrijbewijs.utils.backImageResourceId
import nl.jallavan.rdwrijbewijs.utils.backImageResources
import nl.jallavan.rdwrijbewijs.utils.frontImageResourceId
import nl.jallavan.rdwrijbewijs.utils.frontImageResources
import nl.jallavan.rdwrijbewijs.utils.getFloatFromResources
import nl.jallavan.rdwrijbewijs.utils.hasClearWindow
import nl.jallavan.rdwrijbewijs.utils.hasHologram
import nl.jallavan.rdwrijbewijs.utils.hasImagePerf
import nl.jallavan.rdwrijbewijs.utils.hasKinegram
import nl.jallavan.rdwrijbewijs.utils.hasMLI
import nl.jallavan.rdwrijbewijs.utils.hasOVI
import nl.jallavan.rdwrijbewijs.utils.hasRelief
import nl.jallavan.rdwrijbewijs.utils.hasUVFront
import nl.jallavan.rdwrijbewijs.utils.getImagePerfResourceId
import nl.jallavan.rdwrijbewijs.utils.getInfoViewPosition
import nl.jallavan.rdwrijbewijs.utils.reliefDescription
import nl.jallavan.rdwrijbewijs.utils.showFlipAnimation
import nl.jallavan.rdwrijbewijs.utils.zoom

/**
 * The layout is passed to the Fragment constructor, which inflates it, so there is no onCreateView
 * override and all wiring happens in onViewCreated.
 */
class DrivingLicenseDetailsFragment : Fragment(R.layout.fragment_driving_license_details) {

    /**
     * Assigned in onViewCreated; the observers, onResume and onDestroyView all read it, so none of
     * them may run before the view has been created.
     */
    private lateinit var viewModel: DrivingLicenseDetailsViewModel

    /**
     * Scale the card image is zoomed to while an info overlay explains a feature.
     */
    private val zoomScale = 1.8f

    /**
     * Current zoom of the card image: 1.0 when unzoomed and zoomScale after showInfoOverlay zoomed
     * in. closeInfoOverlay reads it as the starting scale of the zoom-out.
     */
    private var drivingLicenseScale = 1.0f

    /**
     * Reacts to a side flip by clearing everything drawn for the old side, then running the flip
     * animation with two blocks: one that picks the new image, and one that re-enables the flip
     * button and shows the camera, icons and relief areas for the new side. If no sensor reading
     * exists yet, the flip is ignored.
     */
    private val visibleSideObserver = Observer<Side> { side ->
        val sensorInfo = viewModel.sensorInfo.value ?: return@Observer

        setCameraVisibility(false)
        hideIcons()
        hideReliefAreas()
        closeInfoOverlay()
        // Makes the flip button unclickable until the second animation block turns it back on, so
        // another flip cannot start halfway through this one.
        view!!.findViewById<FloatingActionButton>(R.id.flipFAB).isClickable = false

        view!!.findViewById<ImageView>(R.id.drivingLicenseImage)
            .showFlipAnimation(
                {
                    // UV mode survives a flip only for MODEL2014. For every other model year the
                    // flag is cleared here, so the normal image and icons are shown for the new
                    // side.
                    if (viewModel.hasUV && viewModel.modelYear == ModelYear.MODEL2014) {
                        updateUVDrivingLicenseImage()
                    } else {
                        viewModel.hasUV = false
                        updateDrivingLicenseImage(
                            getDrivingLicenseImage(
                                side, sensorInfo, viewModel.modelYear
                            )
                        )
                    }
                },
                {
                    // Reads the side from the ViewModel rather than the captured one for UV icons,
                    // while the non-UV branch uses the side passed to the observer.
                    view!!.findViewById<FloatingActionButton>(R.id.flipFAB).isClickable = true
                    setCameraVisibility(true)
                    if (viewModel.hasUV) {
                        showUVIcons(viewModel.modelYear, viewModel.visibleSide.value!!)
                    } else {
                        showIcons(viewModel.modelYear, side)
                        showReliefAreas(viewModel.modelYear, side)
                    }
                })
    }

    /**
     * Redraws the card whenever new sensor data arrives, except in UV mode, where the UV image
     * must stay on screen. updateDrivingLicenseImage skips readings that map to the image already
     * shown.
     */
    private val sensorInfoObserver = Observer<SensorInfo> { sensorInfo ->

        if (!viewModel.hasUV) {
            val side = viewModel.visibleSide.value!!
            updateDrivingLicenseImage(
                getDrivingLicenseImage(
                    side, sensorInfo, viewModel.modelYear
                )
            )
        }
    }

    /**
     * Null if the system gives no vibrator service; every call goes through ?., so vibration is
     * then skipped.
     */
    private var vibrator: Vibrator? = null

    // Vibrates while a relief area is being touched
    private val vibrateOnTouchListener: View.OnTouchListener =
        View.OnTouchListener { _, event ->

            if (event.action == MotionEvent.ACTION_DOWN) {
                // VibrationEffect exists from API 26 (O); older devices use the plain duration
                // overload. Both request 4000 ms, and ACTION_UP cancels the vibration early.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    vibrator?.vibrate(
                        VibrationEffect.createOneShot(4000, VibrationEffect.DEFAULT_AMPLITUDE)
                    )
                } else {
                    vibrator?.vibrate(4000)
                }
            } else if (event.action == MotionEvent.ACTION_UP) {
                vibrator?.cancel()
            }

            // Consuming the event is what makes the view receive the rest of the gesture,
            // including the ACTION_UP that stops the vibration.
            true
        }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The model year comes from the navigation arguments and is handed to the ViewModel
        // factory, so the ViewModel is created for that year.
        val args: DrivingLicenseDetailsFragmentArgs by navArgs()
        val modelYear: ModelYear = args.modelYear

        viewModel = ViewModelProvider(this, DrivingLicenseDetailsVMFactory(modelYear)).get(
            DrivingLicenseDetailsViewModel::class.java
        )
        viewModel.onViewCreated(view.context)

        // The fragment object can outlive its view, so the zoom level is reset to match the
        // freshly inflated, unzoomed image.
        drivingLicenseScale = 1.0f

        view.findViewById<Toolbar>(R.id.toolbar).apply {
            title = getString(
                R.string.driving_license_details_title, viewModel.modelYear.year
            )
        }

        view.findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener {
            it.findNavController().navigateUp()
        }

        view.findViewById<ImageButton>(R.id.imagePerfButton).setOnClickListener {
            onIconClick(CardAction.IMAGEPERF)
        }

        view.findViewById<ImageButton>(R.id.hologramButton).setOnClickListener {
            onIconClick(CardAction.HOLOGRAM)
        }

        view.findViewById<ImageButton>(R.id.kinegramButton).setOnClickListener {
            onIconClick(CardAction.KINEGRAM)
        }

        view.findViewById<ImageButton>(R.id.mliButton).setOnClickListener {
            onIconClick(CardAction.MLI)
        }

        view.findViewById<ImageButton>(R.id.oviButton).setOnClickListener {
            onIconClick(CardAction.OVI)
        }

        view.findViewById<ImageButton>(R.id.reliefButton).setOnClickListener {
            onIconClick(CardAction.RELIEF)
        }

        view.findViewById<ImageButton>(R.id.uvBackButton).setOnClickListener {
            onIconClick(CardAction.UV)
        }

        view.findViewById<ImageButton>(R.id.uvFrontButton).setOnClickListener {
            onIconClick(CardAction.UV)
        }

        view.findViewById<ImageButton>(R.id.clearWindowButton).setOnClickListener {
            onIconClick(CardAction.CLEAR_WINDOW)
        }

        view.findViewById<View>(R.id.closeInfoOverlayClickArea).setOnClickListener {
            closeInfoOverlay()
        }

        view.findViewById<ImageButton>(R.id.closeInfoOverlay).setOnClickListener {
            closeInfoOverlay()
        }


        view.findViewById<FloatingActionButton>(R.id.flipFAB).setOnClickListener {
            viewModel.flipVisibleSide()
        }

        // Restores the state kept in the ViewModel. A UV mode that was on before the view was
        // recreated is shown again instead of the normal image.
        if (viewModel.hasUV) {
            updateUVDrivingLicenseImage()
            showUVIcons(viewModel.modelYear, viewModel.visibleSide.value!!)
        } else {
            updateDrivingLicenseImage(viewModel.currentImageResourceId)
            showIcons(viewModel.modelYear, viewModel.visibleSide.value!!)
        }

        // The vibrator is looked up before the relief areas get their touch listener, which uses
        // it.
        vibrator = context?.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator?
        view!!.findViewById<View>(R.id.reliefAreaStart).setOnTouchListener(vibrateOnTouchListener)
        view!!.findViewById<View>(R.id.reliefAreaEnd).setOnTouchListener(vibrateOnTouchListener)
        view!!.findViewById<View>(R.id.reliefAreaTopCenter)
            .setOnTouchListener(vibrateOnTouchListener)
        view!!.findViewById<View>(R.id.reliefAreaTopEnd).setOnTouchListener(vibrateOnTouchListener)
        showReliefAreas(viewModel.modelYear, viewModel.visibleSide.value!!)

        // Observers are bound only after the first image and icons are drawn. Because they use
        // viewLifecycleOwner, they are dropped again when the view is destroyed.
        bindObservables(true)

        // Only MODEL2014 uses the camera view, so only that year asks for the camera permission.
        if (viewModel.modelYear == ModelYear.MODEL2014) {
            checkCameraPermission()
        }
    }

    override fun onPause() {
        // Stopped unconditionally, for every model year; onResume restarts it only for MODEL2014
        // with the permission granted.
        view!!.findViewById<CameraView>(R.id.cameraView).stop()
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        // Starts the camera again that onPause stopped, once the permission is granted.
        if (viewModel.modelYear == ModelYear.MODEL2014 && ContextCompat.checkSelfPermission(
                activity!!, Manifest.permission.CAMERA
            ) == PackageManager.PERMISSION_GRANTED
        ) {
            view!!.findViewById<CameraView>(R.id.cameraView).start()
        }
    }

    override fun onDestroyView() {
        // Paired with the viewModel.onViewCreated call in onViewCreated, and made before the view
        // is torn down.
        viewModel.onDestroyView()
        super.onDestroyView()
    }

    private fun checkCameraPermission() {
        // The camera view's permission setting is applied first; then it either starts at once or
        // waits for onRequestPermissionsResult after the system dialog.
        view!!.findViewById<CameraView>(R.id.cameraView).setPermissions(2)
        if (ContextCompat.checkSelfPermission(
                activity!!, Manifest.permission.CAMERA
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            // The answer arrives in onRequestPermissionsResult under the PERMISSIONS_CAMERA
            // request code.
            requestPermissions(
                arrayOf(Manifest.permission.CAMERA), PERMISSIONS_CAMERA
            )
        } else {
            view!!.findViewById<CameraView>(R.id.cameraView)?.start()
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<out String>, grantResults: IntArray
    ) {

        // The result arrays can be empty when the request is interrupted, so the length is checked
        // before index 0 is read. On denial the camera simply stays stopped.
        if (requestCode == PERMISSIONS_CAMERA &&
            grantResults.isNotEmpty() &&
            grantResults[0] == PackageManager.PERMISSION_GRANTED
        ) {
            view!!.findViewById<CameraView>(R.id.cameraView)?.start()
        }
    }

    /**
     * Only ever called with true here. The false branch detaches both observers by hand.
     */
    private fun bindObservables(isBound: Boolean) {
        if (isBound) {
            viewModel.visibleSide.observe(viewLifecycleOwner, visibleSideObserver)
            viewModel.sensorInfo.observe(viewLifecycleOwner, sensorInfoObserver)
        } else {
            viewModel.visibleSide.removeObserver(visibleSideObserver)
            viewModel.sensorInfo.removeObserver(sensorInfoObserver)
        }
    }

    /**
     * Picks the image resource by priority: the UV image in UV mode; the image-perf image when the
     * device points up and this side has that feature; otherwise one of the side's images chosen
     * by the module count. For example, modules = 5 with three front images gives index 5 % 3 = 2.
     */
    fun getDrivingLicenseImage(
        side: Side, sensorInfo: SensorInfo, modelYear: ModelYear
    ): Int {
        return if (viewModel.hasUV) {
            viewModel.uvImageResourceId
        } else if (sensorInfo.pointingUp && modelYear.hasImagePerf(
                side
            )
        ) {
            modelYear.getImagePerfResourceId()
        } else if (side == Side.FRONT) {
            with(modelYear.frontImageResources) { this[sensorInfo.modules % this.size] }
        } else if (side == Side.BACK) {
            with(modelYear.backImageResources) { this[sensorInfo.modules % this.size] }
        } else {
            // Reached only for a side that is neither FRONT nor BACK.
            modelYear.frontImageResourceId
        }
    }

    /**
     * Skips the reload when the requested id is already on screen, so sensor updates that map to
     * the same image cost nothing.
     */
    fun updateDrivingLicenseImage(imageResourceId: Int) {
        // The tag holds the resource id that is currently shown
        if (view!!.findViewById<ImageView>(R.id.drivingLicenseImage).tag == imageResourceId) {
            return
        }

        view!!.findViewById<ImageView>(R.id.drivingLicenseImage)
            .setImageResource(imageResourceId)

        // Invalidates the whole fragment view, not just the image view.
        view?.invalidate()

        view!!.findViewById<ImageView>(R.id.drivingLicenseImage).tag = imageResourceId
    }

    /**
     * Sets the image without touching the tag used by updateDrivingLicenseImage.
     */
    fun updateUVDrivingLicenseImage() {
        view!!.findViewById<ImageView>(R.id.drivingLicenseImage)
            .setImageResource(viewModel.uvImageResourceId)
    }

    /**
     * Goes back to the plain front or back image, ignoring sensor data. A null side falls to the
     * back image.
     */
    private fun resetDrivingLicenseImage() {
        val side = viewModel.visibleSide.value
        updateDrivingLicenseImage(
            if (side == Side.FRONT) {
                viewModel.modelYear.frontImageResourceId
            } else {
                viewModel.modelYear.backImageResourceId
            }
        )
    }

    /**
     * Maps each feature icon to its overlay title, description and zoom pivot. The local
     * showInfoOverlay captures action, both to place the overlay on the left or right and to skip
     * the zoom for UV.
     */
    private fun onIconClick(action: CardAction) {
        fun showInfoOverlay(
            @StringRes titleRes: Int,
            @StringRes descRes: Int, @DimenRes xRes: Int, @DimenRes yRes: Int
        ) {
            view!!.findViewById<TextView>(R.id.infoOverlayLabel).setText(titleRes)
            view!!.findViewById<TextView>(R.id.infoOverlayDescription).setText(descRes)
            val constraintSet = ConstraintSet()
            constraintSet.clone(view!!.findViewById<ConstraintLayout>(R.id.constraintLayout))
            // A bias of 0.0 pins the overlay to the left edge of its constraints and 1.0 to the
            // right, depending on where the feature's info view belongs.
            constraintSet.setHorizontalBias(
                R.id.infoOverlay, if (action.getInfoViewPosition() == InfoPosition.LEFT) {
                    0.0f
                } else {
                    1.0f
                }
            )
            constraintSet.applyTo(view!!.findViewById(R.id.constraintLayout))
            view!!.findViewById<View>(R.id.closeInfoOverlayClickArea).visibility = View.VISIBLE
            view!!.findViewById<ScrollView>(R.id.infoOverlay).visibility = View.VISIBLE
            // Icons and the flip button are hidden while the overlay is open; closeInfoOverlay
            // shows them again.
            hideIcons()

            setFABVisibility(false)

            // UV does not zoom, so drivingLicenseScale stays 1.0 and closeInfoOverlay later skips
            // the zoom-out for it.
            if (action != CardAction.UV) {
                view!!.findViewById<ImageView>(R.id.drivingLicenseImage).zoom(
                    drivingLicenseScale, zoomScale, resources.getFloatFromResources(xRes),
                    resources.getFloatFromResources(yRes), 300
                )
                // Records the new scale so the next zoom-out starts from 1.8 rather than 1.0.
                drivingLicenseScale = zoomScale
            }
        }

        when (action) {
            CardAction.KINEGRAM -> showInfoOverlay(
                R.string.kinegram_info_label,
                R.string.kinegram_info_desc,
                R.dimen.kinegram_icon_x_zoom,
                R.dimen.kinegram_icon_y_zoom
            )
            CardAction.IMAGEPERF -> showInfoOverlay(
                R.string.image_perf_info_label,
                R.string.image_perf_info_desc,
                R.dimen.image_perf_icon_x,
                R.dimen.image_perf_icon_y
            )
            CardAction.HOLOGRAM -> showInfoOverlay(
                R.string.hologram_info_label,
                R.string.hologram_info_desc,
                R.dimen.hologram_icon_x_zoom,
                R.dimen.hologram_icon_y_zoom
            )
            CardAction.MLI -> showInfoOverlay(
                R.string.mli_info_label, R.string.mli_info_desc, R.dimen.mli_icon_x, R.dimen.mli_icon_y
            )
            CardAction.OVI -> showInfoOverlay(
                R.string.ovi_info_label, R.string.ovi_info_desc, R.dimen.ovi_icon_x, R.dimen.ovi_icon_y
            )
            CardAction.RELIEF -> showInfoOverlay(
                R.string.relief_info_label,
                viewModel.modelYear.reliefDescription(),
                R.dimen.relief_icon_x,
                R.dimen.relief_icon_y
            )
            CardAction.UV -> {
                // The UV icon toggles the mode. Because the overlay hides every icon, including
                // the UV buttons, this branch only runs while the overlay is closed.
                viewModel.hasUV = !viewModel.hasUV

                if (viewModel.hasUV) {
                    showInfoOverlay(
                        R.string.uv_info_label,
                        viewModel.uvInfoResourceId,
                        R.dimen.uv_back_icon_x,
                        R.dimen.uv_back_icon_y
                    )
                    updateDrivingLicenseImage(viewModel.uvImageResourceId)
                } else {
                    // Leaving UV mode shows the icons again and returns to the plain side image.
                    // No overlay is opened, so there is nothing to close.
                    showIcons(viewModel.modelYear, viewModel.visibleSide.value!!)
                    resetDrivingLicenseImage()
                }
            }
            CardAction.CLEAR_WINDOW -> showInfoOverlay(
                R.string.clear_window_info_label,
                R.string.clear_window_desc,
                R.dimen.clear_window_icon_x,
                R.dimen.clear_window_icon_y
            )
        }
    }

    /**
     * Hides every feature and UV button, whatever the model year and side.
     */
    fun hideIcons() {
        view!!.findViewById<ImageButton>(R.id.imagePerfButton).visibility = View.GONE
        view!!.findViewById<ImageButton>(R.id.hologramButton).visibility = View.GONE
        view!!.findViewById<ImageButton>(R.id.kinegramButton).visibility = View.GONE
        view!!.findViewById<ImageButton>(R.id.mliButton).visibility = View.GONE
        view!!.findViewById<ImageButton>(R.id.reliefButton).visibility = View.GONE
        view!!.findViewById<ImageButton>(R.id.oviButton).visibility = View.GONE
        view!!.findViewById<ImageButton>(R.id.uvBackButton).visibility = View.GONE
        view!!.findViewById<ImageButton>(R.id.uvFrontButton).visibility = View.GONE
        view!!.findViewById<ImageButton>(R.id.clearWindowButton).visibility = View.GONE
    }

    /**
     * Each button is shown only if the model year has that feature on the given side, so calling
     * this after a flip or overlay close fully resets icon visibility.
     */
    fun showIcons(modelYear: ModelYear, side: Side) {
        view!!.findViewById<ImageButton>(R.id.imagePerfButton).visibility =
            if (modelYear.hasImagePerf(side)) {
                View.VISIBLE
            } else {
                View.GONE
            }

        view!!.findViewById<ImageButton>(R.id.hologramButton).visibility =
            if (modelYear.hasHologram(side)) {
                View.VISIBLE
            } else {
                View.GONE
            }

        view!!.findViewById<ImageButton>(R.id.kinegramButton).visibility =
            if (modelYear.hasKinegram(side)) {
                View.VISIBLE
            } else {
                View.GONE
            }

        view!!.findViewById<ImageButton>(R.id.mliButton).visibility =
            if (modelYear.hasMLI(side)) {
                View.VISIBLE
            } else {
                View.GONE
            }

        view!!.findViewById<ImageButton>(R.id.oviButton).visibility =
            if (modelYear.hasOVI(side)) {
                View.VISIBLE
            } else {
                View.GONE
            }

        view!!.findViewById<ImageButton>(R.id.reliefButton).visibility =
            if (modelYear.hasRelief(side)) {
                View.VISIBLE
            } else {
                View.GONE
            }

        // UV buttons follow their own rules in showUVIcons, so both callers agree on them.
        showUVIcons(modelYear, side)

        view!!.findViewById<ImageButton>(R.id.clearWindowButton).visibility =
            if (modelYear.hasClearWindow(side)) {
                View.VISIBLE
            } else {
                View.GONE
            }
    }

    fun hideReliefAreas() {
        view!!.findViewById<View>(R.id.reliefAreaStart).visibility = View.GONE
        view!!.findViewById<View>(R.id.reliefAreaEnd).visibility = View.GONE
        view!!.findViewById<View>(R.id.reliefAreaTopCenter).visibility = View.GONE
        view!!.findViewById<View>(R.id.reliefAreaTopEnd).visibility = View.GONE
    }

    /**
     * The front shows the start and end relief areas for every model year, and the two top areas
     * only for MODEL2014. The back shows none.
     */
    fun showReliefAreas(modelYear: ModelYear, side: Side) {
        view!!.findViewById<View>(R.id.reliefAreaStart).visibility =
            if (side == Side.FRONT) View.VISIBLE else View.GONE
        view!!.findViewById<View>(R.id.reliefAreaEnd).visibility =
            if (side == Side.FRONT) View.VISIBLE else View.GONE
        view!!.findViewById<View>(R.id.reliefAreaTopCenter).visibility =
            if (side == Side.FRONT && modelYear == ModelYear.MODEL2014) View.VISIBLE else View.GONE
        view!!.findViewById<View>(R.id.reliefAreaTopEnd).visibility =
            if (side == Side.FRONT && modelYear == ModelYear.MODEL2014) View.VISIBLE else View.GONE
    }

    /**
     * The back UV button appears on the back for every model year; the front one depends on
     * hasUVFront for the side.
     */
    fun showUVIcons(modelYear: ModelYear, side: Side) {
        view!!.findViewById<ImageButton>(R.id.uvBackButton).visibility =
            if (side == Side.BACK) {
                View.VISIBLE
            } else {
                View.GONE
            }

        view!!.findViewById<ImageButton>(R.id.uvFrontButton).visibility =
            if (modelYear.hasUVFront(side)) {
                View.VISIBLE
            } else {
                View.GONE
            }
    }

    fun setCameraVisibility(visible: Boolean) {
        view!!.findViewById<CameraView>(R.id.cameraView).visibility =
            if (visible) View.VISIBLE else View.GONE
    }

    private fun setFABVisibility(visible: Boolean) {
        view!!.findViewById<FloatingActionButton>(R.id.flipFAB).visibility =
            if (visible) View.VISIBLE else View.GONE
    }

    fun closeInfoOverlay() {
        // Returns early when the overlay is already closed. visibleSideObserver calls this on
        // every flip, and without the check it would re-show the flip button and zoom out a card
        // that was never zoomed.
        if (view!!.findViewById<ScrollView>(R.id.infoOverlay).visibility != View.VISIBLE) {
            return
        }
        view!!.findViewById<View>(R.id.closeInfoOverlayClickArea).visibility = View.GONE
        view!!.findViewById<ScrollView>(R.id.infoOverlay).visibility = View.GONE

        setFABVisibility(true)

        if (viewModel.hasUV) {
            showUVIcons(viewModel.modelYear, viewModel.visibleSide.value!!)
        } else {
            // Zooms back to 1.0 around the image centre, starting from the recorded scale, and
            // shows the icons only once the zoom-out has finished.
            view!!.findViewById<ImageView>(R.id.drivingLicenseImage)
                .zoom(drivingLicenseScale, 1.0f, 0.5f, 0.5f, 300, {
                    showIcons(viewModel.modelYear, viewModel.visibleSide.value!!)
                })
        }

        // Reset after the zoom call, which has already received the old value as its starting
        // scale.
        drivingLicenseScale = 1.0f
    }

    companion object {
        /**
         * Request code that onRequestPermissionsResult matches to recognise the camera permission
         * answer.
         */
        private const val PERMISSIONS_CAMERA = 1001
    }
}

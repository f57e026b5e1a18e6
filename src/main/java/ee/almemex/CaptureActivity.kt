/*
 * Runs a single-photo capture screen: it shows a camera preview, blocks the shutter while the
 * device pitch is outside a band around 90 degrees, and on capture fills the measurement's
 * metadata, writes the bitmap to a temporary JPEG on a background thread and switches to a saving
 * step. From the saving step the user either opens the measuring screen or saves without
 * measuring, going through the container settings screen unless settings are already complete.
 * Navigation, capture and saving are serialized by boolean flags that are set before work starts
 * and cleared in callbacks or in onActivityResult. The step, measurement and settings flags
 * survive recreation through the instance-state bundle.
 */
package ee.almemex

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.hardware.SensorManager
import android.os.Build
import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.OrientationEventListener
import android.view.Window
import android.view.WindowManager
import f6.StorageAlerts
import app.camera.CameraEventListener
import app.camera.CameraFragment
import app.camera.CaptureListener
import app.focus.CameraFragment as CameraPreviewFragment
import app.ui2.DialogUtils
import ee.almeMexContainer.R
import ee.almemex.api.upload.UploadService
import app.feature.FeatureFlags
import app.feature.FeatureType
import app.content.AppComponentHolder
import app.focus.CameraFragment as FocusCapableCameraFragment
import measure.MeasureIntention
import app.geometry.Measurement
import app.ui.BaseActivity
import app.ui.CaptureViewMvcImpl
import app.util.ContainerPaths
import app.util.DeviceUtils
import app.util.FilePaths
import app.util.getFileSize
import app.util.FileUtils
import app.util.MeasurementGuard
import app.util.MeasurementSaver
import app.util.OrientationSensor
import app.util.SharedPrefs
import app.util.TrackingEvents
import app.util.ViewUtils
import java.io.File
import java.io.Serializable
import kotlin.math.abs

class CaptureActivity : BaseActivity(), CaptureView.CaptureListener, CameraEventListener {

    private val context: Context = this

    /**
     * Tested with `is` in goBack, goToStep, onResume and restoreState, so a step restored from the
     * bundle still matches by class.
     */
    private var currentStep: Step = Step.CaptureStepBase.CaptureStep

    private lateinit var tempImagePath: String

    /**
     * Set when another screen or a final save is started and cleared in onActivityResult; while
     * true, the measure and save buttons do nothing.
     */
    private var isNavigating: Boolean = false
    /**
     * Set just before takePicture and cleared by CameraCallback or onActivityResult, so a second
     * shutter press or key press is ignored until the first capture ends.
     */
    private var isCapturing: Boolean = false

    private var isInSettings = false
    private var settingsCompleted = false

    /**
     * True from saveImageAsync until onImageSaved runs on the UI thread.
     */
    private var isSavingImage: Boolean = false


    private lateinit var measurement: Measurement

    private lateinit var viewMvc: CaptureView
    private lateinit var cameraFragment: CameraFragment
    private lateinit var verticalAngleSensor: OrientationSensor
    private lateinit var orientationEventListener: OrientationEventListener

    /**
     * Display rotation last passed to verticalAngleSensor, so the sensor is told only when it
     * changes.
     */
    private var lastRotation: Int = 0
    /**
     * Pitch in whole degrees, truncated from the sensor value; it is copied into the measurement
     * at capture time.
     */
    private var verticalAngle: Int = 0
    private var tiltedUpwards = false
    private var tiltedDownwards = false


    private fun fillMeasurementMetadata() {
        val dateTaken = System.currentTimeMillis()
        // The store's latest id is used unchanged as this picture's imageId.
        val nextImageId = AppComponentHolder.component.measurementStore().latestId
        val container = measurement.containerId

        measurement.apply {
            // update after capture
            pictureName = createUniqueFileName(container, "jpg")
            deviceAngle = verticalAngle
            this.dateTaken = dateTaken
            drivePath = FilePaths.getStorageRoot(context)
            extension = "jpg"
            imageId = nextImageId
        }
    }

    /**
     * A null bitmap means the picture is reloaded from tempImagePath, as after recreation; nothing
     * is shown if the file's size cannot be read.
     */
    private fun showPicture(tempImage: Bitmap?) {
        if (tempImage == null) {
            val frameSize = FileUtils.getImageSize(tempImagePath)
            frameSize?.let {
                viewMvc.showFrame(tempImagePath, it)
            }
        } else {
            viewMvc.showPreviewImage(tempImage)
        }
    }


    private fun startMeasureActivity() {
        // Blocks further measure and save clicks until onActivityResult clears the flag.
        isNavigating = true

        val intent = Intent(context, MeasurePictureActivity::class.java)
        intent.run {
            putExtra("measurement", measurement.copy())
            putExtra("old_image", tempImagePath)
            putExtra("measure_intention", MeasureIntention.MEASURE_AFTER_CAPTURE)
            putExtra("settings_completed", settingsCompleted)
        }
        startActivityForResult(intent, REQUEST_MEASURE)
    }

    /**
     * Check whether device is vertically questionably placed
     * and then request a capture from the camera fragment
     */
    private fun tryCapture() {
        // A capture already in flight wins; its callback resets the flag.
        if (isCapturing) {
            return
        }

        if (tiltedUpwards) {
            viewMvc.showMessage(getString(R.string.tilt_camera_upwards))
            return
        }

        if (tiltedDownwards) {
            viewMvc.showMessage(getString(R.string.tilt_camera_downwards))
            return
        }

        // Checked last so that tilt messages take priority over the storage alert.
        if (DeviceUtils.isStorageCritical(context)) {
            StorageAlerts.showStorageCriticalAlert(context)
            return
        }

        isCapturing = true

        viewMvc.setControlsEnabled(true)
        cameraFragment.takePicture()
    }


    private fun setImageHashFromFile(path: String) {
        // The image hash is the size that getFileSize returns for the saved JPEG, so it can only
        // be set once SaveImageThread has finished writing.
        val size = getFileSize(path)
        measurement.imageHash = size
    }


    /**
     * Tries the container name with " - 1", " - 2" and so on until no file with that name and
     * extension exists in the container folder. Example: if "Box - 1.jpg" exists and "Box - 2.jpg"
     * does not, the first pass rewrites the suffix to 1, finds that file, and the second pass
     * returns "Box - 2". The regex replaces only the trailing " - digits" group.
     */
    private fun createUniqueFileName(container: Int, fileExt: String): String {
        val baseFileName = AppComponentHolder.component.containerRepository()
                .getContainerName(container) + " - 1"

        val fullPath = ContainerPaths.getContainerPathForIndex(context, container)
        var i = 1
        var newFileName = baseFileName
        do {
            newFileName = Regex(" - (\\d+?)\$").replace(newFileName, " - ${i++}")
        } while (File(fullPath + newFileName + "." + fileExt).exists())
        return newFileName
    }


    /**
     * The order is: hide the tips if they are shown; otherwise leave the activity from the capture
     * step, or go from the saving step back to capturing so the photo can be retaken.
     */
    private fun goBack() {
        viewMvc.reset()

        if (viewMvc.isShowingTips()) {
            viewMvc.setTipsVisible(false)
            return
        }

        if (currentStep is Step.CaptureStepBase.CaptureStep) {
            finish()
        } else if (currentStep is Step.CaptureStepBase.SavingStep) {
            goToStep(Step.CaptureStepBase.CaptureStep)
        } else {
            throw java.lang.IllegalArgumentException("goBack(): illegal currentStep: " + currentStep.name)
        }
    }


    /**
     * The sensor runs only during the capture step, so the tilt flags stop updating once a picture
     * has been taken.
     */
    private fun goToStep(step: Step) {
        currentStep = step

        TrackingEvents.logActivityStepNamed(this, step.name)

        if (step is Step.CaptureStepBase.CaptureStep) {
            verticalAngleSensor.start()
            viewMvc.setState(CaptureView.CaptureState.DURING_CAPTURE)
        } else if (step is Step.CaptureStepBase.SavingStep) {
            verticalAngleSensor.stop()
            viewMvc.setState(CaptureView.CaptureState.AFTER_CAPTURE)
        } else {
            throw IllegalArgumentException("goToStep called" +
                " with an illegal parameter: " + step.name)
        }
    }


    @Suppress("DEPRECATION")
    private fun setupCameraFragment() {
        val manager = supportFragmentManager

        // After recreation the fragment manager already holds the fragment under the "camera" tag.
        // Reusing it keeps a second preview from being added to the container.
        val existingCamera = manager.findFragmentByTag("camera") as CameraFragment?
        if (existingCamera == null) {
            cameraFragment = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                CameraPreviewFragment()
            } else {
                FocusCapableCameraFragment()
            }

            manager.beginTransaction().add(
                    R.id.layout_camera_preview_container,
                    cameraFragment,
                    "camera"
            ).commit()
        } else {
            cameraFragment = existingCamera
        }

        val prefs = SharedPrefs.getDefaultPrefs(context)
        // The exposure index and torch state persist in shared preferences across sessions;
        // onExposureSelected and onTorchToggled write the same keys.
        cameraFragment.setExposureIndex(prefs.getInt(KEY_EV_INDEX, 0))
        cameraFragment.setFlashEnabled(prefs.getBoolean(KEY_TORCH_ENABLED, false))
        // Camera readiness and errors arrive through onReady and onError of this activity.
        cameraFragment.cameraEventListener = this
    }


    /**
     * Capture results are delivered here. Every path clears isCapturing, so the shutter becomes
     * usable again after a failure, a tilt rejection or a success.
     */
    inner class CameraCallback : CaptureListener {
        override fun onCaptureFailed() {
            viewMvc.setControlsEnabled(false)
            viewMvc.showMessage(getString(R.string.capture_failed))
            isCapturing = false
        }

        override fun onBitmapCaptured(tempImage: Bitmap) {
            viewMvc.setControlsEnabled(false)

            // Tilt is checked again because the device may have moved between the shutter press
            // and the bitmap arriving; a rejected bitmap is dropped.
            if (tiltedUpwards) {
                isCapturing = false
                viewMvc.showMessage(getString(R.string.tilt_camera_upwards))
                return
            }

            if (tiltedDownwards) {
                isCapturing = false
                viewMvc.showMessage(getString(R.string.tilt_camera_downwards))
                return
            }

            viewMvc.reset()
            handleCapturedPicture(tempImage)
            isCapturing = false
        }
    }


    /**
     * Runs on the UI thread after the JPEG is written, so the file size read here is final.
     */
    private fun onImageSaved() {
        setImageHashFromFile(tempImagePath)
        isSavingImage = false
    }


    /**
     * Writes the bitmap to the activity's tempImagePath off the main thread, then posts
     * onImageSaved back to the UI thread so the activity's state only changes on the main thread.
     */
    class SaveImageThread internal constructor(
            private val bitmap: Bitmap,
            private val activity: CaptureActivity)
        : Thread("TmbtrSaveMatSingle") {

        override fun run() {
            val path = activity.tempImagePath
            FileUtils.saveJpeg(bitmap, path)

            activity.runOnUiThread {
                activity.onImageSaved()
            }
        }
    }


    /**
     * Shows the in-memory bitmap at once instead of waiting for the file write.
     */
    private fun onPictureTaken(image: Bitmap) {
        showPicture(image)
        goToStep(Step.CaptureStepBase.SavingStep)
    }


    private fun startSettingsActivity() {
        isInSettings = true
        val intent = Intent(context, ContainerSettingsActivity::class.java)
        intent.run {
            putExtra("measurement", measurement.copy())
            putExtra("measure_intention", MeasureIntention.SAVE_WITHOUT_MEASURING)
        }
        startActivityForResult(intent, REQUEST_SETTINGS)
    }


    /**
     * Reads the keys written by onSaveInstanceState. It needs viewMvc and verticalAngleSensor to
     * exist already, because goToStep uses both.
     */
    private fun restoreState(savedInstanceState: Bundle) {
        currentStep = savedInstanceState.getSerializable("step") as Step
        measurement = savedInstanceState.getSerializable("measurement") as Measurement
        isInSettings = savedInstanceState.getBoolean("is_in_settings")
        settingsCompleted = savedInstanceState.getBoolean("settings_completed")

        goToStep(currentStep)
        if (currentStep is Step.CaptureStepBase.SavingStep && !viewMvc.isPictureLoaded()) {
            showPicture(null)
        }
    }


    inner class OrientationListener(context: Context)
        : OrientationEventListener(context, SensorManager.SENSOR_DELAY_NORMAL) {

        override fun onOrientationChanged(orientation: Int) {
            // The display rotation is read again on each sensor callback, and only an actual
            // change is forwarded to the pitch sensor.
            val windowManager = getSystemService(Context.WINDOW_SERVICE) as WindowManager
            val currentRotation = windowManager.defaultDisplay.rotation

            if (currentRotation != lastRotation) {
                lastRotation = currentRotation
                verticalAngleSensor.setRotation(currentRotation)
            }
        }
    }


    inner class VerticalAngleListener : OrientationSensor.HeadingListener {
        override fun onHeadingChanged(pitch: Double) {
            verticalAngle = pitch.toInt()

            // Doubles the deviation from 90 degrees and caps its magnitude at 20 for the angle
            // indicator. Example: pitch 100 gives 20 and tilted downwards, pitch 80 gives -20 and
            // tilted upwards, pitch 93 gives 6 and ready.
            val rawVerticalAngle = 2.0 * (verticalAngle - 90.0)
            var scaledAngle = abs(rawVerticalAngle).coerceAtMost(20.0)
            if (rawVerticalAngle < 0) {
                scaledAngle *= -1.0
            }

            // Capture is allowed only for whole-degree pitches from 85 to 95 inclusive.
            tiltedUpwards = verticalAngle - 90 < -5
            tiltedDownwards = verticalAngle - 90 > 5
            val readyToCapture = !tiltedUpwards && !tiltedDownwards
            viewMvc.showAngle(scaledAngle, readyToCapture)
        }
    }


    /**
     * isSavingImage stays true until onImageSaved runs; onMeasureClicked and
     * onSaveWithoutMeasuringClicked refuse to navigate meanwhile so they never hand over a
     * half-written file.
     */
    private fun saveImageAsync(tempImage: Bitmap) {
        isSavingImage = true
        SaveImageThread(tempImage, this).start()
    }


    private fun returnMeasurement(measurement: Measurement) {
        // The measurement and image files are saved before the upload service is started and
        // before the result is returned.
        MeasurementSaver.saveMeasurementWithFiles(
                context,
                measurement,
                tempImagePath,
                null,
                false
        )

        val extras = measurement.toString()
        TrackingEvents.logSaveMeasurement(extras)

        // Start upload service
        UploadService.launcher.start(context)

        val intent = Intent()
        intent.putExtra("measurement", measurement)

        // RESULT_FIRST_USER marks a save without measuring; a finished measurement is passed back
        // with code 2 in onActivityResult.
        setResult(RESULT_FIRST_USER, intent)
        finish()
    }


    /**
     * The torch state is applied to the camera and stored, so setupCameraFragment restores it next
     * time.
     */
    override fun onTorchToggled(isChecked: Boolean) {
        cameraFragment.setFlashEnabled(isChecked)
        SharedPrefs.getDefaultPrefs(context).edit()
                .putBoolean(KEY_TORCH_ENABLED, isChecked)
                .apply()
    }


    override fun onModeChanged(mode: CaptureView.CaptureMode) {
    }

    /**
     * The exposure index is applied to the camera and stored, so setupCameraFragment restores it
     * next time.
     */
    override fun onExposureSelected(index: Int) {
        cameraFragment.setExposureIndex(index)
        SharedPrefs.getDefaultPrefs(context).edit()
                .putInt(KEY_EV_INDEX, index)
                .apply()
    }

    override fun onHelpClicked() {
        viewMvc.setTipsVisible(true)
    }

    override fun onShootClicked() {
        tryCapture()
    }

    /**
     * Called by the camera fragment once it is ready. Exposure and torch controls are shown only
     * when the camera supports them, and each is set to the fragment's current value.
     */
    override fun onReady() {
        val exposureSupported = cameraFragment.isExposureSupported
        viewMvc.setExposureSelectionVisible(exposureSupported)

        if (exposureSupported) {
            val exposureValues = cameraFragment.exposureValues
            viewMvc.showExposureValues(exposureValues, cameraFragment.exposureIndex)
        }

        val showFlash = cameraFragment.isFlashAvailable
        viewMvc.setTorchVisible(showFlash)
        if (showFlash) {
            viewMvc.setTorchChecked(cameraFragment.isTorchEnabled)
        }
    }


    override fun onError(reason: CameraEventListener.CameraError) {
        // The when covers both error kinds, and in either case the dialog cannot be dismissed, so
        // its OK button, which closes the activity, is the only way out.
        val resId = when (reason) {
            CameraEventListener.CameraError.NO_CAMERAS_AVAILABLE -> R.string.no_available_cameras_warning
            CameraEventListener.CameraError.GENERAL_ERROR -> R.string.warning_camera_bad_state
        }

        DialogUtils.DialogBuilder(context)
                .setMessage(resId)
                .setPositiveButton(R.string.ok, true) { finish() }
                .setCancelable(false)
                .build()
                .show()
    }


    override fun onDoneClicked() {
        // ignore
    }

    override fun onBackClicked() {
        goBack()
    }

    override fun onMeasureClicked() {
        if (isNavigating || isSavingImage) {
            return
        }

        // The guard decides whether measuring may start; when it refuses, isNavigating stays
        // false.
        if (MeasurementGuard.checkMeasurementAllowed(context, measurement, false)) {
            startMeasureActivity()
        }
    }

    override fun onSaveWithoutMeasuringClicked() {
        if (isNavigating || isSavingImage) {
            return
        }

        isNavigating = true
        // Settings the user has already completed skip the settings screen, and the measurement is
        // saved and returned at once.
        if (settingsCompleted) {
            returnMeasurement(measurement)
        } else {
            startSettingsActivity()
        }
    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        super.onActivityResult(requestCode, resultCode, intent)

        // Both flags are reset for every result, including a cancel, so the screen becomes usable
        // again after returning.
        isNavigating = false
        isCapturing = false

        when (requestCode) {
            REQUEST_MEASURE -> {
                if (resultCode == RESULT_OK) {
                    // A successful measurement is passed on to this activity's caller with result
                    // code 2, and this screen closes.
                    setResult(2, Intent(intent))
                    finish()
                } else if (resultCode == 3) {
                    DialogUtils.showMessageDialog(
                            context, R.string.image_could_not_be_read, true
                    ).show()
                }
            }

            REQUEST_SETTINGS -> {
                isInSettings = false
                if (resultCode == RESULT_OK) {
                    val measurement =
                            intent!!.getSerializableExtra("measurement") as Measurement
                    returnMeasurement(measurement)
                }
            }
        }
    }


    override fun onBackPressed() {
        goBack()
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        requestWindowFeature(Window.FEATURE_NO_TITLE)

        val layoutInflater = LayoutInflater.from(context)
        val mvcState = savedInstanceState?.getBundle("view_mvc")
        // The view is built before any state is restored, because restoreState and goToStep drive
        // it.
        viewMvc = CaptureViewMvcImpl(layoutInflater, null, mvcState)
        setContentView(viewMvc.rootView)


        // On a fresh start the measurement comes from the launching intent; after recreation
        // restoreState reads it from the bundle.
        if (savedInstanceState == null) {
            measurement = intent.getSerializableExtra("measurement") as Measurement
        }
        tempImagePath = ContainerPaths.getActiveContainerImagePath(context)

        setupCameraFragment()

        lastRotation = ViewUtils.getDisplayRotation(context)
        // Created before restoreState, which may start or stop it through goToStep.
        verticalAngleSensor = OrientationSensor(
                this, OrientationSensor.MODE_X_FROM_Y, lastRotation)


        if (savedInstanceState != null) {
            restoreState(savedInstanceState)
        }

        viewMvc.run {
            setHelpVisible(FeatureFlags.isEnabled(FeatureType.HELP_HINTS))
            setCaptureModeVisible(false)
            setPanoGuideVisible(false)
            setProgressVisible(false)
        }

        val panoDirPath = FilePaths.getPanoDir(context)
        FileUtils.createDirectories(panoDirPath)


        if (savedInstanceState != null) {
            if (currentStep is Step.CaptureStepBase.SavingStep && !viewMvc.isPictureLoaded()) {
                showPicture(null)
            }

            goToStep(currentStep)
        } else {
            goToStep(Step.CaptureStepBase.CaptureStep)
        }

        viewMvc.setListener(this)
        cameraFragment.captureListener = CameraCallback()
        orientationEventListener = OrientationListener(context)
        // Listeners are attached last, after the view, camera fragment and sensor exist.
        verticalAngleSensor.setListener(VerticalAngleListener())
    }


    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // The camera and volume keys act as a shutter and are consumed, so the volume keys do not
        // change the volume here.
        if (event.action == KeyEvent.ACTION_DOWN &&
                (event.keyCode == KeyEvent.KEYCODE_CAMERA
                        || event.keyCode == KeyEvent.KEYCODE_VOLUME_DOWN
                        || event.keyCode == KeyEvent.KEYCODE_VOLUME_UP)) {
            tryCapture()
            return true
        }

        return super.onKeyDown(keyCode, event)
    }


    override fun onPause() {
        // Both sensors are stopped while paused; onResume restarts the pitch sensor only during
        // the capture step.
        verticalAngleSensor.stop()
        orientationEventListener.disable()
        super.onPause()
    }


    override fun onResume() {
        super.onResume()
        if (currentStep is Step.CaptureStepBase.CaptureStep) {
            verticalAngleSensor.start()
        }
        if (orientationEventListener.canDetectOrientation()) {
            orientationEventListener.enable()
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        val mvcState = Bundle()
        viewMvc.saveState(mvcState)
        outState.putBundle("view_mvc", mvcState)

        // Keys match those read in restoreState, and the view's own state goes in a nested bundle
        // that onCreate hands to CaptureViewMvcImpl.
        outState.putSerializable("step", currentStep)
        outState.putSerializable("measurement", measurement)
        outState.putBoolean("is_in_settings", isInSettings)
        outState.putBoolean("settings_completed", settingsCompleted)

        super.onSaveInstanceState(outState)
    }


    /**
     * Metadata is filled first so the measurement has its file name, angle and id before the file
     * write and the step change.
     */
    fun handleCapturedPicture(tempImage: Bitmap) {
        fillMeasurementMetadata()
        saveImageAsync(tempImage)
        onPictureTaken(tempImage)
    }


    // state used by this Activity during various phases of its lifecycle
    sealed class Step(val name: String): Serializable {
        /**
         * Each step's name is logged by goToStep, and it appears in the exception message for an
         * unknown step.
         */
        sealed class CaptureStepBase(name: String): Step(name) {
            object CaptureStep : CaptureStepBase("single_capture")
            object SavingStep : CaptureStepBase("single_saving")
        }
    }


    companion object {
        /**
         * Shared-preference keys that hold the last exposure index and torch state.
         */
        private const val KEY_EV_INDEX = "ev_index"
        private const val KEY_TORCH_ENABLED = "is_torch_enabled"

        /**
         * Request codes that tell onActivityResult which screen returned.
         */
        private const val REQUEST_MEASURE = 1
        private const val REQUEST_SETTINGS = 2
    }

}

/*
 * Hosts a camera preview, passes gray frames to the frame listener, and delivers captured photos
 * rotated to match the preview. onCreateView builds the view and its callbacks, and onResume and
 * onPause start and stop the view along with the orientation listener. When the view starts,
 * onCameraViewStarted reads the camera's exposure range and the device's flash feature, then
 * pushes the stored exposure and torch values to the camera. Those values live in fields, so
 * setters called while no camera is open still take effect later. The rotation chosen for the
 * preview is reused to rotate captured bitmaps.
 */
package app.focus

import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.hardware.Camera
import android.hardware.SensorManager
import android.os.Bundle
import android.view.LayoutInflater
import android.view.OrientationEventListener
import android.view.Surface
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import app.camera.CameraEventListener
import app.util.CrashReporter
import app.util.Logger
import app.util.ViewUtils
import org.opencv.core.Mat

/**
 * The overridden properties return the fields they read.
 */
class CameraFragment : app.camera.CameraFragment(), CameraViewContract.CameraEventListener {

    /**
     * Created in onCreateView; several members dereference it with !!, so they depend on
     * onCreateView having run first.
     */
    private var cameraView: TouchFocusCamera? = null
    /**
     * Set in onCreateView; onResume and onPause use it, so the view must have been created before
     * them.
     */
    private lateinit var orientationEventListener: OrientationEventListener
    /**
     * Maps each exposure index from min to max to index times step, filled in configureExposure.
     */
    private var exposureCompensations: Map<Int, Float>? = null
    private var exposureCompensationSupported: Boolean = false
    private var flashSupported: Boolean = false

    /**
     * Last display rotation seen, as a Surface.ROTATION_* value; OrientationListener compares
     * against it to skip repeated updates.
     */
    private var deviceRotation: Int = 0
    /**
     * Degrees the preview was last rotated by; rotateBitmap applies the same angle to photos.
     */
    private var previewRotation: Int = 0

    /**
     * Requested exposure index, kept so onCameraViewStarted can apply it once a camera is open.
     */
    private var exposureCompensation: Int = 0
    private var torchEnabled: Boolean = false

    override val exposureIndex: Int
        get() = exposureCompensation

    override val isExposureSupported: Boolean
        get() = exposureCompensationSupported

    override val isTorchEnabled: Boolean
        get() = torchEnabled

    /**
     * Returns a copy, so callers cannot change the stored map.
     */
    override val exposureValues: Map<Int, Float>
        get() = exposureCompensations!!.toMap()

    override val isFlashAvailable: Boolean
        get() = flashSupported

    override fun onCameraViewStarted(width: Int, height: Int) {
        // Reading the parameters works as a probe: if the camera cannot be reached it throws, and
        // the fragment reports a general error and stops the view instead of configuring it.
        try {
            cameraView!!.camera.parameters
        } catch (e: RuntimeException) {
            e.printStackTrace()
            cameraEventListener?.onError(CameraEventListener.CameraError.GENERAL_ERROR)
            stopCameraView()
            return
        }

        val camera = cameraView!!.camera

        // The range is read first, then the stored exposure and torch values are applied, because
        // setters called while no camera was open only saved them.
        configureExposure(camera)
        applyExposureCompensation(exposureIndex)
        applyTorch(isTorchEnabled)

        cameraEventListener?.onReady()
    }

    override fun onCameraViewStopped() {}

    override fun onNoCamerasAvailable() {
        cameraEventListener?.onError(CameraEventListener.CameraError.NO_CAMERAS_AVAILABLE)
    }

    override fun onCameraFrame(inputFrame: CameraViewContract.CameraFrame?): Mat {

        // The gray frame is only produced when a listener exists; the RGBA frame is returned
        // either way.
        frameListener?.let {
            val gray = inputFrame!!.gray()
            it.onFrame(gray)
        }
        return inputFrame!!.rgba()
    }

    private fun configureExposure(camera: Camera) {
        val params = camera.parameters
        val step = params.exposureCompensationStep
        val min = params.minExposureCompensation
        val max = params.maxExposureCompensation

        // When min equals max the camera has no exposure range, so the map stays null and
        // exposureValues would throw.
        exposureCompensationSupported = min != max

        if (exposureCompensationSupported) {
            // For example step 0.5 and range -2..2 gives -2 to -1.0, -1 to -0.5, 0 to 0.0, 1 to
            // 0.5 and 2 to 1.0.
            exposureCompensations = (min..max).associate { it to step * it.toFloat() }
        }

        // Flash support comes from the device feature flag, not from this camera's parameters.
        flashSupported = requireContext().packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)
    }

    override fun takePicture() {
        // With no open camera the capture fails at once, before any focus is attempted.
        if (cameraView?.camera == null) {
            captureListener?.onCaptureFailed()
            return
        }

        try {
            // Exceptions thrown here are reported as capture failures; a finished image arrives
            // through the PictureCallbackHandler set in onCreateView.
            cameraView?.startSingleFocus()
        } catch (e: RuntimeException) {
            captureListener?.onCaptureFailed()
            e.printStackTrace()
        }

    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Camera id 0 is also the id computeCameraRotation reads its CameraInfo from.
        cameraView = TouchFocusCamera(context, 0)

        cameraView!!.setCvCameraViewListener(this)
        cameraView!!.setOnPictureTakenCallback(PictureCallbackHandler())

        orientationEventListener = OrientationListener(context)
        deviceRotation = ViewUtils.getDisplayRotation(context)
        // The rotation is set before the view is returned, so the first preview frames are already
        // oriented.
        applyPreviewRotation()

        return cameraView
    }

    private fun applyPreviewRotation() {
        val rotation = computeCameraRotation()
        cameraView!!.setPreviewRotation(rotation)
        previewRotation = rotation
    }

    /**
     * Orientation events arrive far more often than the display rotates; only a change in display
     * rotation recomputes the preview rotation.
     */
    inner class OrientationListener(c: Context?) : OrientationEventListener(c, SensorManager.SENSOR_DELAY_NORMAL) {

        override fun onOrientationChanged(orientation: Int) {
            val newRotation = (requireContext().getSystemService(Context.WINDOW_SERVICE) as WindowManager).defaultDisplay.rotation
            if (newRotation != deviceRotation) {
                deviceRotation = newRotation
                applyPreviewRotation()
            }
        }
    }

    /**
     * Combines the display rotation with the sensor mounting angle of camera 0 to get the
     * clockwise degrees the preview must turn.
     */
    private fun computeCameraRotation(): Int {
        val info = Camera.CameraInfo()
        Camera.getCameraInfo(0, info)

        val rotation = activity!!.windowManager.defaultDisplay.rotation
        var degrees = 0
        when (rotation) {
            Surface.ROTATION_0 -> degrees = 0
            Surface.ROTATION_90 -> degrees = 90
            Surface.ROTATION_180 -> degrees = 180
            Surface.ROTATION_270 -> degrees = 270
        }

        var result: Int
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            result = (info.orientation + degrees) % 360
            // The front camera result is negated because its preview is mirrored: orientation 270
            // at ROTATION_0 gives 270, then (360 - 270) % 360 = 90.
            result = (360 - result) % 360
        } else {
            // Adding 360 keeps the value non-negative: orientation 90 at ROTATION_180 gives (90 -
            // 180 + 360) % 360 = 270.
            result = (info.orientation - degrees + 360) % 360
        }

        Logger.logTrace("getCameraOrientation. current: $degrees device orientation: ${info.orientation}  final correction: $result")

        return result
    }

    private fun rotateBitmap(bitmap: Bitmap): Bitmap {
        if (previewRotation != 0) {
            val w = bitmap.width
            val h = bitmap.height

            val mtx = Matrix()
            mtx.postRotate(previewRotation.toFloat())
            // Filtering smooths the rotated pixels; the result is a new bitmap and the source is
            // left as is.
            return Bitmap.createBitmap(bitmap, 0, 0, w, h, mtx, true)
        }

        return bitmap
    }

    inner class PictureCallbackHandler : Camera.PictureCallback {

        override fun onPictureTaken(data: ByteArray?, camera: Camera?) {

            // Without a capture listener the data is dropped and the preview is not resumed.
            captureListener?.let {
                if (data == null) {
                    it.onCaptureFailed()
                } else {
                    it.onBitmapCaptured(rotateBitmap(BitmapFactory.decodeByteArray(data, 0, data.size)))
                    // The preview resumes only after a bitmap was delivered; a null image leaves
                    // it stopped.
                    cameraView!!.resumePreview()
                }
            }
        }
    }

    override fun onPause() {
        // The camera is released before the superclass pauses, and orientation updates stop while
        // the fragment is paused.
        stopCameraView()
        orientationEventListener.disable()
        super.onPause()
    }

    override fun onResume() {
        super.onResume()

        // The listener is enabled only when the device can report orientation.
        if (orientationEventListener.canDetectOrientation()) {
            orientationEventListener.enable()
        }

        startCameraView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Make view MATCH_PARENT.
        cameraView!!.layoutParams = cameraView!!.layoutParams.also {
            it.width = ViewGroup.LayoutParams.MATCH_PARENT
            it.height = ViewGroup.LayoutParams.MATCH_PARENT
        }
    }

    private fun startCameraView() {
        cameraView?.enableView()
    }

    private fun stopCameraView() {
        cameraView?.disableView()
    }

    /**
     * Stored first so the value is applied again when the camera next starts, even if none is open
     * now.
     */
    override fun setExposureIndex(value: Int) {
        exposureCompensation = value

        applyExposureCompensation(value)
    }

    override fun setFlashEnabled(enabled: Boolean) {
        torchEnabled = enabled

        applyTorch(enabled)
    }

    private fun applyExposureCompensation(value: Int) {
        try {
            // Does nothing without a view or camera; a camera rejecting the value is reported as
            // handled instead of crashing.
            cameraView?.camera?.let { camera ->
                val params = camera.parameters
                params.exposureCompensation = value
                camera.parameters = params
            }

        } catch (e: RuntimeException) {
            CrashReporter.reportHandled(e, "Setting camera EV failed")
        }
    }

    private fun applyTorch(enabled: Boolean) {
        cameraView?.let { view ->
            view.camera?.let {
                val params = it.parameters
                // Torch mode keeps the flash lit continuously; off turns it off.
                params.flashMode = if (enabled) Camera.Parameters.FLASH_MODE_TORCH else Camera.Parameters.FLASH_MODE_OFF
                it.parameters = params
            }
        }
    }
}

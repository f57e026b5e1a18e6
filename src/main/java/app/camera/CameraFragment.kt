/*
 * Abstract fragment that sets the camera contract: subclasses supply picture capture, exposure and
 * flash control and their current state, and results are reported through optional listener
 * fields.
 */
package app.camera

import androidx.fragment.app.Fragment

abstract class CameraFragment : Fragment() {
    var captureListener: CaptureListener? = null
    val frameListener: FrameListener? = null
    var cameraEventListener: CameraEventListener? = null

    abstract fun takePicture()
    abstract val isExposureSupported: Boolean
    abstract val isFlashAvailable: Boolean
    abstract val exposureIndex: Int
    abstract val exposureValues: Map<Int, Float>
    abstract val isTorchEnabled: Boolean

    abstract fun setExposureIndex(index: Int)
    abstract fun setFlashEnabled(enabled: Boolean)
}

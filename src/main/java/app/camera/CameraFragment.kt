package app.camera

import androidx.fragment.app.Fragment

abstract class CameraFragment : Fragment() {
    var captureListener: CaptureListener? = null
    /**
     * Declared as val and initialised to null, so this is always null.
     */
    val frameListener: FrameListener? = null
    var cameraEventListener: CameraEventListener? = null

    abstract fun startPreview()
    abstract val isPreviewing: Boolean
    abstract val isFlashAvailable: Boolean
    abstract val cameraId: Int
    /**
     * Keys and values are defined by each subclass.
     */
    abstract val histogram: Map<Int, Float>
    abstract val isCapturing: Boolean

    abstract fun setZoom(zoom: Int)
    abstract fun setFlashEnabled(enabled: Boolean)
}

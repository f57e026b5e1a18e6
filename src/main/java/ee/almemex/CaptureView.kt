package ee.almemex

import android.graphics.Bitmap
import android.os.Bundle
import app.res.RootViewProvider

interface CaptureView : RootViewProvider {
    
    /**
     * SINGLE takes one frame; PANO combines several frames by stitching.
     */
    enum class CaptureMode {
        SINGLE,
        PANO
    }
    
    /**
     * Order of a capture: shooting, then stitching in panorama mode, then review.
     */
    enum class CaptureState {
        DURING_CAPTURE,
        DURING_STITCHING,
        AFTER_CAPTURE
    }
    
    interface CaptureListener {
        fun onCaptureStarted()
        fun onCaptureStopped()
        /**
         * Reports how many shots have been taken so far in the current capture.
         */
        fun onShotCount(count: Int)
        fun onSaveClicked()
        fun onRetakeClicked()
        fun onCancelClicked()
        fun onDoneClicked()
        fun onModeChanged(mode: CaptureMode)
        fun onToggleChanged(enabled: Boolean)
    }
    
    fun setListener(listener: CaptureListener)
    fun setAutoCapture(enabled: Boolean)
    fun setPanoMode(enabled: Boolean)
    
    fun setState(state: CaptureState)
    
    fun setControlsEnabled(enabled: Boolean)
    fun setSaveEnabled(enabled: Boolean)
    fun setBusy(busy: Boolean)
    fun setHintVisible(visible: Boolean)
    fun setProgressVisible(visible: Boolean)
    fun setGuideVisible(visible: Boolean)
    
    fun showScale(scale: Double, animated: Boolean)

    /**
     * Diameters keyed by integer id; selected is the id to highlight.
     */
    fun showDiameters(diameters: Map<Int, Float>, selected: Int)
    fun showMessage(message: String)

    fun showFrame(label: String, image: org.opencv.core.Size)
    
    fun isStitched(): Boolean
    fun isMeasuring(): Boolean

    fun setStitchingEnabled(enabled: Boolean)

    fun showPreviewImage(bitmap: Bitmap)

    fun restoreState(savedState: Bundle)
    /**
     * Returns the view to its initial state for a new capture.
     */
    fun reset()
}

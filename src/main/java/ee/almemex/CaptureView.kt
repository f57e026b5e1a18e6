/*
 * Declares the contract for a capture screen that also provides a root view. The caller pushes the
 * capture state, visibility flags and data into it through the setters and show methods: angle,
 * exposure values, frames and preview bitmaps. User taps and mode or torch changes come back
 * through the single CaptureListener registered with setListener.
 */
package ee.almemex

import android.graphics.Bitmap
import android.os.Bundle
import app.res.RootViewProvider

interface CaptureView : RootViewProvider {
    
    /**
     * Whichever mode the user picks is reported back through CaptureListener.onModeChanged.
     */
    enum class CaptureMode {
        SINGLE,
        PANO
    }
    
    enum class CaptureState {
        DURING_CAPTURE,
        DURING_STITCHING,
        AFTER_CAPTURE
    }
    
    interface CaptureListener {
        fun onHelpClicked()
        fun onShootClicked()
        /**
         * Reports the exposure index picked in the list.
         */
        fun onExposureSelected(index: Int)
        fun onBackClicked()
        fun onMeasureClicked()
        fun onSaveWithoutMeasuringClicked()
        fun onDoneClicked()
        fun onModeChanged(mode: CaptureMode)
        fun onTorchToggled(enabled: Boolean)
    }
    
    fun setListener(listener: CaptureListener)
    fun setCaptureModeVisible(visible: Boolean)
    fun setExposureSelectionVisible(visible: Boolean)
    
    fun setState(state: CaptureState)
    
    fun setControlsEnabled(enabled: Boolean)
    fun setHelpVisible(visible: Boolean)
    fun setTorchChecked(checked: Boolean)
    fun setTorchVisible(visible: Boolean)
    fun setProgressVisible(visible: Boolean)
    fun setTipsVisible(visible: Boolean)
    
    /**
     * The ready flag travels with each angle value, so every update tells the view both values at
     * once.
     */
    fun showAngle(angle: Double, ready: Boolean)

    /**
     * Exposure values keyed by exposure index; selected is the index to select.
     */
    fun showExposureValues(values: Map<Int, Float>, selected: Int)
    fun showMessage(message: String)

    /**
     * The frame is given as a file path, with its size as an OpenCV Size rather than an Android
     * type.
     */
    fun showFrame(path: String, imageSize: org.opencv.core.Size)
    
    fun isShowingTips(): Boolean
    fun isPictureLoaded(): Boolean

    fun setPanoGuideVisible(visible: Boolean)

    fun showPreviewImage(bitmap: Bitmap)

    /**
     * Writes the view's state into the Bundle it is given and returns nothing.
     */
    fun saveState(outState: Bundle)
    fun reset()
}

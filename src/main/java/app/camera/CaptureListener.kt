package app.camera

import android.graphics.Bitmap

interface CaptureListener {
    fun onCaptureFailed()
    /**
     * Receives the captured bitmap.
     */
    fun onBitmapCaptured(original: Bitmap)
}

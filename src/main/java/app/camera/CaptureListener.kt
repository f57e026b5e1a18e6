package app.camera

import android.graphics.Bitmap

interface CaptureListener {
    fun onCaptureStart()
    /**
     * Receives the captured bitmap after onCaptureStart.
     */
    fun onBitmapCaptured(original: Bitmap)
}

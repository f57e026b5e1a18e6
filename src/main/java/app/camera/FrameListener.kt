/*
 * Callback that receives camera frames as OpenCV RGBA matrices.
 */
package app.camera

import org.opencv.core.Mat

interface FrameListener {
    fun onFrame(rgba: Mat)
}

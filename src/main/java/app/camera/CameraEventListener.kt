/*
 * Callbacks for camera readiness, or a failure with one of two error kinds.
 */
package app.camera

interface CameraEventListener {
    fun onReady()
    fun onError(error: CameraError)

    enum class CameraError {
        NO_CAMERAS_AVAILABLE,
        GENERAL_ERROR
    }
}

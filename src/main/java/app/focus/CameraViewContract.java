package app.focus;

import org.opencv.core.Mat;

/**
 * What a CameraPreview reports to its owner, and the frames it hands over.
 */
public interface CameraViewContract {

    interface CameraEventListener {
        /**
         * The camera is open and previewing frames of this size.
         */
        void onCameraViewStarted(int width, int height);

        /**
         * CameraPreview calls this from disableView only when a camera was open.
         */
        void onCameraViewStopped();

        /**
         * The device has no camera, or it could not be opened.
         */
        void onNoCamerasAvailable();

        /**
         * Returns the frame to draw on the preview.
         */
        Mat onCameraFrame(CameraFrame inputFrame);
    }

    interface CameraFrame {
        /**
         * In CameraPreview the returned Mats are reused for later frames, so copy one to keep it.
         */
        Mat gray();

        Mat rgba();
    }
}

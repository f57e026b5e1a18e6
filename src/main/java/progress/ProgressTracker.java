package progress;

import org.opencv.core.Mat;
import org.opencv.core.Rect;
import org.opencv.objdetect.QRCodeDetector;

import java.util.List;

import app.geometry.Marker;
import app.util.TrackingEvents;

/**
 * Reads the QR code on each log end: a log with a code gets its text as qrCode and the side of the
 * code in image pixels as qrSize. start blocks (run it off the UI thread); isRunning tells whether a
 * run is going on.
 */
public class ProgressTracker {
    private volatile double progress = 0;
    private volatile boolean running = false;

    public void start(Mat image, List<Marker> markers) {
        // Set before any work, and volatile, so another thread polling isRunning sees the run at
        // once.
        running = true;
        progress = 0;
        TrackingEvents.instance.logQrDetectionStarted();
        QRCodeDetector detector = new QRCodeDetector();
        for (int i = 0; i < markers.size(); i++) {
            Marker marker = markers.get(i);
            // The search square reaches r pixels on each side of the centre and is clamped to the
            // image. For example, size 20.3 at x 5 gives r 21, left 0 and right 26.
            int r = (int) Math.ceil(marker.getSize());
            int left = Math.max(0, Math.round(marker.getX()) - r);
            int top = Math.max(0, Math.round(marker.getY()) - r);
            int right = Math.min(image.cols(), Math.round(marker.getX()) + r);
            int bottom = Math.min(image.rows(), Math.round(marker.getY()) + r);
            // A square of 10 pixels or less, mostly cut off at an edge, is skipped. Progress still
            // advances for that marker.
            if (right - left > 10 && bottom - top > 10) {
                Mat roi = image.submat(new Rect(left, top, right - left, bottom - top));
                Mat corners = new Mat();
                String text = detector.detectAndDecode(roi, corners);
                // An empty text means nothing was decoded, and fewer than four corners can't give
                // a side, so the marker is left as it was.
                if (text != null && !text.isEmpty() && corners.total() >= 4) {
                    marker.setQrCode(text);
                    marker.setQrSize(sideOf(corners));
                }
                // corners holds native memory, so it is released for each marker rather than left
                // to the garbage collector.
                corners.release();
            }
            // For example, 4 markers give 25, 50, 75 and 100. An empty list skips the loop, so
            // this never divides by zero.
            progress = 100.0 * (i + 1) / markers.size();
        }
        TrackingEvents.instance.logQrDetectionFinished();
        // Also reached with no markers, so a finished run always reports 100.
        progress = 100;
        running = false;
    }

    /**
     * Mean length of the four sides of the code.
     */
    private static double sideOf(Mat corners) {
        float[] xy = new float[8];
        // The corners are four (x, y) float pairs, flattened into one row of eight values.
        corners.reshape(1, 1).get(0, 0, xy);
        double sum = 0;
        for (int i = 0; i < 4; i++) {
            // j wraps from 3 back to 0, closing the quadrilateral. A 10-pixel square gives 40 / 4
            // = 10.
            int j = (i + 1) % 4;
            sum += Math.hypot(xy[2 * j] - xy[2 * i], xy[2 * j + 1] - xy[2 * i + 1]);
        }
        return sum / 4;
    }

    public double getProgress() {
        return progress;
    }

    /**
     * True while a run is going on.
     */
    public boolean isRunning() {
        return running;
    }
}

package ee.almemex.jni;

import app.geometry.DetectionParams;
import ee.almemex.models.Circle;

import org.opencv.core.Mat;
import org.opencv.core.Rect;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Finds the log ends (circles) in a photo of a pile, on OpenCV: the whole image on a background
 * thread (startDetection, then getLogs once finished) or one log around a tapped point
 * (detectLogAt). One detector per measuring session id, kept until cancelAndReset.
 */
public class LogDetector {

    static {
        // Loads the native OpenCV library once with the class, before any Mat is made.
        nu.pattern.OpenCV.loadLocally();
    }

    /** Long side of the downscaled grey image the full search runs on. */
    private static final int SEARCH_SIDE = 1200;
    /** Long side above which the tap search area is downscaled. */
    private static final int TAP_SIDE = 600;

    /**
     * Guarded by the class lock; an entry goes only in cancelAndReset.
     */
    private static final Map<Long, LogDetector> instances = new HashMap<>();

    private Size bufferSize;
    private Mat image;
    private boolean narrow;
    private boolean suspended;
    private boolean detecting;
    private boolean finished;
    /**
     * Volatile because the worker writes it outside the lock and getProgress reads it without the
     * lock.
     */
    private volatile int progress;
    private List<Circle> logs;
    // Raised on each start and cancel; a worker whose run is no longer current drops its result.
    private int run;

    public static synchronized LogDetector getInstance(long detectionId) {
        LogDetector detector = instances.get(detectionId);
        if (detector == null) {
            detector = new LogDetector();
            instances.put(detectionId, detector);
        }
        return detector;
    }

    public synchronized boolean isBufferLoaded() {
        return bufferSize != null;
    }

    public synchronized boolean setImageBuffer(Size size) {
        if (size == null || size.width <= 0 || size.height <= 0) {
            return false;
        }
        bufferSize = size;
        return true;
    }

    public synchronized boolean hasImage() {
        return image != null && !image.empty();
    }

    public synchronized Mat getImage() {
        return image;
    }

    public synchronized void setImage(Mat bgr) {
        image = bgr;
        // Wakes a worker waiting for the image.
        notifyAll();
    }

    public synchronized boolean isDetecting() {
        return detecting;
    }

    public synchronized boolean isFinished() {
        return finished;
    }

    public synchronized boolean isActive() {
        return detecting || finished;
    }

    /**
     * 0..100; while the image view is still loading, the detection counts as half the work.
     */
    public int getProgress(boolean imageViewStillLoading) {
        // Reports 100 once finished, although findLogs stops setting progress at 90.
        int p = isFinished() ? 100 : progress;
        // For example, 80 while the view is still loading shows as 40.
        return imageViewStillLoading ? p / 2 : p;
    }

    /**
     * A suspended detector holds its search back until it is resumed.
     */
    public synchronized void setInitialSuspended(boolean suspended) {
        this.suspended = suspended;
        // Wakes a waiting worker, so resuming lets the search start.
        notifyAll();
    }

    /**
     * Narrow mode looks for smaller log ends. A change after the search started runs it again.
     */
    public synchronized void setNarrowEnabled(boolean narrow) {
        if (this.narrow == narrow) {
            return;
        }
        this.narrow = narrow;
        // stop makes the old worker's result stale; the new worker then reads the new mode.
        if (detecting || finished) {
            stop();
            startDetection();
        }
    }

    public synchronized void startDetection() {
        // A second start while running is ignored; after a finish, a start searches again.
        if (detecting) {
            return;
        }
        // The worker keeps this number; any later start or stop makes it stale.
        final int current = ++run;
        detecting = true;
        finished = false;
        progress = 0;
        logs = null;
        Thread worker = new Thread(new Runnable() {
            @Override
            public void run() {
                detect(current);
            }
        }, "LogDetector");
        // A daemon thread, so a pending search never keeps the VM from exiting.
        worker.setDaemon(true);
        worker.start();
    }

    public synchronized List<Circle> getLogs() {
        // Null while detecting and after a cancel.
        return finished ? logs : null;
    }

    public void cancelAndReset() {
        // The registry lock is let go before this detector's own lock is taken.
        synchronized (LogDetector.class) {
            // Only this detector's entry goes; a later getInstance with its id builds a fresh
            // detector.
            instances.values().remove(this);
        }
        synchronized (this) {
            // Wakes a waiting worker, which sees the changed run and returns.
            stop();
            image = null;
            bufferSize = null;
        }
    }

    private synchronized void stop() {
        // Any worker started before this is now stale.
        run++;
        detecting = false;
        finished = false;
        logs = null;
        notifyAll();
    }

    private void detect(int current) {
        Mat bgr;
        boolean narrowSearch;
        synchronized (this) {
            // Waits for the image and while suspended; a cancel ends the wait.
            while (current == run && (suspended || !hasImage())) {
                try {
                    // Checked again in the loop, since notifyAll also wakes it for changes this
                    // wait does not need.
                    wait();
                } catch (InterruptedException e) {
                    return;
                }
            }
            if (current != run) {
                return;
            }
            // The image and the mode are read under the lock. findLogs runs unlocked, so the
            // getters and cancel never wait for the search.
            bgr = image;
            narrowSearch = narrow;
        }
        List<Circle> found = findLogs(bgr, narrowSearch);
        synchronized (this) {
            // A result from a run that was cancelled or restarted is dropped.
            if (current == run) {
                logs = found;
                detecting = false;
                finished = true;
            }
        }
    }

    /**
     * Hough circles on a downscaled, median-blurred grey image, then rings and overlaps and
     * outlier radii are dropped. Radii from 1/80 (narrow: 1/120) to 1/12 of the long side.
     */
    private List<Circle> findLogs(Mat bgr, boolean narrowSearch) {
        int side = Math.max(bgr.cols(), bgr.rows());
        // Never upscaled; for example, a 4000 px long side gives a scale of 0.3 and a 1200 px
        // search image.
        double scale = Math.min(1.0, (double) SEARCH_SIDE / side);
        Mat gray = toGray(bgr, scale);
        progress = 20;
        double longSide = side * scale;
        // For a long side of 1200: minR 15 (narrow: 10) and maxR 100.
        int minR = (int) Math.round(longSide / (narrowSearch ? 120 : 80));
        int maxR = (int) Math.round(longSide / 12);
        // Centres at least 1.6 * minR apart, 24 px in the example above; 30 votes.
        List<double[]> circles = widenToOuterEdge(gray, hough(gray, 1.6 * minR, 30, minR, maxR), maxR);
        gray.release();
        progress = 80;
        // Outliers go first, so an odd-sized circle cannot make a real one be dropped as its
        // overlap.
        circles = dropOutliers(circles);
        circles = dropOverlaps(circles);
        progress = 90;
        List<Circle> result = new ArrayList<>();
        for (double[] c : circles) {
            // Back to full-image pixels; at scale 0.3, a centre at 300 becomes 1000.
            result.add(new Circle((int) Math.round(c[0] / scale), (int) Math.round(c[1] / scale), c[2] / scale));
        }
        return result;
    }

    /**
     * The log around (x, y) in full-image pixels: the strongest circle centred near the point,
     * within the size range of the logs found so far. When none is found, a circle of the mean size (or a
     * default size) at the point.
     */
    public Circle detectLogAt(Mat image, int x, int y, DetectionParams params) {
        int side = Math.max(image.cols(), image.rows());
        // Stats count only with a positive max.
        boolean hasStats = params != null && params.getMax() > 0;
        // Widens the known range by 20% each way; min 20 and max 50 become 16..60.
        double minR = hasStats ? 0.8 * params.getMin() : side / 80.0;
        double maxR = hasStats ? 1.2 * params.getMax() : side / 12.0;
        double fallbackR = params != null && params.getMean() > 0 ? params.getMean() : side / 40.0;
        // Half the side of the search square; for example, maxR 60 gives 90, a 180 px square.
        int half = (int) Math.round(hasStats ? 1.5 * maxR : side / 12.0);
        int left = Math.max(0, x - half);
        int top = Math.max(0, y - half);
        int right = Math.min(image.cols(), x + half);
        int bottom = Math.min(image.rows(), y + half);
        // The square is clipped to the image; a side under 8 px skips the search.
        if (right - left < 8 || bottom - top < 8) {
            return new Circle(x, y, fallbackR);
        }
        Mat roi = image.submat(new Rect(left, top, right - left, bottom - top));
        // The search area is scaled down to a long side of 600 at most.
        double scale = Math.min(1.0, (double) TAP_SIDE / Math.max(roi.cols(), roi.rows()));
        Mat gray = toGray(roi, scale);
        // Closer centres (half minR, at least 2 px) and fewer votes (20) than the full search,
        // since the area is small.
        List<double[]> circles = widenToOuterEdge(gray, hough(gray, Math.max(2, minR * scale / 2), 20,
                (int) Math.floor(minR * scale), (int) Math.ceil(maxR * scale)), maxR * scale);
        gray.release();
        double tapX = (x - left) * scale;
        double tapY = (y - top) * scale;
        double[] best = null;
        for (double[] c : circles) {
            // Hough lists the strongest first, so the first circle whose centre is within half its
            // radius of the tap wins.
            if (Math.hypot(c[0] - tapX, c[1] - tapY) <= 0.5 * c[2]) {
                best = c;
                break;
            }
        }
        if (best == null) {
            return new Circle(x, y, fallbackR);
        }
        // Undoes the scale, then adds the square's offset.
        return new Circle((int) Math.round(left + best[0] / scale), (int) Math.round(top + best[1] / scale),
                best[2] / scale);
    }

    private static Mat toGray(Mat src, double scale) {
        Mat small = new Mat();
        // At scale 1 the source is copied, so the in-place blur below never alters the caller's
        // Mat.
        if (scale < 1.0) {
            Imgproc.resize(src, small, new Size(Math.round(src.cols() * scale), Math.round(src.rows() * scale)),
                    0, 0, Imgproc.INTER_AREA);
        } else {
            src.copyTo(small);
        }
        Mat gray = new Mat();
        if (small.channels() == 1) {
            // A grey input uses the resized or copied Mat directly, so it is not released here.
            gray = small;
        } else {
            Imgproc.cvtColor(small, gray, small.channels() == 4 ? Imgproc.COLOR_BGRA2GRAY : Imgproc.COLOR_BGR2GRAY);
            small.release();
        }
        // 5 px median kernel, applied in place.
        Imgproc.medianBlur(gray, gray, 5);
        return gray;
    }

    /**
     * Circles as {x, y, r}, strongest first.
     */
    private static List<double[]> hough(Mat gray, double minDist, double votes, int minR, int maxR) {
        Mat found = new Mat();
        // HoughCircles' own Canny uses 100 as its upper threshold. An empty result has no columns
        // and gives an empty list.
        Imgproc.HoughCircles(gray, found, Imgproc.HOUGH_GRADIENT, 1.2, minDist, 100, votes, minR, maxR);
        List<double[]> circles = new ArrayList<>();
        for (int i = 0; i < found.cols(); i++) {
            // Each entry is {x, y, r} in search-image pixels.
            circles.add(found.get(0, i));
        }
        found.release();
        return circles;
    }

    /**
     * Hough gives one radius per centre, often an inner ring of the log end: a circle takes the
     * largest concentric radius (up to maxR, at least 1.25 times its own) along which most of the
     * circle lies on edges.
     */
    private static List<double[]> widenToOuterEdge(Mat gray, List<double[]> circles, double maxR) {
        Mat edges = new Mat();
        // Thresholds 50 and 100 give the edge map Hough used with its upper threshold of 100.
        Imgproc.Canny(gray, edges, 50, 100);
        int w = edges.cols();
        int h = edges.rows();
        // The input is 8-bit grey, so the edge map is one byte per pixel.
        byte[] px = new byte[w * h];
        edges.get(0, 0, px);
        edges.release();
        for (double[] c : circles) {
            // Runs from the outside in, so the largest passing radius wins. For r = 20 and maxR =
            // 100 it tries 100 down to 25; with none passing, r stays.
            for (double rho = Math.floor(maxR); rho >= 1.25 * c[2]; rho--) {
                // That is at least 54 of the 90 points.
                if (edgeCoverage(px, w, h, c[0], c[1], rho) >= 0.6) {
                    c[2] = rho;
                    break;
                }
            }
        }
        return circles;
    }

    /**
     * Share of 90 points on the circle with an edge pixel within 2 px across it.
     */
    private static double edgeCoverage(byte[] px, int w, int h, double cx, double cy, double rho) {
        int hits = 0;
        for (int i = 0; i < 90; i++) {
            // 90 points, 4 degrees apart.
            double cos = Math.cos(Math.PI * i / 45);
            double sin = Math.sin(Math.PI * i / 45);
            for (int d = -2; d <= 2; d++) {
                int x = (int) Math.round(cx + (rho + d) * cos);
                int y = (int) Math.round(cy + (rho + d) * sin);
                // Points outside the image count as misses.
                if (x >= 0 && y >= 0 && x < w && y < h && px[y * w + x] != 0) {
                    hits++;
                    break;
                }
            }
        }
        return hits / 90.0;
    }

    /**
     * Keeps radii from 0.4 to 2.5 times the median.
     */
    private static List<double[]> dropOutliers(List<double[]> circles) {
        if (circles.isEmpty()) {
            return circles;
        }
        List<Double> radii = new ArrayList<>();
        for (double[] c : circles) {
            radii.add(c[2]);
        }
        Collections.sort(radii);
        // For an even count this is the upper middle value; for 4 radii, index 2.
        double median = radii.get(radii.size() / 2);
        List<double[]> kept = new ArrayList<>();
        for (double[] c : circles) {
            // A median of 20 keeps radii from 8 to 50.
            if (c[2] >= 0.4 * median && c[2] <= 2.5 * median) {
                kept.add(c);
            }
        }
        return kept;
    }

    /**
     * Strongest first, a circle whose centre lies inside a kept one is dropped; when the two are
     * nearly concentric (a ring inside a log end) the larger stays.
     */
    private static List<double[]> dropOverlaps(List<double[]> circles) {
        List<double[]> kept = new ArrayList<>();
        for (double[] c : circles) {
            boolean overlaps = false;
            for (int i = 0; i < kept.size(); i++) {
                double[] k = kept.get(i);
                double d = Math.hypot(c[0] - k[0], c[1] - k[1]);
                // The centre lies inside the larger of the two circles.
                if (d < Math.max(c[2], k[2])) {
                    overlaps = true;
                    // For example, a kept radius of 30 is replaced by a radius of 40 whose centre
                    // is 5 px away, in place, so the order stays.
                    if (d < 0.3 * Math.max(c[2], k[2]) && c[2] > k[2]) {
                        kept.set(i, c);
                    }
                    break;
                }
            }
            if (!overlaps) {
                kept.add(c);
            }
        }
        return kept;
    }
}

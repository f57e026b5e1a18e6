package app.geometry;

/**
 * Smallest, largest and mean radius in pixels of the current detections (all 0 when there are
 * none), the size hints of LogDetector.detectLogAt.
 */
public class DetectionParams {
    private final double min;
    private final double max;
    private final double mean;

    /**
     * The values are stored as given. Nothing checks that min ≤ mean ≤ max.
     */
    public DetectionParams(double min, double max, double mean) {
        this.min = min;
        this.max = max;
        this.mean = mean;
    }

    public double getMin() {
        return min;
    }

    public double getMax() {
        return max;
    }

    public double getMean() {
        return mean;
    }
}

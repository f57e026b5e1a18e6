package math;

public class MathUtils {

    /**
     * value limited to min..max.
     */
    public static float clamp(float min, float value, float max) {
        // If min exceeds max the result is min, e.g. clamp(5, 3, 2) gives 5.
        return Math.max(min, Math.min(value, max));
    }
}

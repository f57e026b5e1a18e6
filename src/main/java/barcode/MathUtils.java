package barcode;

/**
 * General math-oriented utility methods.
 *
 */
public final class MathUtils {

    /**
     * Rounds its argument to the nearest int, where x.5 rounds away from zero.
     */
    public static int roundHalfUp(float d) {
        // The int cast truncates toward zero, so shifting 0.5 away from zero first rounds halves
        // outward: -2.5 becomes -3, 2.4 becomes 2.
        if (d < 0.0f) {
            return (int) (d + -0.5f);
        } else {
            return (int) (d + 0.5f);
        }
    }



    /**
     * Euclidean distance between two points.
     */
    public static float euclideanDistance(float aX, float aY, float bX, float bY) {
        float xDif = aX - bX;
        float yDif = aY - bY;
        return (float) Math.sqrt((xDif * xDif + yDif * yDif));
    }

    public static float euclideanDistanceInt(int aX, int aY, int bX, int bY) {
        int xDif = aX - bX;
        int yDif = aY - bY;
        return (float) Math.sqrt(xDif * xDif + yDif * yDif);
    }



    /**
     * An empty array sums to 0; totals beyond the int range wrap around silently.
     */
    public static int sumArray(int[] array) {
        int sum = 0;
        for (int i : array) {
            sum += i;
        }
        return sum;
    }

}

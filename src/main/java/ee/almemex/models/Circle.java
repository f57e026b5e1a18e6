package ee.almemex.models;

/**
 * A detected log end: centre x, y and radius r, in full-image pixels.
 */
public class Circle {
    private final int x;
    private final int y;
    /**
     * The centre is whole pixels; the radius keeps its fraction.
     */
    private final double r;

    public Circle(int x, int y, double r) {
        this.x = x;
        this.y = y;
        this.r = r;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public double getR() {
        return r;
    }
}

/*
 * Takes each Summary's x and y as a centre. With fewer than three logs the centres come back as
 * they are. Otherwise OpenCV's convexHull picks hull indices, which are mapped back to PointF in
 * hull order.
 */
package points;

import android.graphics.PointF;

import org.opencv.core.MatOfInt;
import org.opencv.core.MatOfPoint;
import org.opencv.core.Point;
import org.opencv.imgproc.Imgproc;

import java.util.ArrayList;
import java.util.List;

import app.geometry.Summary;

/**
 * The first pile perimeter: the convex hull of the log centres, in image pixels.
 */
public class PointConverter {

    public static List<PointF> toPoints(List<Summary> logs) {
        List<Point> centres = new ArrayList<>();
        for (Summary log : logs) {
            centres.add(new Point(log.getX(), log.getY()));
        }
        List<PointF> points = new ArrayList<>();
        // Zero, one or two centres skip the hull and return in input order.
        if (centres.size() < 3) {
            for (Point p : centres) {
                points.add(new PointF((float) p.x, (float) p.y));
            }
            return points;
        }
        MatOfInt hull = new MatOfInt();
        // Given a MatOfInt, convexHull fills it with indices into centres rather than coordinates,
        // so each point is looked up below.
        Imgproc.convexHull(new MatOfPoint(centres.toArray(new Point[0])), hull);
        for (int index : hull.toArray()) {
            Point p = centres.get(index);
            points.add(new PointF((float) p.x, (float) p.y));
        }
        return points;
    }
}

package app.math

import app.geometry.LineSegment as Line
import overlay.LineView
import org.opencv.core.Point
import kotlin.math.abs

/**
 * Check whether the line segments AB and CD intersect.
 * A segment of zero length never intersects; collinear segments
 * intersect when their extents overlap.
 */
fun segmentsIntersect(ax: Double, ay: Double, bx: Double, by: Double, cx: Double, cy: Double, dx: Double, dy: Double): Boolean {
    // A zero-length segment has no direction, so the determinant tests below would be meaningless
    // for it.
    if ((ax == bx && ay == by) || (cx == dx && cy == dy)) {
        // One line is a single point;
        return false
    }
    val dx1 = bx - ax
    val dy1 = by - ay
    // The second direction is taken from D to C, opposite to the first, which keeps delta and f1,
    // f2 on the same scale.
    val dx2 = cx - dx
    val dy2 = cy - dy
    // Delta is the cross product of the two directions; zero means parallel or collinear segments.
    val delta = dx2 * dy1 - dy2 * dx1
    val f1 = dy2 * (ax - cx) - dx2 * (ay - cy)
    // The crossing lies within both segments only when f1 / delta is in [0, 1]; when delta is
    // negative, the bounds flip sign.
    if (delta > 0) {
        if (f1 < 0 || f1 > delta) {
            return false
        }
    } else if (delta < 0 && (f1 > 0 || f1 < delta)) {
        return false
    }
    // f2 / delta is the parameter along CD and must also lie in [0, 1].
    val f2 = dx1 * (ay - cy) - dy1 * (ax - cx)
    if (delta > 0) {
        if (f2 < 0 || f2 > delta) {
            return false
        }
    } else if (delta < 0 && (f2 > 0 || f2 < delta)) {
        return false
    }
    // With delta near zero both range checks above pass, so parallel segments are decided only
    // here.
    return if (abs(delta) < 1E-8) { // parallel lines
        // collinear only if the triangle A, B, C has no area
        val triangle = (by - cy) * ax + (cy - ay) * bx + (ay - by) * cx
        // Collinear segments also need overlapping x and y extents; each check accepts either
        // endpoint order.
        abs(triangle) < 1E-8 &&
            (ax in cx..dx || ax in dx..cx || bx in cx..dx || bx in dx..cx || cx in ax..bx || cx in bx..ax) && (ay in cy..dy || ay in dy..cy || by in cy..dy || by in dy..cy || cy in ay..by || cy in by..ay)
    } else {
        true
    }
}

fun segmentsIntersect(line1: Line, line2: Line): Boolean {
    return segmentsIntersect(line1.getStartX(), line1.getStartY(), line1.getEndX(), line1.getEndY(), line2.getStartX(), line2.getStartY(), line2.getEndX(), line2.getEndY())
}

/**
 * Collision testing between two lines in a LineView
 */
fun segmentsIntersect(line1: LineView, line2: LineView): Boolean {
    return segmentsIntersect(line1.startX.toDouble(), line1.startY.toDouble(), line1.stopX.toDouble(), line1.stopY.toDouble(), line2.startX.toDouble(), line2.startY.toDouble(), line2.stopX.toDouble(), line2.stopY.toDouble())
}


/**
 * Find the intersection point of the infinite lines through the two given lines.
 * @return intersection point, or null if the lines are parallel
 */
fun intersectionPoint(line1: Line, line2: Line): Point? {
    return intersectionPoint(line1.getStartPoint(), line1.getEndPoint(), line2.getStartPoint(), line2.getEndPoint())
}

/**
 * Find the intersection point of the infinite line through point1 and point2
 * with the infinite line through point3 and point4.
 * @return intersection point, or null if the lines are parallel
 */
fun intersectionPoint(point1: Point, point2: Point, point3: Point, point4: Point): Point? {
    val x1 = point1.x;
    val y1 = point1.y;
    val x2 = point2.x;
    val y2 = point2.y;
    val x3 = point3.x;
    val y3 = point3.y;
    val x4 = point4.x;
    val y4 = point4.y;
    val det1 = determinant(x1, y1, x2, y2)
    val det2 = determinant(x3, y3, x4, y4)
    val dx1 = x1 - x2
    val dy1 = y1 - y2
    val dx2 = x3 - x4
    val dy2 = y3 - y4
    // For point1 (0,0), point2 (1,1), point3 (0,1), point4 (1,0): det1 = 0, det2 = -1, denom = 2,
    // giving the point (0.5, 0.5).
    val denom: Double = determinant(dx1, dy1, dx2, dy2)

    // a denominator of (nearly) 0 means the lines are parallel
    val threshold = 1.0e-8
    // The threshold is absolute, so lines with very short defining vectors can be reported as
    // parallel even when they are not.
    if (Math.abs(denom) < threshold) {
        return null
    }
    val x: Double = determinant(det1, dx1, det2, dx2) / denom
    val y: Double = determinant(det1, dy1, det2, dy2) / denom
    return Point(x, y)
}

/**
 * Determinant of the 2x2 matrix [[a, b], [c, d]].
 */
fun determinant(a: Double, b: Double, c: Double, d: Double): Double {
    return a * d - b * c
}

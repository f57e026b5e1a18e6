/*
 * Estimates an overall bounding rectangle for detected circles. On each side it averages the few
 * outermost edges instead of taking the single extreme, so one far-out circle moves the result
 * less.
 */
package app.timber

import app.geometry.Summary
import app.timber.Rounding.roundTwoPlaces
import ee.almemex.models.Circle
import org.opencv.core.Rect
import kotlin.math.roundToInt
import kotlin.math.sqrt

object CircleBounds {
    private fun toCircles(detections: List<Summary>): List<Circle> {
        val circles = ArrayList<Circle>()
        for (m in detections) {
            val x = m.x.toInt()
            val y = m.y.toInt()
            val r = m.pixelRadius
            circles.add(Circle(x, y, r))
        }
        return circles
    }

    fun averageBoundingRect(circles: List<Circle>): Rect {
        // The count per side is round(sqrt(n) / 2): 9 circles give 1.5, rounded to 2, 1 circle
        // gives 1, and none gives 0, where 0.0 / 0.0 is NaN and toInt turns it into 0.
        val gridSize = gridHalfSize(circles.size)
        val x0 = ArrayList<Double>()
        val x1 = ArrayList<Double>()
        val y0 = ArrayList<Double>()
        val y1 = ArrayList<Double>()

        for (c in circles) {
            x0.add(c.x - roundTwoPlaces(c.r))
            x1.add(c.x + roundTwoPlaces(c.r))
            y0.add(c.y - roundTwoPlaces(c.r))
            y1.add(c.y + roundTwoPlaces(c.r))
        }

        // Ascending order puts the leftmost and topmost edges at the start and the rightmost and
        // bottommost at the end, where the loop reads them.
        x0.sort()
        x1.sort()
        y0.sort()
        y1.sort()

        var x0avg = 0.0
        var x1avg = 0.0
        var y0avg = 0.0
        var y1avg = 0.0

        var i = 0
        while (i < gridSize && i < circles.size) {
            x0avg += x0[i]
            x1avg += x1[circles.size - 1 - i]

            y0avg += y0[i]
            y1avg += y1[circles.size - 1 - i]

            i++
        }

        val edgeCount = gridSize.toDouble()

        val avgX0 = (x0avg / edgeCount).toInt()
        val avgX1 = (x1avg / edgeCount).toInt()
        val avgY0 = (y0avg / edgeCount).toInt()
        val avgY1 = (y1avg / edgeCount).toInt()
        // Width and height come from the truncated averages, so a left of 10 and a right of 50
        // give width 40.
        return Rect(
            avgX0, avgY0,
            avgX1 - avgX0, avgY1 - avgY0
        )
    }

    fun boundingRectOf(detections: List<Summary>): Rect {
        return averageBoundingRect(toCircles(detections))
    }

    private fun gridHalfSize(totalGridSize: Int): Int =
        (sqrt(totalGridSize.toDouble()) / 2).roundToInt()
}

package app.math

import app.geometry.Marker
import org.opencv.core.MatOfPoint2f
import org.opencv.core.Point
import org.opencv.imgproc.Imgproc

object DetectionPartition {

    /**
     * Splits the detections into those lying inside (or on) the given perimeter
     * polygon and those lying outside of it.
     */
    @JvmStatic
    fun partitionDetections(detections: List<Marker>, perimeter: List<org.opencv.core.Point>): PartitionResult {
        // The perimeter is handed to OpenCV as a float contour, so vertex coordinates lose double
        // precision before the test.
        val container = MatOfPoint2f().apply { fromList(perimeter) }
        val inside = mutableListOf<Marker>()
        val outside = mutableListOf<Marker>()
        for (marker in detections) {
            val pt = Point(marker.x.toDouble(), marker.y.toDouble())
            // With measureDist false the result is only a sign: positive inside, zero on an edge,
            // negative outside.
            val dist = Imgproc.pointPolygonTest(container, pt, false)
            // Zero counts as inside, so markers exactly on the perimeter go to the inside list.
            if (dist >= 0) {
                // inside or on the perimeter
                inside.add(marker)
            } else {
                outside.add(marker)
            }
        }
        container.release()
        return PartitionResult(inside, outside)
    }
}

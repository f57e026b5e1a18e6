/*
 * Converts detections between three shapes: the Marker used inside the app, the Circle model and
 * Summary. Markers hold float centres and a double size, while Circle and Summary get rounded
 * coordinates, so passing through them drops the fraction of x and y. The list methods apply the
 * single-item methods in input order and return a new list.
 */
package app.util

import app.geometry.Marker
import app.geometry.Summary
import ee.almemex.models.Circle

/**
 * Converts between different detection types
 */
object DetectionMapper {
    @JvmStatic
    fun toCircle(detection: Marker): Circle {
        // Math.round on a Float rounds halves upward, so 2.5 becomes 3 and -2.5 becomes -2.
        val cx = Math.round(detection.x)
        val cy = Math.round(detection.y)
        val r = detection.size
        return Circle(cx, cy, r)
    }

    @JvmStatic
    fun fromCircle(circle: Circle): Marker {
        // Only position and size are copied; the other Marker fields keep whatever the Marker
        // constructor gives them.
        val marker = Marker()
        marker.x = circle.x.toFloat()
        marker.y = circle.y.toFloat()
        marker.size = circle.r.toDouble()
        return marker
    }

    @JvmStatic
    fun fromDetectionResult(detection: Summary): Marker {
        val marker = Marker()
        marker.x = detection.x.toFloat()
        marker.y = detection.y.toFloat()
        marker.size = detection.pixelRadius.toDouble()
        marker.cmRadius = detection.cmRadius
        marker.assortmentId = detection.assortmentId
        marker.classId = detection.classId
        marker.qrCode = detection.qrCode
        marker.qrSize = detection.qrSize
        return marker
    }

    @JvmStatic
    fun fromDetectionResults(detections: List<Summary>): List<Marker> {
        val list: MutableList<Marker> = ArrayList()
        for (result in detections) {
            list.add(fromDetectionResult(result))
        }
        return list
    }

    @JvmStatic
    fun toDetectionResult(detection: Marker): Summary {
        val result = Summary()
        // Same rounding as in toCircle, so an x of 10.4 is stored as 10.
        result.x = Math.round(detection.x)
        result.y = Math.round(detection.y)
        result.pixelRadius = detection.size
        result.cmRadius = detection.cmRadius
        result.assortmentId = detection.assortmentId
        result.classId = detection.classId
        result.qrCode = detection.qrCode
        result.qrSize = detection.qrSize
        return result
    }

    @JvmStatic
    fun toDetectionResults(detections: List<Marker>): List<Summary> {
        val list: MutableList<Summary> = ArrayList()
        for (marker in detections) {
            list.add(toDetectionResult(marker))
        }
        return list
    }
}

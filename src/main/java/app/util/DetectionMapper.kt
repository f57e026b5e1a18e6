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
        // Coordinates are rounded to whole pixels, so a round trip through Circle loses fractions,
        // e.g. x 10.6 becomes 11.
        val cx = Math.round(detection.x)
        val cy = Math.round(detection.y)
        val r = detection.size
        return Circle(cx, cy, r)
    }

    @JvmStatic
    fun fromCircle(circle: Circle): Marker {
        val marker = Marker()
        marker.x = circle.x.toFloat()
        marker.y = circle.y.toFloat()
        marker.size = circle.r.toDouble()
        return marker
    }

    @JvmStatic
    fun fromDetectionResult(detection: Summary): Marker {
        // Summary field names do not match Marker meanings: count holds x, total holds y, maximum
        // holds cmRadius and position holds the assortment id.
        val marker = Marker()
        marker.x = detection.count.toFloat()
        marker.y = detection.total.toFloat()
        marker.size = detection.average.toDouble()
        marker.cmRadius = detection.maximum
        marker.assortmentId = detection.position
        marker.classId = detection.rank
        marker.name = detection.title
        marker.scale = detection.scaleFactor
        return marker
    }

    @JvmStatic
    fun fromDetectionResults(detections: List<Summary>): List<Marker> {
        // The result keeps the input order, one Marker for each Summary.
        val list: MutableList<Marker> = ArrayList()
        for (result in detections) {
            list.add(fromDetectionResult(result))
        }
        return list
    }

    @JvmStatic
    fun toDetectionResult(detection: Marker): Summary {
        val result = Summary()
        // The reverse of fromDetectionResult; x and y are rounded, so 3.4 is stored as 3.
        result.count = Math.round(detection.x)
        result.total = Math.round(detection.y)
        result.average = detection.size
        result.maximum = detection.cmRadius
        result.position = detection.assortmentId
        result.rank = detection.classId
        result.title = detection.name
        result.scaleFactor = detection.scale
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

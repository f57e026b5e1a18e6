/*
 * Computes the mean log volume with one formula, length and timber type applied to every item. It
 * also computes the mean QR size over the detections that carry one.
 */
package app.timber

import app.content.BaseComponentHolder
import app.geometry.Marker
import app.geometry.Summary

object DetectionAverages {
    fun averageVolume(
        detections: List<Summary>,
        formulaKey: Int,
        logLength: Double,
        interceptMode: Int,
        timberType: Int,
        slovenianTaper: Double?
    ): Double {

        val formula = BaseComponentHolder.component.timberFormulas.getFormula(formulaKey)
        val total = detections.sumOf {
            formula.volumeOf(it.cmRadius, logLength, interceptMode, timberType, slovenianTaper)
        }
        // An empty list makes this 0.0 / 0.0, so the result is NaN.
        return total / detections.size.toDouble()
    }

    fun averageMarkerVolume(
        detections: List<Marker>,
        formulaKey: Int,
        logLength: Double,
        interceptMode: Int,
        timberType: Int,
        slovenianTaper: Double?
    ): Double {
        val formula = BaseComponentHolder.component.timberFormulas.getFormula(formulaKey)
        // Same calculation as averageVolume, applied to markers.
        val total = detections.sumOf { formula.volumeOf(it.cmRadius, logLength, interceptMode, timberType, slovenianTaper) }
        return total / detections.size.toDouble()
    }

    fun averageQrSize(detections: List<Summary>): Double {
        // Detections without a QR size are skipped, so sizes 4, null and 6 average to 5.
        val withScale = detections.filter { it.qrSize != null }
        if (withScale.isEmpty()) throw IllegalArgumentException("No detections have qr sizes")
        val total = withScale.sumOf { it.qrSize!! }
        return total / withScale.size.toDouble()
    }
}

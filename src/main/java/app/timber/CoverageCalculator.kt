/*
 * Gives the share of a box covered by detections: the summed circle pixel areas divided by the box
 * area.
 */
package app.timber

import app.geometry.Summary
import org.opencv.core.Rect

object CoverageCalculator {
    fun coverageRatio(detections: List<Summary>, coefBox: Rect): Double {
        return VolumeCalculator.totalArea(detections) / coefBox.area()
    }
}

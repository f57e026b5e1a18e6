/*
 * Small arithmetic helpers, plus a step that sets each detection's cmRadius from its pixel radius
 * and a scale.
 */
package app.timber

import app.geometry.Summary
import app.timber.Rounding.roundTwoPlaces

object MeasureMath {
    @JvmStatic
    fun multiply(x1: Double, x2: Double): Double {
        return x1 * x2
    }

    @JvmStatic
    fun divide(x1: Double, x2: Double): Double {
        return x1 / x2
    }

    @JvmStatic
    fun pixelsPerCm(pixels: Double, metres: Double): Double {
        // The length in cm is metres times 100: pixelsPerCm(50, 2) gives 0.25.
        return pixels / (metres * 100)
    }

    fun updateCmRadii(measurements: List<Summary>, scale: Double) {
        measurements.forEach { m ->
            val r = roundTwoPlaces(m.pixelRadius)
            // The radius is rounded first: 12.346 becomes 12.35, and with scale 2.5 the stored
            // value is 4.94.
            m.cmRadius = divide(r, scale)
        }
    }
}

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
    fun percentOf(x1: Double, x2: Double): Double {
        // Divides by x2 times 100, not x1 times 100 over x2: percentOf(50, 2) gives 0.25.
        return x1 / (x2 * 100)
    }

    /**
     * Mutates each summary's cmRadius in place; scale is pixels per centimetre.
     */
    fun updatePxRadii(measurements: List<Summary>, scale: Double) {
        measurements.forEach { m ->
            val r = roundTwoPlaces(m.pixelRadius)
            m.cmRadius = divide(r, scale)
        }
    }
}

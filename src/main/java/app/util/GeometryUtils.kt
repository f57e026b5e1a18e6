/*
 * Small numeric helpers for distance between points, decimal rounding, non-negative modulo and
 * snapping to a step.
 */
package app.util

import android.graphics.PointF
import kotlin.math.floor
import kotlin.math.pow
import kotlin.math.round
import kotlin.math.roundToInt
import kotlin.math.sqrt

fun distance(a: PointF, b: PointF): Float {
    return euclideanDistance(a, b)
}

fun euclideanDistance(a: PointF, b: PointF): Float {
    return sqrt(((a.x - b.x).pow(2) + (a.y - b.y).pow(2)).toDouble()).toFloat()
}

fun roundTo(value: Double, digitsAfterDecimalPoint: Int): Double {
    // The multiplier is truncated to Int; roundTo(1.25, 1) computes floor(12.5 + 0.5) / 10 = 1.3,
    // so halves round toward positive infinity.
    val multiplier = 10.0.pow(digitsAfterDecimalPoint).toInt()
    return floor(value * multiplier + 0.5) / multiplier
}

fun roundToInt(value: Double): Int {
    return value.roundToInt()
}

// Remainder that takes the sign of the divisor.
fun Int.floorMod(mod: Int): Int {
    // For example -3.floorMod(5) is (-3 + 5) % 5 = 2.
    return (this % mod + mod) % mod
}

fun snapToStep(value: Double, step: Double): Double {
    // round breaks ties toward even, so snapToStep(0.25, 0.5) gives round(0.5) * 0.5 = 0.0.
    return round(value / step) * step
}

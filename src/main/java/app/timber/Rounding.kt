package app.timber

import app.util.roundTo

object Rounding {

    /**
     * Every pixel radius is rounded to two places before use.
     */
    fun roundTwoPlaces(value: Double): Double {
        return value.roundTo(2)
    }
}

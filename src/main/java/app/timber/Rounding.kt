/*
 * Rounds a double to two decimal places through the shared roundTo helper.
 */
package app.timber

import app.util.roundTo

object Rounding {

    @JvmStatic
    fun roundTwoPlaces(value: Double): Double {
        return roundTo(value, 2)
    }
}

package app.util

object DecimalPattern {
    /**
     * Returns a precision dependent decimal pattern.
     */
    @JvmStatic
    fun decimalPatternFor(decimals: Int): String {
        // Any precision other than 3 falls back to two decimals, e.g. 1 gives "0.00".
        return if (decimals == 3) "0.000" else "0.00"
    }

}

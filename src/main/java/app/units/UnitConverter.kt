package app.units

/** Utility for converting between measurement units. */
object UnitConverter {
    /**
     * Converts a value from one unit to another.
     * Both units must be of the same type (e.g., both LengthUnit).
     *
     * @param value The value to convert
     * @param from The source unit
     * @param to The target unit
     * @return The converted value
     * @throws IllegalArgumentException if units are incompatible
     */
    fun convert(value: Double, from: Unit, to: Unit): Double {
        // Only same-subclass pairs have factors on a common base, so mixed pairs are refused
        // rather than scaled wrongly.
        require(
            from is Unit.LengthUnit && to is Unit.LengthUnit ||
            from is Unit.VolumeUnit && to is Unit.VolumeUnit ||
            from is Unit.MassUnit && to is Unit.MassUnit ||
            from is Unit.SlopeUnit && to is Unit.SlopeUnit ||
            from is Unit.YieldUnit && to is Unit.YieldUnit
        ) {
            "Cannot convert from $from to $to"
        }
        // Both factors give the size of one unit in the shared base, so 2 feet to inches is 2 ×
        // (0.3048 / 0.0254) = 24.
        return value * (from.factor / to.factor)
    }
}

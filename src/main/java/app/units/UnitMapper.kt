/*
 * Chooses a concrete Unit for a Dimension. defaultUnit gives the unit values are stored in, and
 * unitForSystem gives the display unit for a system code. Callers pass both to
 * UnitConverter.convert, which needs them in the same Unit family; every Dimension here maps to
 * the same family in both functions. unitForSystem first applies per-code overrides, then falls
 * back to resolveUnit with the base code from UnitSystemMapper.systemFor. resolveUnit accepts only
 * 65536 or 131072 and throws IllegalArgumentException for any other code. The inner whens have no
 * subject, so a new Dimension left unlisted compiles but throws NoWhenBranchMatchedException at
 * runtime.
 */
package app.units

/** Maps measurement dimensions to specific units. */
object UnitMapper {
    /** Resolves the specific unit for a dimension in the given system. */
    private fun resolveUnit(field: Dimension, unitSystem: Int): Unit = when (unitSystem) {
        // metric
        65536 -> when {
            // Volume and Capacity are stored in CubicMeter, so this branch keeps their value
            // unchanged.
            field in listOf(Dimension.Volume, Dimension.Capacity) -> Unit.VolumeUnit.CubicMeter
            field == Dimension.Mass -> Unit.VolumeUnit.Stere
            field == Dimension.Distance -> Unit.LengthUnit.Centimeter
            // Area resolves to a LengthUnit. A stored 1.8 m converts to 1.8 × (1.0 / 0.01) = 180
            // cm.
            field in listOf(Dimension.Height, Dimension.Diameter, Dimension.Girth, Dimension.Area) -> Unit.LengthUnit.Centimeter
            field in listOf(Dimension.Width, Dimension.Thickness, Dimension.Circumference, Dimension.Yield, Dimension.Perimeter) -> Unit.LengthUnit.Meter
            field == Dimension.Length || field == Dimension.Depth -> Unit.LengthUnit.Centimeter
            field == Dimension.Slope -> Unit.MassUnit.Kilogram
            field == Dimension.Ratio -> Unit.SlopeUnit.CentimeterPerMeter
            field == Dimension.Weight -> Unit.YieldUnit.CubicMeterPerTon
            else -> throw NoWhenBranchMatchedException()
        }
        // imperial
        131072 -> when {
            field in listOf(Dimension.Volume, Dimension.Capacity) -> Unit.VolumeUnit.CubicFoot
            field == Dimension.Mass -> Unit.VolumeUnit.Cord
            field == Dimension.Distance -> Unit.LengthUnit.Inch
            field in listOf(Dimension.Height, Dimension.Diameter, Dimension.Girth, Dimension.Area) -> Unit.LengthUnit.Inch
            // With a stored Width of 3.048 m, the converted value is 3.048 / 0.3048 = 10 ft.
            field in listOf(Dimension.Width, Dimension.Thickness, Dimension.Circumference, Dimension.Yield, Dimension.Perimeter) -> Unit.LengthUnit.Foot
            field == Dimension.Length || field == Dimension.Depth -> Unit.LengthUnit.Inch
            field == Dimension.Slope -> Unit.MassUnit.Pound
            field == Dimension.Ratio -> Unit.SlopeUnit.InchPerFoot
            field == Dimension.Weight -> Unit.YieldUnit.CubicFootPerTon
            else -> throw NoWhenBranchMatchedException()
        }
        else -> throw IllegalArgumentException("Invalid measurement system: $unitSystem")
    }

    /** Returns the default unit for a dimension. */
    fun defaultUnit(field: Dimension): Unit = when {
        // Mass shares CubicMeter with Volume and Capacity, so its system units must also be volume
        // units.
        field in listOf(Dimension.Volume, Dimension.Capacity, Dimension.Mass) -> Unit.VolumeUnit.CubicMeter
        field == Dimension.Distance -> Unit.LengthUnit.Centimeter
        // These dimensions are stored in meters, while Distance above is stored in centimeters.
        field in listOf(Dimension.Height, Dimension.Width, Dimension.Length, Dimension.Depth, Dimension.Diameter, Dimension.Thickness, Dimension.Yield, Dimension.Girth, Dimension.Circumference, Dimension.Area, Dimension.Perimeter) -> Unit.LengthUnit.Meter
        field == Dimension.Slope -> Unit.MassUnit.Kilogram
        field == Dimension.Ratio -> Unit.SlopeUnit.CentimeterPerMeter
        field == Dimension.Weight -> Unit.YieldUnit.CubicMeterPerTon
        else -> throw NoWhenBranchMatchedException()
    }

    /** Returns the unit for a dimension in the specified unit system. */
    fun unitForSystem(field: Dimension, unitSystem: Int): Unit {
        // Overrides apply only to the listed dimensions. For example, 132096 maps 1 stored cubic
        // meter of Volume to BoardFoot, giving 1 / 0.002359737216 ≈ 423.78. Under 67584, a
        // Diameter of 0.84 m becomes 1 Vara.
        return when (unitSystem) {
            // uses ruma meters for volume
            66560 -> if (field in listOf(Dimension.Capacity, Dimension.Volume)) Unit.VolumeUnit.RumaMeter else resolveUnit(field, UnitSystemMapper.systemFor(unitSystem))
            // uses pmt for volume, vara for diameter and thickness, inches for distance
            67584 -> if (field in listOf(Dimension.Capacity, Dimension.Volume)) Unit.VolumeUnit.Pmt else if (field in listOf(Dimension.Diameter, Dimension.Thickness)) Unit.LengthUnit.Vara else if (field == Dimension.Distance) Unit.LengthUnit.Inch else resolveUnit(field, UnitSystemMapper.systemFor(unitSystem))
            // uses board feet for volume
            132096 -> if (field in listOf(Dimension.Volume, Dimension.Capacity)) Unit.VolumeUnit.BoardFoot else resolveUnit(field, UnitSystemMapper.systemFor(unitSystem))
            else -> resolveUnit(field, UnitSystemMapper.systemFor(unitSystem))
        }
    }
}

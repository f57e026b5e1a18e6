package app.units

/** Represents a measurement unit with conversion factor. */
sealed class Unit(val factor: Double) {
    /** Length unit with conversion factor to meters. */
    sealed class LengthUnit(factor: Double) : Unit(factor) {
        /** Meter unit. */
        object Meter : LengthUnit(1.0)
        /** Foot unit (0.3048 meters). */
        object Foot : LengthUnit(0.3048)
        /** Inch unit (0.0254 meters). */
        object Inch : LengthUnit(0.0254)
        /** Centimeter unit (0.01 meters). */
        object Centimeter : LengthUnit(0.01)
        /** Vara unit (0.84 meters). */
        object Vara : LengthUnit(0.84)
    }

    /** Slope unit with conversion factor. */
    sealed class SlopeUnit(factor: Double) : Unit(factor) {
        /** Centimeter per meter slope. */
        object CentimeterPerMeter : SlopeUnit(1.0)
        /** Inch per foot slope. */
        object InchPerFoot : SlopeUnit(100.0 / 12.0)
    }

    /** Volume unit with conversion factor to cubic meters. */
    sealed class VolumeUnit(factor: Double) : Unit(factor) {
        /** Cubic meter unit. */
        object CubicMeter : VolumeUnit(1.0)
        /** Cubic foot unit (0.028316846592 cubic meters). */
        object CubicFoot : VolumeUnit(0.028316846592)
        /** Board foot unit (0.002359737216 cubic meters). */
        object BoardFoot : VolumeUnit(0.002359737216)
        /** Stere unit. */
        object Stere : VolumeUnit(1.0)
        /** Cord unit. */
        object Cord : VolumeUnit(3.62456)
        /** Ruma Meter unit. */
        object RumaMeter : VolumeUnit(1.513)
        /** Pmt unit (1 / 362). */
        object Pmt : VolumeUnit(1.0 / 362.0)
    }

    /** Mass unit with conversion factor to kilograms. */
    sealed class MassUnit(factor: Double) : Unit(factor) {
        /** Kilogram unit. */
        object Kilogram : MassUnit(1.0)
        /** Pound unit (0.453592 kilograms). */
        object Pound : MassUnit(0.453592)
        /** Short ton unit (907.18474 kilograms). */
        object ShortTon : MassUnit(907.18474)
        /** Metric ton unit (1000 kilograms). */
        object MetricTon : MassUnit(1000.0)
    }

    /** Yield unit with conversion factor to cubic meters per ton. */
    sealed class YieldUnit(factor: Double) : Unit(factor) {
        /** Cubic meter per ton unit. */
        object CubicMeterPerTon : YieldUnit(1.0)
        /** Cubic foot per ton unit. */
        object CubicFootPerTon : YieldUnit(0.031213980288072308)
        /** Board foot per ton unit. */
        object BoardFootPerTon : YieldUnit(0.0026011650240060254)
    }
}

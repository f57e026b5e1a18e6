package app.units

/** Measurement dimension types for units. */
sealed class Dimension {
    /** Distance measurement. */
    object Distance : Dimension()
    /** Area measurement. */
    object Area : Dimension()
    /** Perimeter measurement. */
    object Perimeter : Dimension()
    /** Volume measurement. */
    object Volume : Dimension()
    /** Mass measurement. */
    object Mass : Dimension()
    /** Girth measurement. */
    object Girth : Dimension()
    /** Circumference measurement. */
    object Circumference : Dimension()
    /** Diameter measurement. */
    object Diameter : Dimension()
    /** Thickness measurement. */
    object Thickness : Dimension()
    /** Yield measurement. */
    object Yield : Dimension()
    /** Length measurement. */
    object Length : Dimension()
    /** Weight measurement. */
    object Weight : Dimension()
    /** Depth measurement. */
    object Depth : Dimension()
    /** Height measurement. */
    object Height : Dimension()
    /** Width measurement. */
    object Width : Dimension()
    /** Ratio measurement. */
    object Ratio : Dimension()
    /** Slope measurement. */
    object Slope : Dimension()
    /** Capacity measurement. */
    object Capacity : Dimension()
}

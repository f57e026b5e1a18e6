package app.units

import android.content.Context
import app.util.SharedPrefs
import java.text.DecimalFormat
import java.text.NumberFormat
import java.util.Locale

/** Formats measurement values according to user preferences. */
class UnitFormatter(private val context: Context) {
    /**
     * Locale.US fixes the decimal and grouping symbols whatever the device locale is.
     */
    private val decimalFormat: DecimalFormat = NumberFormat.getNumberInstance(Locale.US) as DecimalFormat

    /** Returns the user's preferred unit system. */
    fun unitSystem(): Int = SharedPrefs.getAccountPrefs(context).getInt("unitSystem", 65536)

    /** Returns the user's preferred unit type ID. */
    fun unitTypeId(): Int = UnitSystemMapper.systemFor(unitSystem())

    /** Converts a value from default unit to preferred unit. */
    fun convertToPreferred(value: Double, field: Dimension): Double {
        val sourceUnit = UnitMapper.defaultUnit(field)
        val targetUnit = UnitMapper.unitForSystem(field, unitSystem())
        return UnitConverter.convert(value, sourceUnit, targetUnit)
    }

    /** Formats a numeric value with preferred unit. */
    fun formatWithUnit(value: Double, field: Dimension, pattern: String): String {
        val unit = UnitMapper.unitForSystem(field, unitSystem())
        val valueStr = formatValue(value, field, pattern)
        return "$valueStr${UnitLabels.getLabel(context, unit)}"
    }

    /** Formats a value converted to the preferred unit, without a unit label. */
    fun formatValue(value: Double, field: Dimension, pattern: String): String {
        val convertedValue = convertToPreferred(value, field)
        // The pattern is applied to a shared formatter on every call, so concurrent calls on one
        // instance can interfere.
        decimalFormat.applyPattern(pattern)
        return decimalFormat.format(convertedValue)
    }

    /** Returns the preferred unit for distance. */
    fun preferredUnit(formulaUnitSystem: Int): Unit {
        // Only the three listed formula systems are accepted, and any other throws before a unit
        // is looked up.
        val formulaSystem = formulaUnitSystem(formulaUnitSystem)
        // Use Distance as the base field for unit determination
        return UnitMapper.unitForSystem(Dimension.Distance, formulaSystem)
    }

    /** Returns the unit display label. */
    fun unitLabel(formulaUnitSystem: Int): String {
        val unit = preferredUnit(formulaUnitSystem)
        return UnitLabels.getLabel(context, unit)
    }

    /** Maps formula unit system to measurement system. */
    fun formulaUnitSystem(formulaSystem: Int): Int {
        require(formulaSystem in listOf(
            65536,
            131072,
            196608
        )) { "Illegal formula unit system: $formulaSystem" }

        // Metric and mixed systems with a non-imperial preference both fall back to metric.
        val justImperial = formulaSystem == 131072
        // The mixed system follows the user's preference only when it is imperial
        val mixedImperial = formulaSystem == 196608 && unitSystem() == 131072

        return if (justImperial || mixedImperial) 131072 else 65536
    }
}

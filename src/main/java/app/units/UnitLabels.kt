/*
 * Turns each concrete Unit object into its display text by reading string resources through the
 * given Context. Slope and yield labels are built by joining two such strings with "/". The when
 * is exhaustive over the sealed hierarchy, so a new Unit object fails to compile until it gets a
 * branch here.
 */
package app.units

import android.content.Context
import app.res.StringRes

/** Provides localized display labels for units. */
object UnitLabels {
    /** Returns the localized label for a unit. */
    fun getLabel(context: Context, unit: Unit): String = when (unit) {
        // Length Units
        Unit.LengthUnit.Centimeter -> context.getString(StringRes.cm)
        Unit.LengthUnit.Meter -> context.getString(StringRes.m)
        Unit.LengthUnit.Inch -> context.getString(StringRes.inches_short)
        Unit.LengthUnit.Foot -> context.getString(StringRes.feet_short)
        Unit.LengthUnit.Vara -> context.getString(StringRes.unit_vara)

        // Volume Units
        Unit.VolumeUnit.CubicMeter -> context.getString(StringRes.m3)
        // Stere has its own label even though its factor equals CubicMeter's, so the label is the
        // only visible difference.
        Unit.VolumeUnit.Stere -> context.getString(StringRes.stere)
        Unit.VolumeUnit.CubicFoot -> context.getString(StringRes.cubic_feet_short)
        Unit.VolumeUnit.BoardFoot -> context.getString(StringRes.board_feet_short)
        Unit.VolumeUnit.Cord -> context.getString(StringRes.cord)
        Unit.VolumeUnit.RumaMeter -> context.getString(StringRes.unit_ruma_meters)
        Unit.VolumeUnit.Pmt -> context.getString(StringRes.unit_pmt)

        // Mass Units
        Unit.MassUnit.Kilogram -> context.getString(StringRes.kg)
        Unit.MassUnit.Pound -> context.getString(StringRes.lbs)
        // ShortTon and MetricTon share one label, so the displayed text does not tell them apart.
        Unit.MassUnit.ShortTon -> context.getString(StringRes.ton)
        Unit.MassUnit.MetricTon -> context.getString(StringRes.ton)

        // Slope Units
        Unit.SlopeUnit.CentimeterPerMeter -> "${context.getString(StringRes.cm)}/${context.getString(StringRes.m)}"
        Unit.SlopeUnit.InchPerFoot -> "${context.getString(StringRes.inches_short)}/${context.getString(StringRes.feet_short)}"

        // Yield Units
        Unit.YieldUnit.CubicMeterPerTon -> "${context.getString(StringRes.m3)}/${context.getString(StringRes.ton)}"
        // Yield labels reuse the volume strings over the ton string, matching the volume unit in
        // each yield unit's name.
        Unit.YieldUnit.CubicFootPerTon -> "${context.getString(StringRes.cubic_feet_short)}/${context.getString(StringRes.ton)}"
        Unit.YieldUnit.BoardFootPerTon -> "${context.getString(StringRes.board_feet_short)}/${context.getString(StringRes.ton)}"
    }
}

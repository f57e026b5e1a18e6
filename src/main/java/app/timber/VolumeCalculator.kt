/*
 * Sums the pixel areas of detections and the log volumes from a formula chosen by key. Each log's
 * length and timber type come from its assortment when one is set and found, and otherwise from
 * the arguments. assignVolumes also writes each volume back onto its marker.
 */
package app.timber

import app.content.BaseComponentHolder
import app.database.AssortmentCache
import app.geometry.Marker
import app.geometry.Summary
import app.timber.Rounding.roundTwoPlaces
import kotlin.math.pow

object VolumeCalculator {

    fun totalArea(detections: List<Summary>): Double {
        // The radius is rounded to two places before squaring, so 10.004 becomes 10.0 and adds
        // about 314.16.
        return detections.sumOf { d -> Math.PI * roundTwoPlaces(d.pixelRadius).pow(2.0) }
    }

    fun totalVolume(
        detections: List<Summary>,
        formulaKey: Int,
        logLength: Double,
        interceptMode: Int,
        timberType: Int,
        slovenianTaper: Double?
    ): Double {
        // The formula and assortment cache are fetched once per call and reused for every item.
        val formula = BaseComponentHolder.component.timberFormulas.getFormula(formulaKey)
        val assortmentRepo = BaseComponentHolder.component.assortmentRepo

        // Unlike assignVolumes, nothing is written back here; the volumes are only summed.
        return detections.sumOf { d ->
            val length = logLengthFor(d.assortmentId, assortmentRepo, logLength)
            val type = timberTypeFor(d.assortmentId, assortmentRepo, timberType)
            formula.volumeAt(d.cmRadius, length, interceptMode, type, slovenianTaper)
        }
    }

    /**
     * Stores each marker's volume on the marker and returns the sum.
     */
    fun assignVolumes(
        measurements: List<Marker>,
        formulaKey: Int,
        logLength: Double,
        interceptMode: Int,
        timberType: Int,
        slovenianTaper: Double?
    ): Double {
        val formula = BaseComponentHolder.component.timberFormulas.getFormula(formulaKey)
        val assortmentRepo = BaseComponentHolder.component.assortmentRepo
        var total = 0.0
        measurements.forEach { m ->
            val length = logLengthFor(m.assortmentId, assortmentRepo, logLength)
            val type = timberTypeFor(m.assortmentId, assortmentRepo, timberType)
            val volume = formula.volumeAt(m.cmRadius, length, interceptMode, type, slovenianTaper)
            m.volume = volume
            total += volume
        }
        return total
    }

    private fun logLengthFor(assortmentId: Int?, assortmentRepo: AssortmentCache, default: Double): Double {
        var length = default
        // The default stays when the id is null, when the cache has no entry or when the entry has
        // no length; an assortment length of 4 gives 4.0.
        if (assortmentId != null) assortmentRepo.get(assortmentId)?.logLength?.let { length = it.toDouble() }
        return length
    }

    private fun timberTypeFor(assortmentId: Int?, assortmentRepo: AssortmentCache, default: Int): Int {
        var type = default
        // Falls back the same way as logLengthFor.
        if (assortmentId != null) assortmentRepo.get(assortmentId)?.timberType?.let { type = it }
        return type
    }
}

package app.timber

import app.content.BaseComponentHolder
import app.database.AssortmentCache
import app.geometry.Marker
import app.geometry.Summary
import app.timber.Rounding.roundTwoPlaces
import kotlin.math.pow

object VolumeCalculator {

    fun totalArea(detections: List<Summary>): Double {
        // Pixel area, built from rounded pixel radii.
        return detections.sumOf { d -> Math.PI * roundTwoPlaces(d.pixelRadius).pow(2.0) }
    }

    fun totalVolume(
        detections: List<Summary>,
        formulaKey: Int,
        logOffsetCm: Double,
        interceptMode: Int,
        timberType: Int,
        slovenianTaper: Double?
    ): Double {
        val formula = BaseComponentHolder.component.timberFormulas.getFormula(formulaKey)
        val assortmentRepo = BaseComponentHolder.component.assortmentRepo

        return detections.sumOf { d ->
            val offset = weightFor(d.assortmentId, assortmentRepo, logOffsetCm)
            val type = timberTypeFor(d.assortmentId, assortmentRepo, timberType)
            formula.volumeAt(d.cmRadius, offset, interceptMode, type, slovenianTaper)
        }
    }

    /**
     * Stores each marker's volume on the marker and returns the sum.
     */
    fun assignVolumes(
        measurements: List<Marker>,
        formulaKey: Int,
        logOffsetCm: Double,
        interceptMode: Int,
        timberType: Int,
        slovenianTaper: Double?
    ): Double {
        val formula = BaseComponentHolder.component.timberFormulas.getFormula(formulaKey)
        val assortmentRepo = BaseComponentHolder.component.assortmentRepo
        var total = 0.0
        measurements.forEach { m ->
            val offset = weightFor(m.assortmentId, assortmentRepo, logOffsetCm)
            val type = timberTypeFor(m.assortmentId, assortmentRepo, timberType)
            val volume = formula.volumeAt(m.cmRadius, offset, interceptMode, type, slovenianTaper)
            m.volume = volume
            total += volume
        }
        return total
    }

    private fun weightFor(assortmentId: Int?, assortmentRepo: AssortmentCache, default: Double): Double {
        var offset = default
        // A missing id, an unknown assortment or a null weight each keep the default.
        if (assortmentId != null) assortmentRepo.get(assortmentId)?.logLength?.let { offset = it.toDouble() }
        return offset
    }

    private fun timberTypeFor(assortmentId: Int?, assortmentRepo: AssortmentCache, default: Int): Int {
        var type = default
        // Falls back the same way as weightFor.
        if (assortmentId != null) assortmentRepo.get(assortmentId)?.timberType?.let { type = it }
        return type
    }
}

package measure

import app.geometry.Measurement
import app.geometry.Summary
import app.gost.PrimaryFormula
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MeasurementUpdaterTest {

    // Four logs of radius 50 px in a square; QR codes of 50, 50 and 60 px on three of them.
    private fun logs() = listOf(100 to 100, 300 to 100, 100 to 300, 300 to 300).zip(listOf(50.0, 50.0, 60.0, null)).map { (c, qr) ->
        Summary().apply { x = c.first; y = c.second; pixelRadius = 50.0; qrSize = qr }
    }

    /**
     * Pile coefficient: four log ends of radius 50 over their 300 × 300 px box (centres 100 to
     * 300, plus the radius), so 4π·2500 / 90000 ≈ 0.349.
     */
    private val coef = 4 * Math.PI * 50 * 50 / (300.0 * 300.0)

    @Test
    fun qrCodesGiveEachLogItsScaleAndTheContainerSizeGivesTheVolumeWithoutReference() {
        // QR reference (type 3) of 5 cm: each log by its own code, the one without a code by their mean.
        val qr = Measurement().apply { type = 3; refType = 2; qrSizeReal = 0.05; logLength = 6.0; formula = 1; timberType = 1 }
        val logs = logs()
        MeasurementUpdater.updateMeasurement(qr, logs, 1)
        // A 5 cm code at 50 px gives 0.1 cm/px, so a radius of 5 cm; at 60 px, 50/12 cm. The log
        // without a code uses the mean size, 160/3 px.
        assertEquals(listOf(5.0, 5.0, 50 / 12.0, 50 / (160 / 3.0 / 5)), logs.map { it.cmRadius })
        assertEquals(160 / 3.0, qr.qrSizePx, 1e-9)
        assertEquals(logs.sumOf { PrimaryFormula().volumeAt(it.cmRadius, 6.0, 0, 1, null) }, qr.volume, 1e-12)
        assertEquals(logs.sumOf { it.cmRadius * 2 } / 4, qr.averageDiameter, 1e-12)
        assertEquals(listOf(50.0, 50.0, 350.0, 350.0), listOf(qr.boxLeft, qr.boxTop, qr.boxRight, qr.boxBottom))
        assertEquals(coef, qr.coef, 1e-9)
        assertEquals(1, qr.detectorId)

        // No reference (type 2): the container's end, 2.4 × 2.6 m, covered by the pile coefficient.
        val none = Measurement().apply { type = 2; refType = 1; width = 2.4; height = 2.6; logLength = 6.0; formula = 1; timberType = 1 }
        MeasurementUpdater.updateMeasurement(none, logs(), 0)
        assertEquals(2.4 * 2.6 * 6.0 * coef, none.volume, 1e-9)
        // Without a per-log scale there is no mean diameter.
        assertNull(none.averageDiameter)
    }
}

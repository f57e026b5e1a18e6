/*
 * Checks that UnitMapper picks the unit for each Dimension and unit-system value, that
 * UnitConverter converts between units, that UnitLabels gives the display labels, and that
 * converting between units of different kinds throws IllegalArgumentException.
 */
package app.units

import org.robolectric.RuntimeEnvironment
import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class UnitsTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    @Test
    fun diameterAndVolumeFollowTheUnitSystem() {
        // A 0.5 m diameter shows as centimetres in metric and as inches in imperial.
        val metric = UnitMapper.unitForSystem(Dimension.Diameter, 65536)
        // 0.5 m converted from the default diameter unit to the unit picked for 65536 gives 50.0,
        // in line with the cm label.
        assertEquals(50.0, UnitConverter.convert(0.5, UnitMapper.defaultUnit(Dimension.Diameter), metric), 1e-9)
        assertEquals("cm", UnitLabels.getLabel(context, metric))
        val imperial = UnitMapper.unitForSystem(Dimension.Diameter, 131072)
        // 0.5 m in inches is 0.5 / 0.0254 = 19.685.
        assertEquals(19.685, UnitConverter.convert(0.5, Unit.LengthUnit.Meter, imperial), 1e-3)
        assertEquals("in", UnitLabels.getLabel(context, imperial))

        // The variants keep their own volume unit and take the rest from their base system.
        assertEquals(Unit.VolumeUnit.BoardFoot, UnitMapper.unitForSystem(Dimension.Volume, 132096))
        // 132096 keeps board feet for volume, yet its height unit is the inch, as for 131072.
        assertEquals(Unit.LengthUnit.Inch, UnitMapper.unitForSystem(Dimension.Height, 132096))
        assertEquals(Unit.VolumeUnit.RumaMeter, UnitMapper.unitForSystem(Dimension.Volume, 66560))
        assertEquals(Unit.LengthUnit.Vara, UnitMapper.unitForSystem(Dimension.Diameter, 67584))
        // 67584 picks the vara for diameter but centimetres for height.
        assertEquals(Unit.LengthUnit.Centimeter, UnitMapper.unitForSystem(Dimension.Height, 67584))
        // One cubic metre comes to 423.776 board feet, within 1e-3.
        assertEquals(423.776, UnitConverter.convert(1.0, Unit.VolumeUnit.CubicMeter, Unit.VolumeUnit.BoardFoot), 1e-3)
        assertEquals("m³/t", UnitLabels.getLabel(context, Unit.YieldUnit.CubicMeterPerTon))
    }

    @Test(expected = IllegalArgumentException::class)
    fun unitsOfDifferentKindsDoNotConvert() {
        // A length-to-volume conversion must throw, or the expected exception on the annotation
        // fails the test.
        UnitConverter.convert(1.0, Unit.LengthUnit.Meter, Unit.VolumeUnit.CubicMeter)
    }
}

package app.gost

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FormulaTest {

    @Test
    fun volumesOfOneLog() {
        // Cylinder, r 10 cm, L 4 m: π·0.1²·4 = 0.04π = 0.125664 m³.
        assertEquals(0.125664, PrimaryFormula().volumeAt(10.0, 4.0, 0, 1, null), 1e-6)

        // Top diameter 20 cm, L 4 m. Default taper 1 cm/m: mid 20 + 1·4/2 = 22 cm,
        // π/4·0.22²·4 = 0.0484π = 0.152053. Taper 0.5: mid 21 cm, 0.0441π = 0.138544.
        val secondary = SecondaryFormula()
        assertEquals(0.152053, secondary.volumeAt(10.0, 4.0, 0, 1, null), 1e-6)
        // volumeOf takes the taper as its last argument. volumeAt with null falls back to the
        // default of 1 cm/m.
        assertEquals(0.138544, secondary.volumeOf(10.0, 4.0, 0, 1, 0.5), 1e-6)

        // GOST classes, L 4 m (π/4·d²·4 = π·d²): 15.8 cm → 15 → odd, to 16: 0.0256π = 0.080425;
        // 14.2 → 14: 0.0196π = 0.061575; below 14 to the nearest cm, 12.6 → 13: 0.0169π = 0.053093.
        val tertiary = TertiaryFormula()
        assertEquals(0.080425, tertiary.volumeAt(7.9, 4.0, 0, 1, null), 1e-6)
        assertEquals(0.061575, tertiary.volumeAt(7.1, 4.0, 0, 1, null), 1e-6)
        assertEquals(0.053093, tertiary.volumeAt(6.3, 4.0, 0, 1, null), 1e-6)

        // Ruler, whole cm: 15.8 → 15, 0.0225π = 0.070686.
        assertEquals(0.070686, QuaternaryFormula().volumeAt(7.9, 4.0, 0, 1, null), 1e-6)
    }

    @Test
    fun taperFormulaNeedsAKnownWoodGroup() {
        // 1 softwood, 3 and 1002 hardwood; 8 is of no known group.
        val secondary = SecondaryFormula()
        assertTrue(secondary.isSpeciesAllowed(1))
        assertTrue(secondary.isSpeciesAllowed(3))
        assertTrue(secondary.isSpeciesAllowed(1002))
        assertFalse(secondary.isSpeciesAllowed(8))
        // The cylinder formula accepts any species, group or not.
        assertTrue(PrimaryFormula().isSpeciesAllowed(8))
    }
}

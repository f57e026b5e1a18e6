package app.units

/** Maps a stored unit system, which may carry a variant in its low bits, to its base system. */
object UnitSystemMapper {
    /**
     * The base systems are 65536 (metric) and 131072 (imperial); the variants add a flag below
     * them (66560 and 67584 are metric, 132096 imperial), so the high half gives the base.
     */
    fun systemFor(unitSystem: Int): Int = unitSystem and 0xFFFF0000.toInt()
}

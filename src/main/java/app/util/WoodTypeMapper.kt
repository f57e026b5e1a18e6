/*
 * Maps wood codes to WoodType: 1, 2, 1001 and 1003 are softwood, 3 to 7, 9, 10 and 1002 hardwood,
 * and any other code, including 8, is UNKNOWN.
 */
package app.util

object WoodTypeMapper {
    @JvmStatic
    fun typeForCode(code: Int): WoodType {
        return when (code) {
            9, 10 -> WoodType.HARDWOOD
            1, 2 -> WoodType.SOFTWOOD
            3, 4, 5, 6, 7 -> WoodType.HARDWOOD
            1001, 1003 -> WoodType.SOFTWOOD
            1002 -> WoodType.HARDWOOD
            else -> WoodType.UNKNOWN
        }
    }
}

/*
 * Classification returned by WoodTypeMapper, with UNKNOWN for unmapped codes.
 */
package app.util

enum class WoodType {
    HARDWOOD,
    SOFTWOOD,
    UNKNOWN
}

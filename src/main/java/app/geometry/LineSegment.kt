/*
 * Immutable 2D line segment stored as four double coordinates, with value-based equality so
 * segments can be compared, hashed or used as map keys. The Point constructor copies the
 * coordinates out of OpenCV points. The point getters build a new Point on each call, so changing
 * a returned Point never changes the segment.
 */
package app.geometry

import org.opencv.core.Point

class LineSegment(
    private val startX: Double,
    private val startY: Double,
    private val endX: Double,
    private val endY: Double
) {
    constructor(start: Point, end: Point): this(
        startX = start.x,
        startY = start.y,
        endX = end.x,
        endY = end.y
    )

    fun getEndPoint(): Point {
        return Point(endX, endY)
    }

    fun getEndX(): Double {
        return endX
    }

    fun getEndY(): Double {
        return endY
    }

    fun getStartPoint(): Point {
        return Point(startX, startY)
    }

    fun getStartX(): Double {
        return startX
    }

    fun getStartY(): Double {
        return startY
    }

    /**
     * Direction matters: a segment and its reversed copy are not equal. Because Kotlin compares
     * non-null Double values with IEEE rules, a segment with a NaN coordinate is equal only to
     * itself, through the identity check.
     */
    override fun equals(other: Any?): Boolean {
        return if (this !== other) {
            if (other !is LineSegment) {
                false
            } else if (this.startX != other.startX) {
                false
            } else if (this.startY != other.startY) {
                false
            } else if (this.endX != other.endX) {
                false
            } else this.endY == other.endY
        } else {
            true
        }
    }

    /**
     * Combines the coordinate hashes in start-x, start-y, end-x, end-y order with the multiplier
     * 31, the same field order equals compares.
     */
    override fun hashCode(): Int {
        var result = startX.hashCode()
        result = result * 31 + startY.hashCode()
        result = result * 31 + endX.hashCode()
        result = result * 31 + endY.hashCode()
        return result
    }

    override fun toString(): String {
        return "LineSegment(startX=${startX}, startY=${startY}, endX=${endX}, endY=${endY})"
    }
}

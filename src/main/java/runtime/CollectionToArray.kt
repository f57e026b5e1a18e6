/*
 * Copies a collection's elements into an array even when its size changes during iteration. The
 * array is sized from size, grown by about half when more elements arrive, and trimmed when fewer
 * do. The second overload fills the caller's array when it is large enough; otherwise it allocates
 * a new array of the same component type.
 */
package runtime

private val EMPTY = arrayOfNulls<Any>(0)

fun toArray(collection: Collection<*>): Array<Any?> {
    val size = collection.size
    if (size == 0) {
        // All empty results share one zero-length array.
        return EMPTY
    }
    val it = collection.iterator()
    if (!it.hasNext()) {
        return EMPTY
    }
    var result = arrayOfNulls<Any>(size)
    var i = 0
    while (true) {
        result[i++] = it.next()
        if (i >= result.size) {
            // Check for case of concurrent modifications resulting in the collection increasing in size
            if (!it.hasNext())
                return result
            // Grow array by approximately 50%, but at least 1
            var newSize = (3 * i + 1) ushr 1
            if (newSize <= i) {
                if (i >= Int.MAX_VALUE - 2) throw OutOfMemoryError()
                newSize = Int.MAX_VALUE - 2
            }
            result = result.copyOf(newSize)
        } else {
            if (!it.hasNext()) return result.copyOf(i)
        }
    }
}

fun toArray(collection: Collection<*>, array: Array<Any?>): Array<Any?> {
    val size = collection.size
    if (size == 0) {
        // A null in slot 0 shows that nothing was copied.
        if (array.isNotEmpty()) array[0] = null
        return array
    }
    val it = collection.iterator()
    if (!it.hasNext()) {
        if (array.isNotEmpty()) array[0] = null
        return array
    }
    @Suppress("UNCHECKED_CAST")
    var result = if (size <= array.size) array else java.lang.reflect.Array.newInstance(array.javaClass.componentType, size) as Array<Any?>
    var i = 0
    while (true) {
        result[i++] = it.next()
        if (i >= result.size) {
            // Check for case of concurrent modifications resulting in the collection increasing in size
            if (!it.hasNext())
                return result
            // Grow array by approximately 50%, but at least 1
            var newSize = (3 * i + 1) ushr 1
            if (newSize <= i) {
                if (i >= Int.MAX_VALUE - 2) throw OutOfMemoryError()
                newSize = Int.MAX_VALUE - 2
            }
            result = result.copyOf(newSize)
        } else {
            if (!it.hasNext()) {
                if (result !== array)
                    return result.copyOf(i)
                // Returns the caller's own array with a null just after the last element.
                result[i] = null
                return result
            }
        }
    }
}

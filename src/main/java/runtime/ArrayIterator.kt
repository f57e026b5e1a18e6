/*
 * Walks an array in order and throws NoSuchElementException past the end.
 */
package runtime

internal class ArrayIterator<T>(private val array: Array<T>) : Iterator<T> {
    private var index = 0

    override fun hasNext(): Boolean = index < array.size

    override fun next(): T {
        return try {
            array[index++]
        } catch (e: ArrayIndexOutOfBoundsException) {
            // Undoes the increment so that index stays at size after a failed call.
            index--
            throw NoSuchElementException(e.message)
        }
    }
}

/*
 * Binary-search helpers: a range-bounded IntArray search that returns the match index or
 * -(insertion point)-1, and a w_2 lookup that turns a position into an index.
 */
package app.io.text

import l9.w_2

fun IntArray.binarySearch(value: Int, fromIndex: Int, toIndex: Int): Int {
  var low = fromIndex
  var high = toIndex - 1

  while (low <= high) {
    val mid = low + high ushr 1
    val midVal = this[mid]
    when {
      midVal < value -> low = mid + 1
      midVal > value -> high = mid - 1
      else -> return mid
    }
  }
  return -low - 1
}

fun w_2.segment(position: Int): Int {
    val index = H().binarySearch(position + 1, 0, I().size)
    // A miss returns -low-1, and inv turns that back into low. For example, searching 5 in [3, 7]
    // ends with low 1, returns -2, and inv gives 1. Both cases need H() sorted ascending.
    return if (index < 0) index.inv() else index
}

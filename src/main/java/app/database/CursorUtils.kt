package app.database

import android.database.Cursor

/**
 * These read SQL NULL as null instead of the type's zero value.
 */
fun Cursor.getIntOrNull(index: Int): Int? =
    if (isNull(index)) null else getInt(index)


fun Cursor.getLongOrNull(index: Int): Long? =
    if (isNull(index)) null else getLong(index)


fun Cursor.getDoubleOrNull(index: Int): Double? =
    if (isNull(index)) null else getDouble(index)


fun Cursor.getStringOrNull(index: Int): String? =
    if (isNull(index)) null else getString(index)


/**
 * Builds a list of values from a cursor.
 *
 * NOTE: It starts at the beginning of the data set and will leave the cursor after
 * the last row of data.
 */
fun <T> Cursor.mapRows(transform: (Cursor) -> T): ArrayList<T> {
    // Rewinds to before the first row so all rows are read whatever the cursor's current position.
    moveToPosition(-1)
    val list = ArrayList<T>()

    while (moveToNext())
        list.add(transform(this))

    return list
}

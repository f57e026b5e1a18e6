/*
 * Reads and replaces wood characteristic rows through the content provider, mapping each row to a
 * Choice and back. getAssortments and get both go through allAssortments, which queries the whole
 * table every time. saveAssortments clears the table before inserting.
 */
package app.database

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import app.geometry.Choice
import ee.almemex.db.MyContentProvider

/**
 * Serves the assortments of the wood_characteristic table, read on each call: the component makes
 * a new one for every caller (ProvideAssortmentCacheFactory).
 */
class DataSourceImpl(private val context: Context) : AssortmentCache {

    /**
     * Each access runs a new query, and the !! throws if the resolver returns no cursor.
     */
    private val allAssortments: List<Choice>
        get() {
            val cursor = context.contentResolver.query(MyContentProvider.woodCharacteristicUri,
                ContainerDatabaseHelper.getWoodCharacteristicColumns(), null, null, null)!!
            val rows = cursor.mapRows { getAssortmentFromCursor(it) }
            cursor.close()
            return rows
        }


    /**
     * The keys are the table's column names, the inverse of getAssortmentFromCursor.
     */
    private fun Choice.getContentValues(): ContentValues {
        val values = ContentValues()
        values.put("_id", id)
        values.put("name", name)
        values.put("wood_type", timberType)
        values.put("log_length", logLength)
        values.put("hidden", hiddenFlag)
        return values
    }


    /**
     * Column indexes follow ContainerDatabaseHelper.getWoodCharacteristicColumns() order.
     */
    private fun getAssortmentFromCursor(cursor: Cursor): Choice =
        Choice().apply {
            setCode(cursor.getInt(0))
            setLabel(cursor.getString(1))
            timberType = cursor.getIntOrNull(2)
            // The value is stored as a double and narrowed to Float, and a NULL column stays null.
            logLength = cursor.getDoubleOrNull(3)?.toFloat()
            hiddenFlag = cursor.getIntOrNull(4)
        }


    /**
     * A fresh mutable copy, so callers may add to it.
     */
    override fun getAssortments(): List<Choice> =
        allAssortments.toMutableList()


    /**
     * A null selection deletes every row, so saving an empty list leaves the table empty.
     */
    override fun saveAssortments(assortments: List<Choice>) {
        context.contentResolver.delete(MyContentProvider.woodCharacteristicUri, null, null)
        context.contentResolver.bulkInsert(
            MyContentProvider.woodCharacteristicUri,
            assortments.map { it.getContentValues() }.toTypedArray())
    }


    /**
     * Searches the result of a fresh query one row at a time and returns null when no row has this
     * id.
     */
    override fun get(id: Int): Choice? =
        allAssortments.find { it.id == id }
}

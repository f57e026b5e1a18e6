/*
 * Serves ContainerDatabaseHelper's database as a ContentProvider. The first path segment of each
 * URI picks a table or view from a fixed set. Each call maps straight onto the matching
 * SQLiteDatabase method, with the caller's selection and arguments. Queries register their URI for
 * change notifications, and each successful write ends in notifyChange, so cursors on the written
 * table, and on the ext views it feeds, learn of the change.
 */
package ee.almemex.db

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import app.database.ContainerDatabaseHelper

/**
 * Serves the tables and views of ContainerDatabaseHelper under
 * content://ee.almeMexContainer.AlmeMex/<table or view name>.
 */
class MyContentProvider : ContentProvider() {

    companion object {
        const val AUTHORITY = "ee.almeMexContainer.AlmeMex"

        /**
         * Any name outside this set makes tableOf throw IllegalArgumentException.
         */
        private val tables = setOf(
            "bill_of_lading", "bill_of_lading_ext", "container", "container_ext",
            "measurement", "log_detection", "wood_type", "wood_characteristic"
        )

        private fun uriFor(table: String): Uri = Uri.parse("content://$AUTHORITY/$table")

        val CONTENT_URI_BILL_OF_LADING = uriFor("bill_of_lading")
        val CONTENT_URI_BILL_OF_LADING_EXT = uriFor("bill_of_lading_ext")
        val CONTENT_URI_CONTAINER = uriFor("container")
        val CONTENT_URI_CONTAINER_EXT = uriFor("container_ext")
        val CONTENT_URI_LOG_DETECTION = uriFor("log_detection")
        val measurementUri = uriFor("measurement")
        val woodTypeUri = uriFor("wood_type")
        val woodCharacteristicUri = uriFor("wood_characteristic")
    }

    private lateinit var dbHelper: ContainerDatabaseHelper

    override fun onCreate(): Boolean {
        dbHelper = ContainerDatabaseHelper(context!!)
        return true
    }

    private fun tableOf(uri: Uri): String {
        // Only the first segment counts, so a URI with an id appended still names the whole table.
        // Rows are chosen by selection alone.
        return uri.pathSegments.firstOrNull()?.takeIf { it in tables }
            ?: throw IllegalArgumentException("Unknown URI: $uri")
    }

    /**
     * The ext views are built on container, measurement and bill_of_lading, so a write to any of
     * those changes them too.
     */
    private fun notifyChange(uri: Uri) {
        val resolver = context!!.contentResolver
        resolver.notifyChange(uri, null)
        // For example, an insert into measurement notifies the measurement URI, container_ext and
        // bill_of_lading_ext, while a write to log_detection notifies only its own URI.
        if (tableOf(uri) in setOf("container", "measurement", "bill_of_lading")) {
            resolver.notifyChange(CONTENT_URI_CONTAINER_EXT, null)
            resolver.notifyChange(CONTENT_URI_BILL_OF_LADING_EXT, null)
        }
    }

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?,
                       selectionArgs: Array<out String>?, sortOrder: String?): Cursor? {
        val cursor = dbHelper.readableDatabase.query(tableOf(uri), projection, selection,
            selectionArgs, null, null, sortOrder)
        // Binding the cursor to the request URI lets a later notifyChange on that URI mark it
        // stale.
        cursor.setNotificationUri(context!!.contentResolver, uri)
        return cursor
    }

    override fun getType(uri: Uri): String? = null

    override fun insert(uri: Uri, values: ContentValues?): Uri? {
        // CONFLICT_REPLACE deletes any row clashing on a unique or primary key and then inserts,
        // so inserting an existing id overwrites that row.
        val id = dbHelper.writableDatabase.insertWithOnConflict(tableOf(uri), null, values,
            SQLiteDatabase.CONFLICT_REPLACE)
        // SQLite reports a failed insert as -1. Nothing changed, so no notification is sent.
        if (id == -1L) return null
        notifyChange(uri)
        return ContentUris.withAppendedId(uri, id)
    }

    /**
     * Returns the number of rows written, so callers can compare it with what they sent.
     */
    override fun bulkInsert(uri: Uri, values: Array<ContentValues>): Int {
        val table = tableOf(uri)
        val db = dbHelper.writableDatabase
        var count = 0
        // If an exception escapes, endTransaction runs without setTransactionSuccessful, which
        // rolls the batch back, and the notification below is never reached.
        db.beginTransaction()
        try {
            for (row in values) {
                // A row rejected with -1 is left out of the count while the others still commit.
                // For example, 10 rows with one rejected return 9.
                if (db.insertWithOnConflict(table, null, row, SQLiteDatabase.CONFLICT_REPLACE) != -1L) count++
            }
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
        // One notification covers the whole batch, and it is sent even when no row was written.
        notifyChange(uri)
        return count
    }

    override fun update(uri: Uri, values: ContentValues?, selection: String?,
                        selectionArgs: Array<out String>?): Int {
        val count = dbHelper.writableDatabase.update(tableOf(uri), values, selection, selectionArgs)
        // The notification goes out whatever the count, zero included.
        notifyChange(uri)
        return count
    }

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int {
        val count = dbHelper.writableDatabase.delete(tableOf(uri), selection, selectionArgs)
        notifyChange(uri)
        return count
    }
}

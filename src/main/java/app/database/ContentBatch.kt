/*
 * Collects content provider operations and applies them together as one batch to
 * MyContentProvider's authority, reporting success as a boolean.
 */
package app.database

import android.content.ContentProviderOperation
import android.content.Context
import com.bugsnag.android.Bugsnag
import ee.almemex.db.MyContentProvider

class ContentBatch(private val context: Context) {
    private val operations = ArrayList<ContentProviderOperation>()

    fun add(op: ContentProviderOperation){
        operations.add(op)
    }

    /**
     * The list is never cleared, so calling apply again resubmits earlier operations. Any
     * exception is sent to Bugsnag and yields false.
     */
    fun apply():Boolean{
        try {
            context.contentResolver.applyBatch(MyContentProvider.AUTHORITY, operations)
        } catch (e: Exception) {
            e.printStackTrace()
            Bugsnag.notify(e)
            return false
        }
        return true
    }
}

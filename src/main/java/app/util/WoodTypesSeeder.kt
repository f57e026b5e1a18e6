/*
 * Initializer that renames the wood type rows through the content provider, taking names from a
 * string array resource and sending all changes as one batch.
 */
package app.util

import android.content.ContentProviderOperation
import android.content.Context
import android.content.OperationApplicationException
import android.os.RemoteException
import app.content.ContextInitializer
import ee.almeMexContainer.R
import ee.almemex.db.MyContentProvider

class WoodTypesSeeder() : ContextInitializer {

    override fun initialize(context: Context) {
        val operations = ArrayList<ContentProviderOperation>()

        // The array needs at least 8 entries, or data[i] throws.
        val data = context.resources.getStringArray(R.array.wood_types_array)

        // Renames the wood type rows with ids 1 to 8 from the string array.
        for (i in 0 until 8) {
            // These are updates, not inserts, so an id with no row changes nothing.
            operations.add(ContentProviderOperation.newUpdate(MyContentProvider.woodTypeUri)
                .withValue("name", data[i])
                .withSelection("_id = ?", arrayOf((i + 1).toString()))
                .build())
        }
        // Remote and operation failures are printed and not rethrown, so initialization carries
        // on.
        try {
            context.contentResolver.applyBatch(MyContentProvider.AUTHORITY, operations)
        } catch (e: RemoteException) {
            e.printStackTrace()
        } catch (e: OperationApplicationException) {
            e.printStackTrace()
        }
    }
}

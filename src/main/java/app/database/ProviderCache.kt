package app.database

import android.content.Context
import android.database.ContentObserver
import android.database.Cursor
import android.net.Uri
import android.os.Handler
import android.os.Looper

/**
 * All rows of one table or view, read through the provider and kept in memory until the provider
 * reports a change to that URI (the same scheme as ContainerRepository's cache).
 */
internal class ProviderCache<T>(private val context: Context,
                                private val uri: Uri,
                                private val projection: Array<String>,
                                private val read: (Cursor) -> T) {

    private val lock = Any()

    private var cache: List<T>? = null
    /**
     * A separate flag rather than a null cache: invalidate keeps the old list, but it is not
     * served again until it is reloaded.
     */
    private var cacheLoaded = false

    init {
        // Callbacks run on the main looper; with notifyForDescendants false, only changes to this
        // exact URI invalidate the cache.
        context.contentResolver.registerContentObserver(uri, false,
            object : ContentObserver(Handler(Looper.getMainLooper())) {
                override fun onChange(selfChange: Boolean) = invalidate()
            })
    }

    fun invalidate() {
        // Only marks the cache stale; the next read of rows queries again, so a change costs
        // nothing until then.
        synchronized(lock) { cacheLoaded = false }
    }

    val rows: List<T>
        get() =
            synchronized(lock) {
                // The query runs inside the lock, so concurrent readers wait for one load instead
                // of each querying.
                if (!cacheLoaded) {
                    val cursor = context.contentResolver.query(uri, projection, null, null, null)!!
                    cache = cursor.mapRows(read)
                    cursor.close()
                    cacheLoaded = true
                }
                cache!!
            }
}

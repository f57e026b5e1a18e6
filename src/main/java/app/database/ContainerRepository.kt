/*
 * Serves container rows from the provider's extended container URI as TimedReading objects, cached
 * on first read and reloaded on the next read after the provider reports a change. All lookups,
 * filters and sorts read through the containers property under containerLock, so a reload and the
 * observer's invalidation cannot overlap. Inserts run at once through bulkInsert, while deletes
 * and updates are only added to a caller's ContentBatch. New ids are handed out as negative
 * numbers below the lowest stored id.
 */
package app.database

import android.content.ContentProviderOperation
import android.content.ContentValues
import android.content.Context
import android.database.ContentObserver
import android.database.Cursor
import android.os.Handler
import android.os.Looper
import app.geometry.Reading
import app.geometry.TimedReading
import ee.almemex.db.ContainerStore
import ee.almemex.db.MyContentProvider

class ContainerRepository(private val context: Context) : ContainerStore {

    /**
     * Guards cache and cacheLoaded, which are touched both by the main-thread observer and by
     * reader threads.
     */
    private val containerLock = Any()

    /**
     * Null until the first reload; cacheLoaded false means the next read of containers queries the
     * provider again.
     */
    private var cache: List<TimedReading>? = null
    private var cacheLoaded = false

    /**
     * With notifyForDescendants false, only changes reported on this exact URI mark the cache
     * stale.
     */
    init {
        context.contentResolver.registerContentObserver(
            MyContentProvider.CONTENT_URI_CONTAINER_EXT, false,
            ContainerObserver())
    }


    private inner class ContainerObserver
        : ContentObserver(Handler(Looper.getMainLooper())) {

        override fun onChange(selfChange: Boolean) {
            // Only marks the cache stale and defers the query to the next read, so a burst of
            // changes costs one reload.
            synchronized(containerLock) { cacheLoaded = false }
        }
    }


    private val containers: List<TimedReading>
        get() =
            synchronized(containerLock) {
                // reload runs with the lock held, so concurrent readers wait rather than issue
                // duplicate queries.
                if (!cacheLoaded) reload()
                cache!!
            }


    /**
     * Writes _id from the Reading itself, so inserts and updates both carry the object's own id.
     */
    private fun Reading.getContentValues(): ContentValues {
        val values = ContentValues()
        values.put("_id", id)
        values.put("name", name)
        values.put("bill_of_lading_id", billOfLadingId)
        values.put("width", width)
        values.put("height", height)
        values.put("hidden", hiddenFlag)
        values.put("offline", offlineFlag)
        return values
    }


    override fun findContainer(id: Int): TimedReading? =
        containers.find { it.id == id }


    /**
     * Column indexes follow getContainerColumns() order; reordering those columns shifts
     * every field read here.
     */
    private fun getContainerFromCursor(cursor: Cursor): TimedReading =
        TimedReading().apply {
            setCode(cursor.getInt(0))
            setLabel(cursor.getString(1))
            billOfLadingId = cursor.getInt(2)
            width = cursor.getDoubleOrNull(3)
            height = cursor.getDoubleOrNull(4)
            hiddenFlag = cursor.getIntOrNull(5)
            offlineFlag = cursor.getIntOrNull(6)
            measurementCount = cursor.getInt(7)
            timestamp = cursor.getLongOrNull(8)
        }


    /**
     * Callers must hold containerLock. A null cursor throws at the !! before any state changes,
     * which leaves the old cache and flag as they were.
     */
    private fun reload() {
        val cursor = context.contentResolver.query(
            MyContentProvider.CONTENT_URI_CONTAINER_EXT,
            ContainerDatabaseHelper.getContainerColumns(),
            null, null, null)!!

        val containers = ArrayList<TimedReading>()
        while (cursor.moveToNext()) {
            containers.add(getContainerFromCursor(cursor))
        }

        cursor.close()
        cache = containers
        cacheLoaded = true
    }


    override fun getAllContainers(): List<TimedReading> =
        containers


    /**
     * Throws through get when the id is not cached, instead of returning a placeholder name.
     */
    override fun getContainerName(id: Int): String =
        get(id).name


    private object IsVisible {
        fun validate(container: TimedReading): Boolean =
            !container.isHidden
    }


    private object IsVisibleOrHasMeasurements {
        fun validate(container: TimedReading): Boolean =
            !container.isHidden || container.hasMeasurements()
    }


    internal class ByIdComparator : Comparator<TimedReading> {

        override fun compare(a: TimedReading, b: TimedReading): Int =
            a.id compareTo b.id
    }


    internal class ByRecentMeasurementComparator : Comparator<TimedReading> {

        /**
         * The arguments are swapped to put the newest first, and compareValues ranks null lowest,
         * so timestamps 5, null, 9 sort as 9, 5, null.
         */
        override fun compare(a: TimedReading, b: TimedReading): Int =
            compareValues(b.timestamp, a.timestamp)
    }


    override fun getContainersForBol(billOfLadingId: Int?,
                                     filtering: ContainerStore.ContainerVisibilityFilter,
                                     sorting: ContainerStore.ContainerSortKey):
            List<TimedReading> {

        // Works on a copy, so filtering and sorting never change the cached list that other
        // callers share.
        val containers = getAllContainers().toMutableList()

        if (billOfLadingId != null) {
            containers.retainAll { it.billOfLadingId == billOfLadingId }
        }

        // Any other filter value keeps every container, hidden ones included.
        when (filtering) {
            ContainerStore.ContainerVisibilityFilter.IS_VISIBLE ->
                containers.retainAll(IsVisible::validate)
            ContainerStore.ContainerVisibilityFilter.IS_VISIBLE_OR_HAS_MEASUREMENTS ->
                containers.retainAll(IsVisibleOrHasMeasurements::validate)
            else -> {}
        }

        // sortWith is stable, so containers with equal keys keep the order the provider returned
        // them in.
        when (sorting) {
            ContainerStore.ContainerSortKey.CONTAINER_ID ->
                if (containers.size > 1) containers.sortWith(ByIdComparator())
            ContainerStore.ContainerSortKey.MOST_RECENT_MEASUREMENT ->
                if (containers.size > 1) containers.sortWith(ByRecentMeasurementComparator())
            else -> {}
        }

        return containers
    }


    override fun getContainersSorted(filtering: ContainerStore.ContainerVisibilityFilter,
                                     sorting: ContainerStore.ContainerSortKey): List<TimedReading> =
        getContainersForBol(null, filtering, sorting)


    override fun getNewContainerIds(count: Int): List<Int> {
        // Reads the base table, not the extended view; on an empty table MIN yields NULL, so
        // numbering starts at -10.
        val cursor = context.contentResolver.query(
            MyContentProvider.CONTENT_URI_CONTAINER,
            arrayOf("MIN(_id)"),
            null, null, null)!!

        cursor.moveToFirst()
        val lowestId = cursor.getIntOrNull(0)

        cursor.close()
        // New ids count down from -10, or from just below the lowest id already used
        val firstId = if (lowestId != null && lowestId < -9) lowestId - 1 else -10
        // For example, a lowest id of -15 with count 3 gives -16, -17, -18, and a lowest id of -5
        // gives -10, -11, -12. A count of 0 gives an empty list.
        val ids = ArrayList<Int>()
        for (i in 0 until count) {
            ids.add(firstId - i)
        }
        return ids
    }


    /**
     * Only adds one delete per id to the batch; this method does not apply the batch.
     */
    override fun deleteContainers(transaction: ContentBatch, ids: List<Int>) {
        for (id in ids) {
            val operation = ContentProviderOperation
                .newDelete(MyContentProvider.CONTENT_URI_CONTAINER)
                .withSelection("_id = ?", arrayOf(id.toString()))
                .build()

            transaction.add(operation)
        }
    }


    /**
     * True only when the provider reports as many inserted rows as were passed in; an empty list
     * gives true.
     */
    override fun upsertContainers(containers: List<Reading>): Boolean {
        val count = context.contentResolver.bulkInsert(
            MyContentProvider.CONTENT_URI_CONTAINER,
            containers.map { it.getContentValues() }.toTypedArray())

        return count == containers.size
    }


    /**
     * The map key selects the row to update, while the written values, _id included, come from the
     * Reading.
     */
    override fun saveContainers(transaction: ContentBatch, containers: Map<Int, Reading>) {
        for ((id, container) in containers) {
            val operation = ContentProviderOperation
                .newUpdate(MyContentProvider.CONTENT_URI_CONTAINER)
                .withValues(container.getContentValues())
                .withSelection("_id = ?", arrayOf(id.toString()))
                .build()

            transaction.add(operation)
        }
    }


    override fun get(id: Int): TimedReading =
        findContainer(id)!!
}

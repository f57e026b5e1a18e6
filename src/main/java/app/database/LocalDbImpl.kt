package app.database

import android.content.ContentProviderOperation
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.util.SparseArray
import app.geometry.TimedToggle
import app.geometry.Toggle
import ee.almemex.db.BolStore
import ee.almemex.db.MyContentProvider

/**
 * Serves bills of lading from the bill_of_lading_ext view, cached until the provider reports a
 * change, as ContainerRepository does for containers.
 */
class LocalDbImpl(private val context: Context) : BolStore {

    /**
     * Every read below goes through this cache; it reloads only after the provider notifies a
     * change on the bill_of_lading_ext URI.
     */
    private val cache = ProviderCache(context,
        MyContentProvider.CONTENT_URI_BILL_OF_LADING_EXT,
        ContainerDatabaseHelper.getBillOfLadingColumns()) { getBolFromCursor(it) }

    private val bols: List<TimedToggle>
        get() = cache.rows


    private fun Toggle.getContentValues(): ContentValues {
        val values = ContentValues()
        values.put("_id", id)
        values.put("number", name)
        values.put("hidden", hiddenFlag)
        values.put("characteristic", assortmentId)
        values.put("offline", offlineFlag)
        return values
    }


    /**
     * Column indexes follow ContainerDatabaseHelper.getBillOfLadingColumns() order.
     */
    private fun getBolFromCursor(cursor: Cursor): TimedToggle =
        TimedToggle().apply {
            setCode(cursor.getInt(0))
            setLabel(cursor.getString(1))
            hiddenFlag = cursor.getIntOrNull(2)
            assortmentId = cursor.getIntOrNull(3)
            offlineFlag = cursor.getIntOrNull(4)
            measurementCount = cursor.getInt(5)
            timestamp = cursor.getLongOrNull(6)
            containerCount = cursor.getInt(7)
        }


    override fun getAllBols(): List<TimedToggle> =
        bols


    /**
     * A linear search over the cached list; null when no bill of lading has this id.
     */
    override fun findBol(id: Int): TimedToggle? =
        bols.find { it.id == id }


    /**
     * Throws if no bill of lading has this id.
     */
    override fun get(id: Int): TimedToggle =
        findBol(id)!!


    /**
     * Throws through get when the id is unknown, never returns an empty name.
     */
    override fun getBolName(id: Int): String =
        get(id).name


    override val bolsById: SparseArray<TimedToggle>
        get() {
            val byId = SparseArray<TimedToggle>()
            // Built anew on every access; if two rows share an id, the later one replaces the
            // earlier.
            for (bol in bols) byId.put(bol.id, bol)
            return byId
        }


    /**
     * Works on a mutable copy, so filtering and sorting never touch the cached list. A hidden bill
     * of lading is one whose hidden flag is set.
     */
    override fun getBolsSorted(filtering: BolStore.BolVisibilityFilter,
                               sorting: BolStore.BolSortKey): List<TimedToggle> {
        val bols = getAllBols().toMutableList()

        // Any other filter value keeps hidden bills of lading as well.
        if (filtering == BolStore.BolVisibilityFilter.IS_VISIBLE) {
            bols.retainAll { !it.isHidden }
        }

        when (sorting) {
            // Ascending, so the negative ids from getNewBolIds sort before the positive ones.
            BolStore.BolSortKey.BOL_ID -> bols.sortBy { it.id }
            // Newest first; bills without measurements go last.
            BolStore.BolSortKey.MOST_RECENT_MEASUREMENT ->
                bols.sortWith { a, b -> compareValues(b.timestamp, a.timestamp) }
        }

        return bols
    }


    /**
     * Same rule as ContainerRepository.getNewContainerIds: from -10 down, or below the lowest id.
     */
    override fun getNewBolIds(count: Int): List<Int> {
        val cursor = context.contentResolver.query(
            MyContentProvider.CONTENT_URI_BILL_OF_LADING,
            arrayOf("MIN(_id)"),
            null, null, null)!!

        // MIN over an empty table still yields one row holding NULL, so moveToFirst finds it and
        // lowestId becomes null.
        cursor.moveToFirst()
        val lowestId = cursor.getIntOrNull(0)
        cursor.close()

        // New ids are negative and count down. With lowest id -15 and count 3 this gives -16, -17,
        // -18. With no rows, or a lowest id of -9 or higher, it gives -10, -11, -12. A count of 0
        // gives an empty list.
        val firstId = if (lowestId != null && lowestId < -9) lowestId - 1 else -10
        return (0 until count).map { firstId - it }
    }


    /**
     * Only queues deletes in the batch; nothing is removed until the caller applies it, and an
     * empty list adds nothing.
     */
    override fun deleteBols(transaction: ContentBatch, ids: List<Int>) {
        for (id in ids) {
            transaction.add(ContentProviderOperation
                .newDelete(MyContentProvider.CONTENT_URI_BILL_OF_LADING)
                .withSelection("_id = ?", arrayOf(id.toString()))
                .build())
        }
    }


    /**
     * Reports success only when the provider wrote exactly one row per bill of lading.
     */
    override fun upsertBols(bols: List<Toggle>): Boolean {
        // bulkInsert returns the number of rows written, so an empty list gives 0 and still counts
        // as success.
        val count = context.contentResolver.bulkInsert(
            MyContentProvider.CONTENT_URI_BILL_OF_LADING,
            bols.map { it.getContentValues() }.toTypedArray())

        return count == bols.size
    }


    /**
     * The map key, not the bill's own id, selects the row to update, while the values still write
     * the bill's id into _id.
     */
    override fun saveBols(transaction: ContentBatch, bols: Map<Int, Toggle>) {
        for ((id, bol) in bols) {
            transaction.add(ContentProviderOperation
                .newUpdate(MyContentProvider.CONTENT_URI_BILL_OF_LADING)
                .withValues(bol.getContentValues())
                .withSelection("_id = ?", arrayOf(id.toString()))
                .build())
        }
    }
}

package ee.almemex.db

import android.util.SparseArray
import app.database.ContentBatch
import app.geometry.TimedToggle
import app.geometry.Toggle

/**
 * Bills of lading as read from the bill_of_lading_ext view (Toggle fields: label = number,
 * assortmentId = characteristic).
 */
interface BolStore {

    enum class BolVisibilityFilter { NONE, IS_VISIBLE }

    enum class BolSortKey { BOL_ID, MOST_RECENT_MEASUREMENT }

    fun getAllBols(): List<TimedToggle>

    /**
     * The list returned is a fresh mutable one; callers may add to it.
     */
    fun getBolsSorted(filtering: BolVisibilityFilter, sorting: BolSortKey): List<TimedToggle>

    /**
     * The result is non-null; findBol is the lookup that can return null.
     */
    operator fun get(id: Int): TimedToggle

    fun findBol(id: Int): TimedToggle?

    fun getBolName(id: Int): String

    val bolsById: SparseArray<TimedToggle>

    fun upsertBols(bols: List<Toggle>): Boolean

    /**
     * Writes go into the caller's batch, keyed by bill of lading id.
     */
    fun saveBols(transaction: ContentBatch, bols: Map<Int, Toggle>)

    fun deleteBols(transaction: ContentBatch, ids: List<Int>)

    /**
     * New negative ids for bills of lading made on the device.
     */
    fun getNewBolIds(count: Int): List<Int>
}

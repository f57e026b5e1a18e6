package ee.almemex.db

import app.database.ContentBatch
import app.geometry.Reading
import app.geometry.TimedReading

/**
 * Containers as read from the container_ext view.
 */
interface ContainerStore {

    /**
     * The last filter also keeps hidden containers that have measurements.
     */
    enum class ContainerVisibilityFilter { NONE, IS_VISIBLE, IS_VISIBLE_OR_HAS_MEASUREMENTS }

    /**
     * NONE keeps the view's own order.
     */
    enum class ContainerSortKey { NONE, CONTAINER_ID, MOST_RECENT_MEASUREMENT }

    fun getAllContainers(): List<TimedReading>

    fun getContainerName(id: Int): String

    /**
     * The list returned is a fresh mutable one; callers may add to it.
     */
    fun getContainersForBol(billOfLadingId: Int?,
                            filtering: ContainerVisibilityFilter,
                            sorting: ContainerSortKey): List<TimedReading>

    fun getContainersSorted(filtering: ContainerVisibilityFilter,
                            sorting: ContainerSortKey): List<TimedReading>

    /**
     * New negative ids for containers made on the device.
     */
    fun getNewContainerIds(count: Int): List<Int>

    fun deleteContainers(transaction: ContentBatch, ids: List<Int>)

    fun upsertContainers(containers: List<Reading>): Boolean

    fun saveContainers(transaction: ContentBatch, containers: Map<Int, Reading>)

    /**
     * The result is non-null; findContainer is the lookup that can return null.
     */
    operator fun get(id: Int): TimedReading

    fun findContainer(id: Int): TimedReading?
}

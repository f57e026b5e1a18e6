/*
 * Finds a Group by id in a lazily loaded list, or returns null when it is absent.
 */
package app.database

import app.geometry.Group

abstract class ItemRepository(private val lazyItems: Lazy<List<Group>>) {

    private val items: List<Group>
        get() = lazyItems.value


    fun findItem(id: Int): Group? =
        items.find { it.id == id }
}

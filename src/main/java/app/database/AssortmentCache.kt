package app.database

import app.geometry.Choice

/**
 * Assortments (wood characteristics) as Choice: code = id, label = name; the log length is in
 * metres.
 */
interface AssortmentCache {

    fun getAssortments(): List<Choice>

    /**
     * Replaces every stored assortment with the given list.
     */
    fun saveAssortments(assortments: List<Choice>)

    /**
     * Null when no stored assortment has this id.
     */
    operator fun get(id: Int): Choice?
}

package app.database

import app.geometry.Choice

/**
 * Assortments (wood characteristics) as Choice: code = id, label = name, sortOrder = timber type,
 * weight = log length in metres, enabledFlag = hidden.
 */
interface AssortmentCache {

    fun getAssortments(): List<Choice>

    /**
     * Replaces every stored assortment with the given list.
     */
    fun saveAssortments(assortments: List<Choice>)

    operator fun get(id: Int): Choice?
}

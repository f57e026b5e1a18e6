/*
 * Answers lookups against a lazily loaded list of Selection values. The list is forced on first
 * use, and each query then scans it in memory.
 */
package app.database

import android.content.Context
import app.geometry.Selection
import app.res.StringRes

abstract class CullRepository(private val context: Context,
                              private val lazyCulls: Lazy<List<Selection>>) {

    private val culls: List<Selection>
        get() = lazyCulls.value


    fun getAll(): MutableList<Selection> = culls.toMutableList()

    fun findCull(id: Int): Selection? =
        culls.find { it.id == id }

    fun getCullName(id: Int): String =
        findCull(id)?.name ?: "${context.getString(StringRes.cull_prefix)} $id"

    fun getCullOrDefault(id: Int): Selection =
        findCull(id) ?: Selection(id, getCullName(id))


    val detectedCulls: List<Selection>
        get() = culls.filter {
            // Keeps only selections that are disabled and have neither bound set.
            !(it.isEnabled || it.upperBound != null || it.lowerBound != null)
        }
}

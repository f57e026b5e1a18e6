/*
 * Builds the selectable wood type labels from a string array plus three fixed extra entries, and
 * checks ids against the same id ranges the list uses.
 */
package app.util

import android.content.Context
import app.geometry.Label
import app.res.R

object WoodTypes {

    @JvmStatic
    fun woodTypeList(context: Context): List<Label> {
        val resources = context.resources
        val stringArray = resources.getStringArray(R.array.wood_types_array)

        val woodTypes: MutableList<Label> = ArrayList()
        for (i in stringArray.indices) {
            // Ids are 1-indexed
            val id = i + 1
            val name = stringArray[i]

            val woodType = Label(id, name)
            woodTypes.add(woodType)
        }

        // The fixed entries use ids 1001 to 1003, outside the 1-based range of the array.
        woodTypes.add(Label(1001, context.getString(R.string.wood_type_1001)))
        woodTypes.add(Label(1002, context.getString(R.string.wood_type_1002)))
        woodTypes.add(Label(1003, context.getString(R.string.wood_type_1003)))
        return woodTypes
    }

    @JvmStatic
    fun isValidTimberType(context: Context, timberType: Label): Boolean {
        return isValidTimberId(context, timberType.id)
    }

    @JvmStatic
    fun isValidTimberId(context: Context, id: Int): Boolean {
        val resources = context.resources
        val stringArray = resources.getStringArray(R.array.wood_types_array)

        // Matches the ids woodTypeList creates: with 10 names in the array, ids 1 to 10 and 1001
        // to 1003 are valid, while 0, 11 and 1004 are not.
        return id in 1..stringArray.size || id in 1001..1003
    }
}

/*
 * Reads a comma-separated list of integers that is stored as one string in SharedPreferences.
 */
package app.util

import android.content.SharedPreferences
import java.util.StringTokenizer

object IntListPrefs {

    @JvmStatic
    fun loadIntList(prefs: SharedPreferences, key: String): List<Int> {
        val listAsString = prefs.getString(key, "")!!
        return parseIntList(listAsString)
    }

    private fun parseIntList(intList: String): List<Int> {
        // A missing key yields an empty list, and empty tokens as in "1,,2" are skipped, while a
        // token that is not a plain integer, such as " 3", throws NumberFormatException.
        val tokenizer = StringTokenizer(intList, ",")
        val rv = mutableListOf<Int>()

        while (tokenizer.hasMoreTokens()) {
            val value = tokenizer.nextToken().toInt()
            rv.add(value)
        }

        return rv
    }
}

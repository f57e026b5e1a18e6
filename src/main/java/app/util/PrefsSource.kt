/*
 * Abstracts where the default, per-account and per-account feature preference files come from.
 */
package app.util

import android.content.Context
import android.content.SharedPreferences

interface PrefsSource {
    fun getAccountPrefs(context: Context, accountId: Int): SharedPreferences
    fun getDefaultPrefs(context: Context): SharedPreferences
    fun getFeaturePrefs(context: Context, accountId: Int): SharedPreferences
}

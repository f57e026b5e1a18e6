/*
 * Maps each account id to its own private preference file, so account 7 uses the file acc_7 and
 * its features use feats_7; default prefs are the app-wide default file.
 */
package app.util

import android.content.Context
import android.content.SharedPreferences
import android.preference.PreferenceManager

class PrefsSourceImpl : PrefsSource {
    private fun accountPrefsName(accountId: Int) = "acc_$accountId"

    private fun featurePrefsName(accountId: Int) = "feats_$accountId"

    /**
     * MODE_PRIVATE keeps the file readable only by this app.
     */
    override fun getAccountPrefs(context: Context, accountId: Int): SharedPreferences {
        return context.getSharedPreferences(accountPrefsName(accountId), Context.MODE_PRIVATE)
    }

    override fun getDefaultPrefs(context: Context): SharedPreferences {
        return PreferenceManager.getDefaultSharedPreferences(context)
    }

    override fun getFeaturePrefs(context: Context, accountId: Int): SharedPreferences {
        return context.getSharedPreferences(featurePrefsName(accountId), Context.MODE_PRIVATE)
    }
}

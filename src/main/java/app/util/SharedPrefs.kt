/*
 * Static entry points that pick the preference file for the current or a given account, delegating
 * to the PrefsSource from BaseComponentHolder.
 */
package app.util

import android.content.Context
import android.content.SharedPreferences
import app.content.BaseComponentHolder

class SharedPrefs {
    companion object {
        /**
         * Read once when the companion is first used, so a later change to the component's
         * prefsSource is not seen here.
         */
        val sharedPrefsBase = BaseComponentHolder.component.prefsSource

        @JvmStatic
        fun getAccountPrefs(context: Context): SharedPreferences {
            // The account id is looked up on every call, so after the registration store reports
            // another account the next call returns that account's file.
            val accountId = BaseComponentHolder.component.registrationStore.getAccountId(context)
            return sharedPrefsBase.getAccountPrefs(context, accountId)
        }

        @JvmStatic
        fun getAccountPrefsById(context: Context, accountId: Int): SharedPreferences {
            return sharedPrefsBase.getAccountPrefs(context, accountId)
        }

        /** The account prefs, under the name some callers use. */
        @JvmStatic
        fun getPrefs(context: Context): SharedPreferences = getAccountPrefs(context)

        @JvmStatic
        fun getDefaultPrefs(context: Context): SharedPreferences {
            return sharedPrefsBase.getDefaultPrefs(context)
        }

        fun getFeaturePrefs(context: Context): SharedPreferences {
            val accountId = BaseComponentHolder.component.registrationStore.getAccountId(context)
            return sharedPrefsBase.getFeaturePrefs(context, accountId)
        }

        @JvmStatic
        fun getFeaturePrefsById(context: Context, accountId: Int): SharedPreferences {
            return sharedPrefsBase.getFeaturePrefs(context, accountId)
        }

    }
}

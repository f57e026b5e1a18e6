/*
 * Reads, stores and applies the app language. The choice is kept in default shared preferences
 * under "locale" as a translated language name. It is turned back into an AppLocale by matching
 * that name against the supported locales from the component's locale source. fixLocaleIfNeeded
 * reapplies the saved choice when the resources show another language, and wrapContext builds a
 * context configured for it. Lookups that match nothing return a new EnglishLocale.
 */
package app.locale

import android.annotation.SuppressLint
import android.content.Context
import android.content.ContextWrapper
import android.content.res.Resources
import android.os.Build
import android.os.LocaleList
import app.content.BaseComponentHolder
import app.content.ItemSource
import app.res.StringRes
import app.util.DeviceUtils
import app.util.Logger
import app.util.SharedPrefs
import java.util.Locale

object LocaleManager {

    fun fixLocaleIfNeeded(context: Context): Boolean {
        val sp = SharedPrefs.getDefaultPrefs(context)
        val containsLocale = sp.contains("locale")

        val currentLocale = getCurrentLocale(context)
        val savedLocale = getSavedLocale(context)

        // Nothing is fixed until a language has been saved once, and the comparison goes through
        // AppLocale.equals, so only the language codes must agree.
        val isFixNeeded = containsLocale && currentLocale != savedLocale

        Logger.logTrace(
            "fixLocaleIfNeeded: " +
                    "current $currentLocale, " +
                    " " +
                    "needed $savedLocale, " +
                    " " +
                    "isFixNeeded $isFixNeeded"
        )


        if (isFixNeeded) applyLocale(context, savedLocale)

        return isFixNeeded
    }

    private val localeRepository: ItemSource
        get() = BaseComponentHolder.component.localeSource

    @JvmStatic
    fun getCurrentLocale(context: Context): AppLocale {
        // From API 24 the first entry of the configuration's locale list is used.
        val locale: Locale = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            context.resources.configuration.locales[0]
        } else {
            @Suppress("DEPRECATION")
            context.resources.configuration.locale
        }
        return findLocale(locale)
    }

    fun getSavedLocale(context: Context): AppLocale {
        // With nothing stored, the English name from the current resources is used, which resolves
        // to English.
        val locale = SharedPrefs.getDefaultPrefs(context)
            .getString("locale", context.getString(StringRes.english))!!
        return findLocaleByName(context, locale)
    }

    fun getSystemLocale(): AppLocale {
        val locale: Locale = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Resources.getSystem().configuration.locales[0]
        } else {
            @Suppress("DEPRECATION")
            Resources.getSystem().configuration.locale
        }
        return findLocale(locale)
    }

    fun getSupportedLocales(): List<AppLocale> {
        return localeRepository.getItems()
    }

    //commit needed
    @SuppressLint("ApplySharedPref")
    fun applyLocale(context: Context, locale: AppLocale) {
        Locale.setDefault(locale.locale)
        val config = context.resources.configuration
        // The context's own configuration object is changed in place and then pushed back through
        // updateConfiguration.
        config.locale = locale.locale
        context.resources.updateConfiguration(config, context.resources.displayMetrics)

        // stores the language name as resolved in the configuration just applied
        val sp = SharedPrefs.getDefaultPrefs(context)
        // commit writes synchronously, so a following getSavedLocale already sees the new name.
        sp.edit().putString("locale", context.getString(StringRes.languageName)).commit()

        // Reinitialises the wood type seeder with this context once the new language is in place.
        BaseComponentHolder.component.woodTypesSeeder.initialize(context)
    }

    @SuppressLint("NewApi")
    fun wrapContext(context: Context): ContextWrapper {
        val config = context.resources.configuration
        val locale = getSavedLocale(context)

        val localeList: LocaleList

        // API 24 and up also replaces the process-wide default LocaleList, API 17 to 23 only sets
        // the single locale, and older versions throw.
        if (DeviceUtils.getSdkVersion() >= Build.VERSION_CODES.N) {
            config.setLocale(locale.locale)
            localeList = LocaleList(locale.locale)
            LocaleList.setDefault(localeList)
            config.setLocales(localeList)
            return ContextWrapper(context.createConfigurationContext(config))
        } else if (DeviceUtils.getSdkVersion() >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            config.setLocale(locale.locale)
            return ContextWrapper(context.createConfigurationContext(config))
        }

        throw RuntimeException("Method should not be called if api version is below 17")
    }

    private fun findLocaleByName(context: Context, name: String): AppLocale {
        // Each candidate's name resource is resolved in the given context's current language and
        // compared exactly with the stored text; the first match wins.
        localeRepository.getItems().forEach {
            if (context.getString(it.nameResId) == name) {
                return it
            }
        }
        return EnglishLocale()
    }

    fun findLocale(locale: Locale): AppLocale {
        // Returns the first supported locale with the same language; for example, de gives a new
        // EnglishLocale unless a German entry is supported.
        localeRepository.getItems().forEach { appLocale ->
            if (appLocale.equals(locale)) return appLocale
        }
        return EnglishLocale()
    }
}

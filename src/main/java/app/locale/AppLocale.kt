/*
 * Base for a supported app language, pairing a Java locale with string and drawable resource ids,
 * and comparing by language code alone.
 */
package app.locale

import java.util.Locale

abstract class AppLocale {

    abstract val locale: Locale
    abstract val nameResId: Int
    abstract val flagResId: Int

    val languageCode: String
        get() = locale.language

    /**
     * Only the language part counts, so a zh-CN locale equals the String "zh" or Locale("zh",
     * "TW").
     */
    override fun equals(other: Any?): Boolean {
        return when (other) {
            is AppLocale -> other.locale.language == locale.language
            is Locale -> other.language == locale.language
            is String -> Locale(other).language == locale.language
            else -> false
        }
    }

    override fun hashCode(): Int {
        var result = locale.hashCode()
        result = 31 * result + nameResId
        result = 31 * result + flagResId
        return result
    }
}

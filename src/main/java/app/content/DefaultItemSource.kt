package app.content

import app.locale.AppLocale
import app.locale.ChineseSimplifiedLocale
import app.locale.EnglishLocale
import app.locale.PortugueseLocale
import app.locale.SpanishLocale

/**
 * Default source of locale content.
 * Returns English, Chinese, Spanish, and Portuguese localizations.
 */
class DefaultItemSource : ItemSource {
    /** Returns all available locale items. */
    override fun getItems(): List<AppLocale> = listOf(
        EnglishLocale(),
        ChineseSimplifiedLocale(),
        SpanishLocale(),
        PortugueseLocale()
    )
}

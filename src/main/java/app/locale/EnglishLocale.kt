/*
 * English entry built on Locale.ENGLISH, also the fallback that LocaleManager lookups return.
 */
package app.locale

import app.res.DrawableRes
import app.res.StringRes
import java.util.Locale

class EnglishLocale : AppLocale() {
    override val locale = Locale.ENGLISH
    override val nameResId = StringRes.english
    override val flagResId = DrawableRes.flagEnglish
}

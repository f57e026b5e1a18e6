/*
 * Spanish entry with a language-only es locale plus its display name and flag resources.
 */
package app.locale

import app.res.DrawableRes
import app.res.StringRes
import java.util.Locale

class SpanishLocale : AppLocale() {
    override val locale = Locale("es")
    override val nameResId = StringRes.spanish
    override val flagResId = DrawableRes.flagSpanish
}

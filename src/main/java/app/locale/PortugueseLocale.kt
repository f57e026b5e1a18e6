/*
 * Portuguese entry with a language-only pt locale plus its display name and flag resources.
 */
package app.locale

import app.res.DrawableRes
import app.res.StringRes
import java.util.Locale

class PortugueseLocale : AppLocale() {
    override val locale = Locale("pt")
    override val nameResId = StringRes.portuguese
    override val flagResId = DrawableRes.flagPortuguese
}

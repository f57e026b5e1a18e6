/*
 * Simplified Chinese entry using language zh with country CN, though equality still compares only
 * zh.
 */
package app.locale

import app.res.DrawableRes
import app.res.StringRes
import java.util.Locale

class ChineseSimplifiedLocale : AppLocale() {
    override val locale = Locale("zh", "CN")
    override val nameResId = StringRes.chinese
    override val flagResId = DrawableRes.flagChinese
}

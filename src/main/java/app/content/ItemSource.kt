package app.content

import app.locale.AppLocale

/** Source of locale items. */
interface ItemSource {
    /** Returns the list of locale items. */
    fun getItems(): List<AppLocale>
}

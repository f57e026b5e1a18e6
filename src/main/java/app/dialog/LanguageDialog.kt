package app.dialog

import android.content.Context
import android.content.DialogInterface
import android.widget.ListView
import app.locale.LocaleManager
import app.res.StringRes
import app.ui2.DialogUtils
import app.util.ItemSpinnerAdapter

/**
 * The language choice of the account settings. A language other than the current one is applied
 * and reported as 0: the app restarts to show it on every screen. Cancelling reports
 * BUTTON_NEGATIVE; choosing the current language reports nothing.
 */
class LanguageDialog(private val context: Context, private val onResult: (which: Int) -> Unit) {

    fun show() {
        val adapter = ItemSpinnerAdapter(context)
        val list = ListView(context)
        list.adapter = adapter

        val dialog = DialogUtils.DialogBuilder(context, list)
            .setTitle(StringRes.language)
            .setNegativeButton(StringRes.cancel, true) { onResult(DialogInterface.BUTTON_NEGATIVE) }
            .build()

        // Every click dismisses the dialog first, so it closes whatever language is picked.
        list.setOnItemClickListener { _, _, position, _ ->
            dialog.dismiss()
            val locale = adapter.getItem(position)
            // Picking the current language only closes the dialog: onResult is not called, so the
            // caller sees neither 0 nor BUTTON_NEGATIVE.
            if (locale != LocaleManager.getCurrentLocale(context)) {
                LocaleManager.applyLocale(context, locale)
                onResult(0)
            }
        }
        dialog.show()
    }
}

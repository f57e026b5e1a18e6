package app.dialog

import android.content.Context
import android.content.DialogInterface
import android.widget.ArrayAdapter
import android.widget.ListView
import app.res.StringRes
import app.ui2.DialogUtils
import app.util.listStorageOptions
import app.util.setAccessibleStorage

/**
 * The choice of where measurements are stored, among the device's storages. A chosen storage is
 * saved and reported with its index and BUTTON_POSITIVE; cancelling reports -1 and
 * BUTTON_NEGATIVE.
 */
class StorageDialog(private val context: Context, private val onResult: (index: Int, which: Int) -> Unit) {

    fun show() {
        val options = listStorageOptions(context)
        val list = ListView(context)
        // The list shows the descriptions in the order of options, so a clicked position indexes
        // options directly.
        list.adapter = ArrayAdapter(context, android.R.layout.simple_list_item_1, options.map { it.description })

        val dialog = DialogUtils.DialogBuilder(context, list)
            .setTitle(StringRes.storage)
            .setNegativeButton(StringRes.cancel, true) { onResult(-1, DialogInterface.BUTTON_NEGATIVE) }
            .build()

        list.setOnItemClickListener { _, _, position, _ ->
            dialog.dismiss()
            // Saved before onResult, so the caller already finds the new storage when it is told.
            setAccessibleStorage(context, options[position].path)
            onResult(position, DialogInterface.BUTTON_POSITIVE)
        }
        dialog.show()
    }
}

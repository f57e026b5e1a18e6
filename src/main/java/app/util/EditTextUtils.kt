/*
 * Wraps TextWatcher so callers get one no-argument callback per text change; both functions
 * register the same kind of watcher.
 */
package app.util

import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText

object EditTextUtils {

    /**
     * Calls onEdited after each change of the field's text.
     */
    @JvmStatic
    fun setOnEditedListener(editText: EditText, onEdited: () -> Unit) {
        editText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

            // Runs after each change, typed or set in code. Each call adds another watcher, so
            // registering twice runs onEdited twice per change.
            override fun afterTextChanged(s: Editable?) {
                onEdited()
            }
        })
    }

    @JvmStatic
    fun setOnTextEdited(editText: EditText, onEdited: () -> Unit) = setOnEditedListener(editText, onEdited)
}

/*
 * Editor helpers that store a nullable number: null removes the key, a Double is narrowed to
 * Float, and the editor is returned for chaining.
 */
package app.prefs

import android.content.SharedPreferences

@Suppress("NOTHING_TO_INLINE")
inline fun SharedPreferences.Editor.putOptionalFloat(key: String, value: Double?) =
    apply { if (value == null) remove(key) else putFloat(key, value.toFloat()) }

@Suppress("NOTHING_TO_INLINE")
inline fun SharedPreferences.Editor.putOptionalInt(key: String, value: Int?) =
    apply { if (value == null) remove(key) else putInt(key, value) }

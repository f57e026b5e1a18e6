package app.content

import android.content.Context

/** Initializes a component with an Android context. */
interface ContextInitializer {
    /** Initializes with the given context. */
    fun initialize(context: Context)
}

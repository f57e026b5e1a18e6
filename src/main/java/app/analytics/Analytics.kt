package app.analytics

import android.content.Context
import app.util.Logger

/**
 * Usage events of the app. The container app sends them to no analytics service; they go to the
 * log.
 */
object Analytics {
    /** Records that the app met an error it did not catch. */
    @JvmStatic
    fun onUnhandledError(context: Context) {
        Logger.logWarning("Unhandled error in " + context.packageName)
    }

    /** The analytics of a screen: the same object, which sends nothing. */
    @JvmStatic
    fun getInstance(context: Context?): Analytics = this

    /**
     * Both start and activate do nothing; only onUnhandledError writes anything.
     */
    fun start() {}

    fun activate() {}
}

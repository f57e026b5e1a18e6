/*
 * Answers whether uploads may run now by delegating entirely to the app's network policy.
 */
package app.upload

import android.content.Context
import app.util.SyncNetworkPolicy

object ConnectionUtils {
    @JvmStatic
    fun isConnected(context: Context): Boolean = hasConnection(context)

    private fun hasConnection(context: Context): Boolean = SyncNetworkPolicy.isUploadAllowedNow(context)
}

/*
 * Shows or clears the upload progress notification, always with id 0 on the "Uploads" channel, so
 * cancelNotification removes the one showProgress posted.
 */
package app.upload

import android.app.NotificationManager
import android.content.Context
import android.os.Build
import androidx.core.app.NotificationCompat
import app.res.R
import app.util.NotificationHelper

object UploadNotifier {
    fun showProgress(context: Context, appName: String, pendingUploads: Int) {
        // Counts above 1 use the plural string with the count inserted, e.g. 3 measurements; 1, 0
        // and negative counts all fall back to the single-measurement text.
        val text = if (pendingUploads > 1) {
            context.getString(R.string.uploading_n_measurements, pendingUploads)
        } else {
            context.getString(R.string.uploading_1_measurement)
        }

        // The low importance is only used from API level N onward; older versions get 0.
        val importance = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) NotificationManager.IMPORTANCE_LOW
        else 0
        val title = context.getString(R.string.notification_channel_uploads_name)
        NotificationHelper.showNotification(
            context,
            "Uploads",
            title,
            0,
            R.drawable.ic_cloud_upload_24dp,
            appName, text, true, importance,
            NotificationCompat.PRIORITY_LOW, NotificationCompat.CATEGORY_PROGRESS
        )
    }

    fun cancelNotification(context: Context) {
        NotificationHelper.cancelNotification(
            context, 0)
    }
}

/*
 * Posts and cancels notifications through NotificationManagerCompat, creating the notification
 * channel first on Android 8.0 and later. The id passed to showNotification and cancelNotification
 * addresses one notification, and posting again with the same id replaces the earlier one.
 */
package app.util

import android.annotation.TargetApi
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

class NotificationHelper {
    companion object {
        @JvmStatic
        fun showNotification(context: Context,
                             channelId: String,
                             channelName: String,
                             id: Int,
                             icon: Int,
                             title: String,
                             contentText: String,
                             isAutoCancel: Boolean,
                             importance: Int,
                             priority: Int,
                             groupKey: String?) {
            // Channels exist only from API 26; there the channel's importance governs, while older
            // versions use the priority set on the builder below.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                createChannel(context, channelId, channelName, importance)
            }
            val n = NotificationCompat.Builder(context, channelId)
                .setSmallIcon(icon)
                .setContentTitle(title)
                .setContentText(contentText)
                .setPriority(priority)
                .setAutoCancel(isAutoCancel)
                .setGroup(groupKey)
                .build()
            val nm = NotificationManagerCompat.from(context)
            nm.notify(id, n)
        }

        @JvmStatic
        fun cancelNotification(context: Context, id: Int) {
            val nm = NotificationManagerCompat.from(context)
            nm.cancel(id)
        }

        @TargetApi(Build.VERSION_CODES.O)
        private fun createChannel(context: Context, id: String, name: String, importance: Int) {
            // Creating a channel whose id already exists does not change its importance, so the
            // importance from the first call for that id stays in effect.
            val mChannel = NotificationChannel(id, name, importance)
            mChannel.setShowBadge(false)
            val notificationManager = context.getSystemService(NotificationManager::class.java)
            notificationManager!!.createNotificationChannel(mChannel)
        }
    }
}

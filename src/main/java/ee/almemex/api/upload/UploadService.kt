package ee.almemex.api.upload

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import app.content.AppComponentHolder
import app.sync.ExecutorProvider
import app.upload.ConnectionUtils
import app.upload.MeasurementUploadTask
import app.upload.UploadNotifier
import ee.almeMexContainer.R

/**
 * Uploads every measurement not yet uploaded, one after another on the upload executor, with a
 * progress notification; started after a save and at the end of a sync.
 */
class UploadService : Service() {

    /**
     * Each start call gives one onStartCommand and so one queued run.
     */
    class Launcher {
        fun start(context: Context) {
            context.startService(Intent(context, UploadService::class.java))
        }
    }

    companion object {
        @JvmField
        val launcher = Launcher()

        @JvmStatic
        fun launch(context: Context) = launcher.start(context)
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Starts queue behind each other, so a measurement saved during an upload run is sent by
        // the next run.
        ExecutorProvider.getUploadExecutor().execute {
            uploadPending()
            // Stops the service only if no later start has come in since, so a queued run keeps it
            // alive.
            stopSelf(startId)
        }
        // Not restarted if killed; the next save or sync starts it again.
        return START_NOT_STICKY
    }

    private fun uploadPending() {
        // Offline, nothing is sent and the run just ends.
        if (!ConnectionUtils.isConnected(this)) return

        val ids = AppComponentHolder.getComponent().measurementStore().measurementIds
        val appName = getString(R.string.app_name)
        for ((index, id) in ids.withIndex()) {
            // Shows the count still to send, this one included; for 3 ids: 3, 2, 1.
            UploadNotifier.showProgress(this, appName, ids.size - index)
            MeasurementUploadTask(this, id).call()
        }
        UploadNotifier.cancelNotification(this)
    }
}

/*
 * Runs UploadService end to end against the server held by a StandIn. The StandIn is registered
 * before each test and stopped after it. save() stores a Toggle, a Reading and a measurement, plus
 * that measurement's photo file. upload() launches the service as callers do, builds it from the
 * captured intent, starts it, and waits on the upload executor before returning. Each test then
 * compares the stored row's uploaded, apiMeasurementId and uploadAttempts with what standIn.server
 * recorded, or with the error kept in the account preferences.
 */
package ee.almemex.api.upload

import android.app.Application
import android.app.NotificationManager
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkInfo
import app.content.AppComponentHolder
import app.geometry.Measurement
import app.geometry.Reading
import app.geometry.Toggle
import app.sync.ExecutorProvider
import app.sync.StandIn
import app.util.ContainerPaths
import app.util.SharedPrefs
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkInfo
import java.io.File
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class UploadServiceTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private val store get() = AppComponentHolder.getComponent().measurementStore()
    /**
     * Written as the measurement's photo file. The server's copy must match these bytes exactly.
     */
    private val photo = byteArrayOf(-1, -40, -1, -32, 0, 16, 74, 70, 73, 70, -1, -39)
    private lateinit var standIn: StandIn

    @Before
    fun start() {
        // A fresh StandIn for each test, registered before any upload runs.
        standIn = StandIn(app)
        standIn.register()
    }

    @After
    fun stop() = standIn.stop()

    /** A measurement saved as MeasurementSaver saves it, in a container that sync stored, with its photo. */
    private fun save(): Measurement {
        val component = AppComponentHolder.getComponent()
        // The Reading below refers to this Toggle through setBillOfLadingId(7).
        component.bolStore().upsertBols(listOf(Toggle().apply { setCode(7); setLabel("BOL-7"); setHidden(false) }))
        // Code 8 is the containerId given to the measurement, which the server later reports as
        // container_id "8".
        component.containerStore().upsertContainers(listOf(Reading().apply { setCode(8); setLabel("MSKU 1"); setBillOfLadingId(7); setOfflineFlag(0) }))
        // uploadAttempts starts at 0, so each test can count the runs that actually tried to send.
        val measurement = Measurement.createWithAppVersion(app).apply {
            containerId = 8; pictureName = "pile 1"; extension = "jpg"; uuid = "u-1"
            volume = 12.5; logCount = 40; comment = "first"; dateTaken = 1_700_000_000_000L; uploadAttempts = 0
        }
        store.putMeasurement(measurement)
        // The parent directories are created first because the measurement's folder need not exist
        // yet.
        File(ContainerPaths.getMeasurementFilePath(app, measurement)).apply { parentFile!!.mkdirs() }.writeBytes(photo)
        return measurement
    }

    /** UploadService.launch as the savers call it, and the service Android then starts, run to its end. */
    private fun upload() {
        // Robolectric records a started service without running it. The test therefore checks that
        // launch() asked for UploadService and then builds and starts the service itself from that
        // intent.
        UploadService.launch(app)
        val intent = shadowOf(app).nextStartedService
        assertEquals(UploadService::class.java.name, intent.component!!.className)
        Robolectric.buildService(UploadService::class.java, intent).create().startCommand(0, 1)
        // Waits up to 30 seconds for an empty task on the upload executor. The test relies on this
        // task finishing only after the upload work queued before it; get throws if the time runs
        // out.
        ExecutorProvider.getUploadExecutor().submit {}.get(30, TimeUnit.SECONDS)
    }

    /**
     * After one run the row is marked uploaded and holds the server's id. Every field is sent as
     * text, and the photo arrives under "pile 1.jpeg" even though the stored extension is "jpg".
     */
    @Test
    fun savedMeasurementReachesTheServerWithItsPhotoAndGetsItsId() {
        val id = save().id!!
        upload()

        val stored = store.get(id)
        assertEquals(1, stored.uploaded)
        val onServer = standIn.server.getMeasurement(stored.apiMeasurementId!!)
        assertArrayEquals(photo, onServer.photo)
        assertEquals("pile 1.jpeg", onServer.photoName)
        assertEquals("u-1", onServer.fields["uuid"])
        assertEquals("8", onServer.fields["container_id"])
        assertEquals("12.5", onServer.fields["volume"])
        assertEquals("40", onServer.fields["log_count"])
        assertEquals("first", onServer.fields["comment"])
        // The progress notification was up on its channel and is gone at the end.
        val notifications = app.getSystemService(NotificationManager::class.java)!!
        // The channel outlives the notification, so its name can still be checked after the upload
        // has removed the notification.
        assertEquals("Uploads", notifications.getNotificationChannel("Uploads").name)
        assertTrue(shadowOf(notifications).allNotifications.isEmpty())
    }

    @Test
    fun aLaterChangeIsSentToTheSameServerMeasurement() {
        val id = save().id!!
        upload()
        val apiId = store.get(id).apiMeasurementId!!

        // Saved again: the saver resets the upload state and keeps the server id.
        store.putMeasurement(store.get(id).apply { comment = "second"; uploaded = 0 })
        upload()

        assertEquals(1, store.get(id).uploaded)
        assertEquals(apiId, store.get(id).apiMeasurementId)
        assertEquals("second", standIn.server.getMeasurement(apiId).fields["comment"])
        assertNull(standIn.server.getMeasurement(apiId + 1))
    }

    @Test
    fun paymentDueIsStoredAndTheMeasurementWaits() {
        val id = save().id!!
        // Makes the server refuse uploads as unpaid.
        standIn.server.markUnpaid("Co")
        upload()

        // The 402 status is kept under "api_error". The row gets no server id but counts one
        // attempt.
        assertEquals(402, SharedPrefs.getAccountPrefs(app).getInt("api_error", 0))
        val stored = store.get(id)
        assertEquals(0, stored.uploaded)
        assertNull(stored.apiMeasurementId)
        assertEquals(1, stored.uploadAttempts)
    }

    /**
     * A run skipped because of the network leaves uploadAttempts at 0. With upload_wifi_only set,
     * mobile data is skipped as well, and only Wi-Fi lets the same measurement through.
     */
    @Test
    fun nothingIsSentOfflineOrOnMobileDataWhenUploadsAreWifiOnly() {
        val id = save().id!!
        val connectivity = shadowOf(app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager)
        connectivity.setActiveNetworkInfo(null)
        upload()
        assertEquals(0, store.get(id).uploadAttempts)

        SharedPrefs.getDefaultPrefs(app).edit().putBoolean("upload_wifi_only", true).commit()
        connectivity.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
            ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED))
        upload()
        assertEquals(0, store.get(id).uploadAttempts)
        assertNull(store.get(id).apiMeasurementId)

        connectivity.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
            ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED))
        upload()
        assertEquals(1, store.get(id).uploaded)
    }
}

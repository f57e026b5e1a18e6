/*
 * Runs SyncController against a StandIn server with a freshly registered account and checks what a
 * sync leaves in the stores, the preferences and the dialogs. Server-side rows are made with
 * GENERIC requests, as another device of the company would make them. Local rows come through the
 * add-containers dialog or straight through the stores. Each sync is started on a real activity,
 * and awaitSteps idles the main looper until the default executor has run an empty task, so
 * main-thread work runs between network replies as on a device. The tests cover fetching and
 * uploading, id replacement, hiding rows gone from the server, the 401 and 402 refusal dialogs,
 * and the no-network and Wi-Fi-only checks.
 */
package app.sync

import android.app.Application
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.Looper
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import app.content.AppComponentHolder
import app.content.BaseComponentHolder
import app.feature.Feature
import app.feature.FeatureFlags
import app.geometry.Measurement
import app.geometry.Reading
import app.geometry.Toggle
import app.res.IdRes
import app.util.ContainerPaths
import app.util.FilePaths
import app.util.SharedPrefs
import ee.almeMexContainer.R
import ee.almemex.api.upload.UploadService
import interactions.addContainers.addContainersInDialog
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetworkInfo

@RunWith(RobolectricTestRunner::class)
class SyncControllerTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    /**
     * setup() takes the activity through its lifecycle, so it can host the progress and alert
     * dialogs.
     */
    private val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
    private val bols get() = AppComponentHolder.getComponent().bolStore()
    private val containers get() = AppComponentHolder.getComponent().containerStore()
    private lateinit var standIn: StandIn
    /**
     * Counts the callback runs of non-manual syncs, so a test can tell whether the callback has
     * fired before or after the error dialog is dismissed.
     */
    private var finished = 0

    @Before
    fun start() {
        // StandIn points the app at its server in its constructor, so it must exist before
        // register() sends any request.
        standIn = StandIn(app)
        standIn.register()
        // The stores learn of a step's writes on the main thread, which on a device has done so
        // long before the next reply comes over the network; loopback alone is faster.
        standIn.server.setLatency(100)
    }

    @After
    fun stop() = standIn.stop()

    /** What another device of the company puts on the server. */
    private fun post(path: String, body: String): JSONObject = JSONObject(HttpRequests().request(app, AppComponentHolder.getComponent().containerApiUrl,
        path, HttpRequests.HttpMethod.POST, HttpRequests.NetworkMode.GENERIC, body, true).body)

    private fun serverContainers() = JSONArray(HttpRequests().request(app, AppComponentHolder.getComponent().containerApiUrl,
        "/containers", HttpRequests.HttpMethod.GET, HttpRequests.NetworkMode.GENERIC, "", true).body)

    /**
     * Returns the server id of the first entry in created_bill_of_ladings, and serverContainer
     * does the same with created_containers.
     */
    private fun serverBol(name: String) = post("/bill_of_ladings", """{"bill_of_ladings":[{"name":"$name"}]}""")
        .getJSONArray("created_bill_of_ladings").getJSONObject(0).getInt("id")

    private fun serverContainer(name: String, bolId: Int) = post("/containers", """{"containers":[{"name":"$name","bol_id":$bolId}]}""")
        .getJSONArray("created_containers").getJSONObject(0).getInt("id")

    /**
     * Starts a sync from the activity as MainMenu does (manual: progress and error dialogs; the
     * start-up one: neither, with a callback) and waits for its last step, the main thread
     * running meanwhile as on a device.
     */
    private fun sync(manual: Boolean = true) {
        // A manual sync passes true twice, while the start-up sync passes false twice plus a
        // callback that counts into finished.
        if (manual) SyncController(activity, true, true).start()
        else SyncController(activity, false, false) { finished++ }.start()
        awaitSteps()
    }

    private fun awaitSteps() {
        // The loop keeps idling the main looper until an empty task on the default executor is
        // done, so work posted to the main thread meanwhile keeps running. The last idle runs
        // whatever was posted at the end.
        val done = ExecutorProvider.getDefaultExecutor(false).submit {}
        while (!done.isDone) shadowOf(Looper.getMainLooper()).idle()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * requireViewById throws if the latest dialog has no alertMessage view, so a missing dialog
     * fails loudly.
     */
    private fun shownMessage() = ShadowDialog.getLatestDialog().requireViewById<TextView>(IdRes.alertMessage).text.toString()

    @Test
    fun syncFetchesUploadsWhatWasAddedAndAppliesTheServersFeatures() {
        val b1 = serverBol("B1")
        val c1 = serverContainer("C1", b1)
        // COPY_DB is off before the sync and asserted on after it, which shows the sync applies
        // the server's feature list.
        standIn.server.setFeatures("Co", "add_containers_in_app", "copy_db")
        // The last argument 300 comes back as logLength 3.0 in the assortment cache once the sync
        // has run.
        standIn.server.addAssortment("Co", "Pine 3 m", 2, 300)
        // B2, C2 and C3 are created locally before the sync and must end with server ids.
        addContainersInDialog(activity, "B2", "C2", "C3")
        // company_name is removed so that its reappearance shows the sync wrote it back.
        SharedPrefs.getAccountPrefs(app).edit().remove("company_name").commit()
        assertFalse(FeatureFlags.isEnabled(Feature.COPY_DB))

        SyncController(activity, true, true).start()
        // The latest dialog right after start() is the progress dialog, and it is checked before
        // awaitSteps lets the sync finish.
        val progress = ShadowDialog.getLatestDialog()
        assertEquals(app.getString(R.string.syncing), progress.requireViewById<TextView>(R.id.progressMessageView).text.toString())
        awaitSteps()
        assertFalse(progress.isShowing)

        val storedBols = bols.getAllBols().associateBy { it.name }
        assertEquals(b1, storedBols.getValue("B1").id)
        val b2 = storedBols.getValue("B2")
        // A positive id and a cleared offline flag show B2 was uploaded and its local record took
        // the server id.
        assertTrue(b2.id > 0 && !b2.isOffline)
        val stored = containers.getAllContainers().associateBy { it.name }
        assertEquals(setOf("C1", "C2", "C3"), stored.keys)
        assertEquals(c1, stored.getValue("C1").id)
        assertTrue(stored.values.all { it.id > 0 && !it.isOffline && !it.isHidden })
        // C3 points at B2's server id, so the container's bill reference was rewritten after B2
        // was uploaded.
        assertEquals(b2.id, stored.getValue("C3").billOfLadingId)
        val onServer = (0 until serverContainers().length()).map { serverContainers().getJSONObject(it) }
        assertEquals(stored.getValue("C2").id, onServer.single { it.getString("name") == "C2" }.getInt("id"))
        assertEquals(b2.id, onServer.single { it.getString("name") == "C3" }.getInt("bill_of_lading_id"))

        assertTrue(FeatureFlags.isEnabled(Feature.COPY_DB))
        assertEquals("Co", SharedPrefs.getAccountPrefs(app).getString("company_name", null))
        assertTrue(SharedPrefs.getAccountPrefs(app).contains("last_online"))
        val assortment = BaseComponentHolder.getComponent().assortmentCache().getAssortments().single()
        assertEquals("Pine 3 m", assortment.name)
        assertEquals(3.0f, assortment.logLength.toFloat())
        // The sync ends by starting UploadService, which is seen as the next started service of
        // the application.
        assertEquals(UploadService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
    }

    @Test
    fun serverIdsReplaceLocalOnesAndGoneRowsAreHidden() {
        val b1 = serverBol("B1")
        val c5 = serverContainer("C5", b1)
        sync()
        // Meanwhile another device adds B2 with C2, and this one the same names, offline.
        val b2 = serverBol("B2")
        val c2 = serverContainer("C2", b2)
        // These local B2 and C2 carry the same names as the server rows, and they must end with
        // the server ids b2 and c2 rather than as duplicates.
        addContainersInDialog(activity, "B2", "C2")
        // C5 was added here while the last sync was between its upload and its fetch, with a
        // measurement already; and a bill and a container the server has since removed.
        val temp = containers.getNewContainerIds(1).single()
        // C5 gets a temporary id from getNewContainerIds, is flagged offline and sits under b1.
        containers.upsertContainers(listOf(Reading().apply { setCode(temp); setLabel("C5"); setBillOfLadingId(b1); setOffline(true) }))
        val store = AppComponentHolder.getComponent().measurementStore()
        // The measurement references the temporary id, and after the sync its containerId must
        // follow the container to c5.
        val measurement = Measurement().apply { containerId = temp; pictureName = "p"; extension = "jpg" }.also { store.putMeasurement(it) }
        // Codes 900 and 901 exist only locally and are not offline, so the sync treats them as
        // rows the server no longer has.
        bols.upsertBols(listOf(Toggle().apply { setCode(900); setLabel("Gone"); setHidden(false) }))
        containers.upsertContainers(listOf(Reading().apply { setCode(901); setLabel("Gone"); setBillOfLadingId(b1); setOfflineFlag(0) }))

        sync()

        assertEquals(b2, bols.getAllBols().single { it.name == "B2" }.id)
        assertEquals(c2, containers.getAllContainers().single { it.name == "C2" }.id)
        assertEquals(c5, containers.getAllContainers().single { it.name == "C5" }.id)
        assertEquals(c5, store.get(measurement.id!!).containerId)
        assertTrue(bols[900].isHidden)
        assertTrue(containers[901].isHidden)
        // The server still holds only C5 and C2, so the local C5 and C2 were matched rather than
        // uploaded again, and Gone was not sent.
        assertEquals(2, serverContainers().length())
    }

    @Test
    fun aContainerWithoutABillHasItsThumbnailFolderDirectlyUnderThumbnails() {
        // No bill id is set, so the folder is Thumbnails/C7/ directly under the files directory.
        val container = Reading().apply { setCode(7); setLabel("C7") }
        assertEquals(FilePaths.getFilesDirPath(app) + "/Thumbnails/C7/", ContainerPaths.getContainerDir(app, container))
    }

    @Test
    fun serverRefusalsShowTheirDialogs() {
        // The valid token is kept so it can be restored for the 402 half of the test.
        val token = SharedPrefs.getAccountPrefs(app).getString("auth_token", null)
        SharedPrefs.getAccountPrefs(app).edit().putString("auth_token", "unknown").commit()
        // Even a start-up sync, which shows no progress dialog, shows the account error dialog.
        sync(manual = false)
        assertEquals(app.getString(R.string.account_error_warning, 401), shownMessage())
        assertEquals(401, SharedPrefs.getAccountPrefs(app).getInt("api_error", 0))
        // No bills are stored, so the refusal ends the sync before anything is fetched.
        assertTrue(bols.getAllBols().isEmpty())
        // The callback waits for the dialog: finished goes to 1 only after dismiss() and an idle
        // of the main looper.
        assertEquals(0, finished)
        ShadowDialog.getLatestDialog().dismiss()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1, finished)

        SharedPrefs.getAccountPrefs(app).edit().putString("auth_token", token).commit()
        standIn.server.markUnpaid("Co")
        sync()
        assertTrue(shownMessage().startsWith("Payment due"))
        assertEquals(402, SharedPrefs.getAccountPrefs(app).getInt("api_error", 0))
    }

    @Test
    fun withoutAnAllowedNetworkNothingStarts() {
        val connectivity = shadowOf(app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager)
        // A null active network means there is no connection at all.
        connectivity.setActiveNetworkInfo(null)
        sync()
        assertEquals(app.getString(R.string.you_currently_have_no_internet_connection), shownMessage())

        SharedPrefs.getDefaultPrefs(app).edit().putBoolean("sync_wifi_only", true).commit()
        connectivity.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
            ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED))
        // A bill exists on the server, so the empty store after the sync shows nothing was
        // fetched.
        serverBol("B1")
        sync()
        assertEquals(app.getString(R.string.warning_not_connected_wifi), shownMessage())
        assertTrue(bols.getAllBols().isEmpty())
        // No UploadService was started either.
        assertNull(shadowOf(app).nextStartedService)
    }
}

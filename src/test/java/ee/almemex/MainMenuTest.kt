/*
 * Robolectric tests of the main menu activity: start-up storage migration and the sync that
 * follows, low-storage warnings, blocking of measuring after a server error or too long offline,
 * the screens opened by the buttons and the overflow, and ending the app by logo taps. Before each
 * test, storage is given ample space and the app component's stores get one bill of lading (code
 * 1) with one container (code 10). Most tests build the menu as after a restart. Background work
 * is awaited with waitFor, which polls while running the main looper. Tests that sync register a
 * StandIn and stop it in a finally block, and they detect that a sync finished through last_online
 * appearing in the account preferences.
 */
package ee.almemex

import android.Manifest
import android.app.Application
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.ListView
import android.widget.TextView
import app.content.AppComponentHolder
import app.feature.SharedPrefsFeatures
import app.geometry.Measurement
import app.geometry.Reading
import app.geometry.Toggle
import app.sync.StandIn
import app.util.DeviceUtils
import app.util.SharedPrefs
import ee.almeMexContainer.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowPopupMenu
import org.robolectric.shadows.ShadowStatFs

@RunWith(RobolectricTestRunner::class)
class MainMenuTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    /**
     * Account preferences: tests set api_error and the migration and offline flags here and watch
     * last_online.
     */
    private val account = SharedPrefs.getAccountPrefs(app)

    /** Free blocks (of 4 kB) on the app's storage, which Robolectric's device reports empty. */
    private fun storageWithFreeBlocks(blocks: Int) =
        ShadowStatFs.registerStats(app.getExternalFilesDir(null), 1_000_000, blocks, blocks)

    @Before
    fun storageWithSpace() {
        // At 4 kB a block, 500,000 free blocks are about 2 GB, enough that no warning shows.
        storageWithFreeBlocks(500_000)
        // A bill of lading with one container to measure.
        val component = AppComponentHolder.getComponent()
        component.getBolStore().upsertBols(listOf(Toggle().apply { setCode(1); setLabel("BOL 1") }))
        // billOfLadingId = 1 links the container to the seeded bill of lading; the capture test
        // expects containerId 10.
        component.getContainerStore().upsertContainers(listOf(Reading().apply { setCode(10); setLabel("MSKU 1"); billOfLadingId = 1 }))
        idle()
    }

    /**
     * Runs every task already queued on the main looper; nothing runs there between calls.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun waitFor(condition: () -> Boolean) {
        // The wait is capped at 15 s, after which check throws IllegalStateException("timed out").
        val end = System.currentTimeMillis() + 15_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            // Sleeping lets background threads move on, and idle then runs the callbacks they
            // posted to the main thread.
            Thread.sleep(20)
            idle()
        }
    }

    /** The menu as the launcher opens it after a restart: no tutorial and no start-up queue. */
    private fun restartedMenu() =
        Robolectric.buildActivity(MainMenu::class.java, Intent(app, MainMenu::class.java).putExtra("is_restart", true)).setup()

    private fun chooseInOverflow(menu: MainMenu, item: Int) {
        menu.findViewById<View>(R.id.overlay_image_button)!!.performClick()
        val popup = ShadowPopupMenu.getLatestPopupMenu()
        // The popup's listener is called directly with the item looked up by id; an id that is not
        // in the menu gives a null item.
        shadowOf(popup).onMenuItemClickListener.onMenuItemClick(popup.menu.findItem(item))
        idle()
    }

    @Test
    fun startUpMovesTheMeasurementsWithProgressThenSyncsQuietly() {
        val standIn = StandIn(app)
        try {
            standIn.register()
            // Storage permissions are granted so the migration runs instead of a permission
            // request.
            shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
            val store = AppComponentHolder.getComponent().measurementStore()
            // Five measurements of container 10, named p0 to p4, are the data the migration has to
            // move.
            repeat(5) { store.putMeasurement(Measurement().apply { containerId = 10; pictureName = "p$it" }) }
            account.edit().putBoolean("is_scoped_storage_migration_required", true).commit()

            // Built without is_restart, so the start-up queue runs: migration first, then sync.
            Robolectric.buildActivity(MainMenu::class.java).setup()
            val ok = ShadowDialog.getLatestDialog().findViewById<View>(R.id.alertNeutralButton)!!
            // The dialog's neutral button appears only when the migration is done.
            waitFor { ok.visibility == View.VISIBLE }
            assertTrue(account.getBoolean("is_scoped_storage_migration_completed", false))
            // The sync waits for the migration dialog to go.
            assertFalse(account.contains("last_online"))

            // Dismissing the migration dialog is what lets the waiting sync start.
            ok.performClick()
            waitFor { account.contains("last_online") }
        } finally {
            standIn.stop()
        }
    }

    @Test
    fun fullStorageIsToldAtTheStartAndStopsMeasuring() {
        // 20,000 blocks (about 80 MB) give the low-space message; 1,000 blocks (about 4 MB) give
        // the critical one and block measuring.
        storageWithFreeBlocks(20_000)
        restartedMenu()
        assertEquals(app.getString(R.string.file_storage_space_low),
            ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.alertMessage)!!.text.toString())

        storageWithFreeBlocks(1_000)
        val menu = restartedMenu().get()
        assertEquals(app.getString(R.string.no_sd_card_file_storage_space_critical),
            ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.alertMessage)!!.text.toString())
        menu.findViewById<View>(R.id.overlay_linear_layout_1)!!.performClick()
        assertEquals(app.getString(R.string.storage_space_critical),
            ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.alertMessage)!!.text.toString())
        // Nothing was started, so the critical storage dialog replaced the capture flow.
        assertNull(shadowOf(menu).nextStartedActivity)
    }

    @Test
    fun aServerErrorOrTooLongOfflineStopsMeasuring() {
        // With all permissions granted, the refusal comes from the account flags and not from a
        // permission request.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val menu = restartedMenu().get()
        fun startMeasuring(): String {
            menu.findViewById<View>(R.id.overlay_linear_layout_1)!!.performClick()
            idle()
            assertNull(shadowOf(menu).nextStartedActivityForResult)
            return ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.alertMessage)!!.text.toString()
        }

        // The 402 code is formatted into the message. The error is then removed and the offline
        // flag set, which gives the go-online message.
        account.edit().putInt("api_error", 402).commit()
        assertEquals(app.getString(R.string.measuring_disabled_api_error, 402), startMeasuring())
        account.edit().remove("api_error").putBoolean("measurement_disabled_last_online", true).commit()
        assertEquals(app.getString(R.string.measuring_disabled_go_online), startMeasuring())
    }

    @Test
    fun menuActionsOpenTheirScreens() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val controller = restartedMenu()
        val menu = controller.get()
        fun tap(id: Int): Intent {
            menu.findViewById<View>(id)!!.performClick()
            idle()
            val started = shadowOf(menu).nextStartedActivity
            // Pausing and resuming before the next tap mimics the return from the screen that was
            // opened.
            controller.pause().resume()
            return started
        }

        // Start measuring: the chosen container goes to the capture screen.
        menu.findViewById<View>(R.id.overlay_linear_layout_1)!!.performClick()
        val list = ShadowDialog.getLatestDialog().findViewById<ListView>(R.id.container_selector_list)!!
        // Item 0 is the only seeded container.
        list.performItemClick(null, 0, list.adapter.getItemId(0))
        val capture = shadowOf(menu).nextStartedActivityForResult
        assertEquals(CaptureActivity::class.java.name, capture.intent.component!!.className)
        // The capture screen is opened for request code 3 and gets the measurement for container
        // 10.
        assertEquals(3, capture.requestCode)
        assertEquals(10, (capture.intent.getSerializableExtra("measurement") as Measurement).containerId)
        controller.pause().resume()

        assertEquals(ResultsActivity::class.java.name, tap(R.id.overlay_linear_layout_2).component!!.className)
        val site = tap(R.id.overlay_button)
        // The site button opens the fixed address in a view intent.
        assertEquals(Intent.ACTION_VIEW, site.action)
        assertEquals("http://app.example/", site.dataString)
        assertEquals(YouTubeTutorialActivity::class.java.name, tap(R.id.overlay_text_view_3).component!!.className)

        // The overflow: adding containers only with the feature, syncing always.
        menu.findViewById<View>(R.id.overlay_image_button)!!.performClick()
        val items = ShadowPopupMenu.getLatestPopupMenu().menu
        // Without the add_containers_in_app feature key, export_stream is missing while
        // export_settings is always there.
        assertNull(items.findItem(R.id.export_stream))
        assertNotNull(items.findItem(R.id.export_settings))

        chooseInOverflow(menu, R.id.open)
        val about = ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.alertMessage)!!.text.toString()
        // The about dialog's text includes the device id.
        assertTrue(about.contains(DeviceUtils.getDeviceId(app)))
        chooseInOverflow(menu, R.id.duplicate)
        assertEquals(AccountSettingsActivity::class.java.name, shadowOf(menu).nextStartedActivity.component!!.className)
    }

    @Test
    fun overflowAddsContainersAndSyncsAndQuickLogoTapsEndTheApp() {
        val standIn = StandIn(app)
        try {
            standIn.register()
            // This key adds export_stream to the overflow, and choosing it shows the fragment
            // tagged fragment_add_containers.
            SharedPrefsFeatures.applyFeatureKeys(listOf("add_containers_in_app"))
            val menu = restartedMenu().get()

            chooseInOverflow(menu, R.id.export_stream)
            assertNotNull(menu.supportFragmentManager.findFragmentByTag("fragment_add_containers"))

            chooseInOverflow(menu, R.id.export_settings)
            // export_settings starts a sync behind a progress dialog showing the syncing text.
            assertEquals(menu.getString(R.string.syncing),
                ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.progressMessageView)!!.text.toString())
            waitFor { account.contains("last_online") }
        } finally {
            standIn.stop()
        }

        // The fifth quick tap on the logo ends the process; a security manager stops it here.
        class ExitCalled : SecurityException()
        val menu = restartedMenu().get()
        val logo = menu.findViewById<View>(R.id.overlay_image_view)!!
        // checkPermission allows everything, while checkExit throws ExitCalled, so System.exit
        // leaves the test JVM running.
        System.setSecurityManager(object : SecurityManager() {
            override fun checkPermission(perm: java.security.Permission) {}
            override fun checkExit(status: Int) = throw ExitCalled()
        })
        try {
            // Taps with no clock advance between them count as quick; four do not end the app.
            repeat(4) { logo.performClick() }
            assertFalse(menu.isFinishing)
            try {
                logo.performClick()
                fail("the app did not end")
            } catch (expected: ExitCalled) {
            }
            // The menu is already finishing when the exit is attempted.
            assertTrue(menu.isFinishing)
        } finally {
            // Clearing the security manager lets later tests exit normally.
            System.setSecurityManager(null)
        }
    }
}

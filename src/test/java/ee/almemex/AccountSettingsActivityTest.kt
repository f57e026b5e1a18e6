/*
 * Drives the account settings screen through Robolectric after a registration in the shared
 * component graph. It checks the shown e-mail, device id and language, the two linked Wi-Fi
 * toggles, the storage choice and the close button. It also covers a hidden ten-tap database
 * export and import behind a feature key, and a language switch. That switch saves the locale,
 * ends the process and opens the launcher. List dialogs are reached through the latest dialog's
 * message frame.
 */
package ee.almemex

import android.app.Application
import android.os.Looper
import android.view.View
import android.widget.CheckBox
import android.widget.FrameLayout
import android.widget.ListView
import android.widget.TextView
import app.content.BaseComponentHolder
import app.feature.SharedPrefsFeatures
import app.locale.SpanishLocale
import app.util.DeviceUtils
import app.util.SharedPrefs
import app.util.listStorageOptions
import ee.almeMexContainer.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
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
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class AccountSettingsActivityTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private val prefs = SharedPrefs.getDefaultPrefs(app)

    @Before
    fun registered() {
        // Each test starts registered, so the screen has an e-mail to show and account prefs to
        // write the storage choice into.
        BaseComponentHolder.getComponent().registrationStore.completeRegistration(app, "tok", "ann@co.example", "Ann", "Co", false, null)
    }

    /**
     * setup() runs create, start and resume, so the views and their click listeners exist before
     * the clicks.
     */
    private fun open() = Robolectric.buildActivity(AccountSettingsActivity::class.java).setup().get()

    private fun text(settings: AccountSettingsActivity, id: Int) = settings.findViewById<TextView>(id)!!.text.toString()

    /** The list a dialog shows in its message frame. */
    private fun dialogList() =
        ShadowDialog.getLatestDialog().findViewById<FrameLayout>(R.id.alertMessageLayout)!!.getChildAt(0) as ListView

    @Test
    fun showsTheAccountAndSavesTheTogglesAndTheStorage() {
        val settings = open()
        assertEquals("ann@co.example", text(settings, R.id.settings_text_view_1))
        assertEquals(DeviceUtils.getDeviceId(app), text(settings, R.id.settings_text_view_9))
        // No locale has been saved in this test, so the language row reads English.
        assertEquals("English", text(settings, R.id.settings_text_view_2))

        // Sync on Wi-Fi only brings uploads with it; uploads off takes sync along.
        settings.findViewById<View>(R.id.settings_check_box)!!.performClick()
        assertTrue(prefs.getBoolean("sync_wifi_only", false))
        assertTrue(prefs.getBoolean("upload_wifi_only", false))
        assertTrue(settings.findViewById<CheckBox>(R.id.settings_check_box_2)!!.isChecked)
        settings.findViewById<View>(R.id.settings_check_box_2)!!.performClick()
        assertFalse(prefs.getBoolean("sync_wifi_only", true))
        assertFalse(settings.findViewById<CheckBox>(R.id.settings_check_box)!!.isChecked)

        settings.findViewById<View>(R.id.settings_linear_layout_1)!!.performClick()
        // Clicking row 0 picks the first storage option. The saved path is compared with the first
        // entry of listStorageOptions, so both lists must come in the same order.
        dialogList().performItemClick(null, 0, 0)
        assertEquals(listStorageOptions(app)[0].path, SharedPrefs.getAccountPrefs(app).getString("accessibleFileStorage", null))
        assertEquals(app.getString(R.string.storage) + ": 0", text(settings, R.id.settings_text_view_6))

        settings.findViewById<View>(R.id.settings_button)!!.performClick()
        assertTrue(settings.isFinishing)
    }

    @Test
    fun tenQuickTapsExportAndImportTheDatabase() {
        // The copy_db key is applied before the screen opens, so the taps below see that feature
        // enabled.
        SharedPrefsFeatures.applyFeatureKeys(listOf("copy_db"))
        val settings = open()
        val email = settings.findViewById<View>(R.id.settings_relative_layout_1)!!
        // Nine taps give no toast and the tenth exports, so the threshold is exactly ten taps.
        repeat(9) { email.performClick() }
        assertEquals(null, ShadowToast.getTextOfLatestToast())
        email.performClick()
        assertEquals("Database exported", ShadowToast.getTextOfLatestToast())

        // The device-id row imports after its own ten taps, reading the backup the export above
        // wrote.
        val deviceId = settings.findViewById<View>(R.id.settings_relative_layout_3)!!
        repeat(10) { deviceId.performClick() }
        assertEquals("Database imported", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun anotherLanguageIsSavedAndTheAppRestartsAtTheLauncher() {
        val settings = open()
        settings.findViewById<View>(R.id.settings_linear_layout)!!.performClick()
        val list = dialogList()
        val spanish = (0 until list.adapter.count).first { list.adapter.getItem(it) is SpanishLocale }

        // The restart ends the process; a security manager stops it here.
        class ExitCalled : SecurityException()
        // The replacement manager allows every permission so the test keeps running. It turns only
        // an exit into ExitCalled.
        System.setSecurityManager(object : SecurityManager() {
            override fun checkPermission(perm: java.security.Permission) {}
            override fun checkExit(status: Int) = throw ExitCalled()
        })
        try {
            list.performItemClick(null, spanish, spanish.toLong())
            fail("the app did not restart")
        } catch (expected: ExitCalled) {
        } finally {
            // Resetting the manager in finally keeps it from lasting past this test, even when
            // fail() throws.
            System.setSecurityManager(null)
        }
        // This runs the work the click posted to the main looper before the saved locale and the
        // started activity are checked.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("Español", prefs.getString("locale", null))
        assertTrue(settings.isFinishing)
        assertEquals(LauncherActivity::class.java.name, shadowOf(settings).nextStartedActivity.component!!.className)
    }
}

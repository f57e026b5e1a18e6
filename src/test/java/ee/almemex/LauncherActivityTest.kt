/*
 * Robolectric tests that drive the launcher activity along its start-up routes: registration from
 * a link, the intro slides, storing the version after an upgrade, and going straight to the main
 * menu. Each test first seeds the default preferences, then builds the launcher with launch(). It
 * reads what the launcher started from its shadow and hands results back with receiveResult, so
 * the order is always start, inspect, then deliver the result. chooseInIntro plays out the intro
 * screen in its own activity and returns that screen's result code to the launcher.
 */
package ee.almemex

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.net.Uri
import android.view.View
import app.content.BaseComponentHolder
import app.util.DeviceUtils
import app.util.SharedPrefs
import ee.almeMexContainer.R
import ee.almemex.registration.RegistrationActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LauncherActivityTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    /**
     * The launcher writes intro_completed here, so the tests seed and check flags in this store.
     */
    private val prefs = SharedPrefs.getDefaultPrefs(app)

    /**
     * setup() runs create, start and resume, so the launcher has already chosen and started its
     * next screen when this returns.
     */
    private fun launch(intent: Intent = Intent(app, LauncherActivity::class.java)) =
        Robolectric.buildActivity(LauncherActivity::class.java, intent).setup().get()

    /** The intro screen as the launcher starts it, left with the given choice. */
    private fun chooseInIntro(launcher: LauncherActivity, choice: Int) {
        // This takes the next activity started for a result; if the intro was not started, it is
        // null and the next line fails.
        val intro = shadowOf(launcher).nextStartedActivityForResult
        assertEquals(IntroSlideActivity::class.java.name, intro.intent.component!!.className)
        assertEquals(4, intro.requestCode)
        val slides = Robolectric.buildActivity(IntroSlideActivity::class.java, intro.intent).setup().get()
        // The choice is a view id inside the intro screen, and clicking it must finish that
        // screen.
        slides.findViewById<View>(choice)!!.performClick()
        assertTrue(slides.isFinishing)
        // The slides' own result code is returned with no data, as if the intro screen had closed.
        shadowOf(launcher).receiveResult(intro.intent, shadowOf(slides).resultCode, null)
    }

    @Test
    fun freshInstallRegistersWithTheLinkedPassphraseThenTheTutorialChoiceOpensTheMenu() {
        val link = Intent(app, LauncherActivity::class.java).setData(Uri.parse("https://app.example/join?companyPassphrase=secret"))
        val launcher = launch(link)
        val registration = shadowOf(launcher).nextStartedActivityForResult
        assertEquals(RegistrationActivity::class.java.name, registration.intent.component!!.className)
        // The link's companyPassphrase query value has to reach registration as the
        // company_passphrase extra.
        assertEquals("secret", registration.intent.getStringExtra("company_passphrase"))

        // RESULT_OK is a finished registration, after which the launcher opens the intro.
        shadowOf(launcher).receiveResult(registration.intent, Activity.RESULT_OK, null)
        chooseInIntro(launcher, R.id.btn_tutorials)
        val menu = shadowOf(launcher).nextStartedActivity
        assertEquals(MainMenu::class.java.name, menu.component!!.className)
        assertTrue(menu.getBooleanExtra("start_tutorial", false))
        assertTrue(prefs.getBoolean("intro_completed", false))
        assertTrue(launcher.isFinishing)
    }

    @Test
    fun introComesBackUntilAChoiceIsMade() {
        // With registration marked done, a launch goes straight to the intro.
        prefs.edit().putBoolean("registration_completed", true).commit()
        val first = launch()
        val intro = shadowOf(first).nextStartedActivityForResult
        // A cancelled intro finishes the launcher without setting intro_completed, so the next
        // launch shows the intro again.
        shadowOf(first).receiveResult(intro.intent, Activity.RESULT_CANCELED, null)
        assertTrue(first.isFinishing)
        assertFalse(prefs.getBoolean("intro_completed", false))

        val second = launch()
        chooseInIntro(second, R.id.text_skip_tutorial)
        val menu = shadowOf(second).nextStartedActivity
        assertEquals(MainMenu::class.java.name, menu.component!!.className)
        assertFalse(menu.getBooleanExtra("start_tutorial", false))
    }

    @Test
    fun afterAnUpgradeTheVersionIsStoredAndARestartGoesStraightToTheMenu() {
        // The stored version 23 stands for an older install; after the launch it must equal the
        // current version code, and is_restart must be passed on to the menu.
        prefs.edit().putBoolean("first_launch", false).putInt("app_version", 23)
            .putBoolean("registration_completed", true).putBoolean("intro_completed", true).commit()
        val launcher = launch(Intent(app, LauncherActivity::class.java).putExtra("is_restart", true))
        assertEquals(DeviceUtils.getVersionCode(app), prefs.getInt("app_version", -1))
        val menu = shadowOf(launcher).nextStartedActivity
        assertEquals(MainMenu::class.java.name, menu.component!!.className)
        assertTrue(menu.getBooleanExtra("is_restart", false))
        assertTrue(launcher.isFinishing)
    }

    @Test
    fun aRegisteredDeviceStartsAgainToTheMenu() {
        launch()
        // what the registration screen leaves: the account in the real store, registration done
        val store = BaseComponentHolder.component.registrationStore
        // The account id returned by completeRegistration is validated in the same store, which is
        // the state a finished registration leaves.
        store.validateAccountId(app, store.completeRegistration(app, "tok", "a@acme.example", "Phone", "Acme", false, null))
        prefs.edit().putBoolean("registration_completed", true).putBoolean("intro_completed", true).commit()

        val second = launch()
        // With an account and both flags set, neither registration nor the intro comes first.
        assertEquals(MainMenu::class.java.name, shadowOf(second).nextStartedActivity.component!!.className)
    }
}

/*
 * Drives RegistrationActivity under Robolectric against a StandInServer whose url is put into the
 * ServerSetting system property before each test and put back after it. Each test starts the
 * activity through start, with or without a company passphrase extra. It then types, clicks and
 * follows links through helpers that look only at shown views. Finally it checks field errors,
 * dialog messages, the activity's result and what was written to the account and default shared
 * preferences. Results that arrive later are awaited with waitFor, which polls a condition while
 * running the main looper.
 */
package ee.almemex.registration

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.os.Looper
import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import app.registration.CompanyRegistrationFragment
import app.res.IdRes
import app.res.StringRes
import app.util.ServerSetting
import app.util.SharedPrefs
import ee.almemex.server.StandInServer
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

@RunWith(RobolectricTestRunner::class)
class RegistrationActivityTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private lateinit var server: StandInServer
    /**
     * The property's value before the test, written back in stopServer so later tests see the
     * setting they started with.
     */
    private lateinit var savedSetting: String
    private lateinit var activity: RegistrationActivity
    /**
     * Kept so recreatedScreensKeepTheirPlace can recreate the running activity and get the new
     * instance from it.
     */
    private lateinit var controller: org.robolectric.android.controller.ActivityController<RegistrationActivity>

    @Before
    fun startServer() {
        server = StandInServer.start(0)
        savedSetting = System.getProperty(ServerSetting.PROPERTY)
        // Set before any test calls start, so the activity is created with the property already
        // pointing at this server.
        System.setProperty(ServerSetting.PROPERTY, server.url)
    }

    @After
    fun stopServer() {
        server.stop()
        System.setProperty(ServerSetting.PROPERTY, savedSetting)
    }

    /** As LauncherActivity starts it. */
    private fun start(passphrase: String?) {
        // setup() takes the activity through create, start and resume, so the first screen is laid
        // out by the time start returns.
        val intent = Intent(app, RegistrationActivity::class.java)
        // Without the extra the connect form opens empty; with it the activity goes on without any
        // click, as the first test shows.
        if (passphrase != null) intent.putExtra("company_passphrase", passphrase)
        controller = Robolectric.buildActivity(RegistrationActivity::class.java, intent).setup()
        activity = controller.get()
    }

    private fun waitFor(done: () -> Boolean) {
        // Gives up after 10 seconds with the IllegalStateException from check, so a condition that
        // never holds fails the test instead of hanging it.
        val end = System.currentTimeMillis() + 10000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            // Each round sleeps 10 ms and then runs the tasks queued on the main looper, where
            // results posted back to the screen are handled.
            Thread.sleep(10)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    /** The shown view with the id: the connect form and the new account page both have an ed_email. */
    @Suppress("UNCHECKED_CAST")
    private fun <T : View> view(id: Int): T = find(activity.window.decorView, id) as T
    /**
     * Depth-first search that accepts a view only when it is shown, so of two views with the same
     * id the one on screen is found; it gives null when none matches.
     */
    private fun find(v: View, id: Int): View? = if (v.id == id && v.isShown) v
        else (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it), id) } }
    private fun edit(id: Int, text: String) = view<EditText>(id).setText(text)
    private fun error(id: Int) = view<EditText>(id).error?.toString()
    /**
     * Runs the main looper after the click so work the click posts, such as a page change, is done
     * before the next step looks for views.
     */
    private fun click(id: Int) = view<View>(id).performClick().also { shadowOf(Looper.getMainLooper()).idle() }
    /**
     * Fires the last ClickableSpan in the text, as a tap on that link would; the text has to be
     * Spanned and hold at least one span, or this throws.
     */
    private fun clickLink(id: Int) = view<TextView>(id).let { (it.text as Spanned).getSpans(0, it.text.length, ClickableSpan::class.java).last().onClick(it) }
        .also { shadowOf(Looper.getMainLooper()).idle() }
    /**
     * Null while no dialog is showing, so waitFor can poll it before the dialog appears.
     */
    private fun dialogMessage() = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.findViewById<TextView>(IdRes.alertMessage)?.text?.toString()
    private fun string(id: Int) = app.getString(id)
    /**
     * A getter, so each assertion reads the account preferences as they are at that moment.
     */
    private val account get() = SharedPrefs.getAccountPrefs(app)

    @Test
    fun passphraseFromTheLinkConnectsToTheCompanyAccount() {
        server.createCompany("Acme Timber", "oak-42")
        start("oak-42")

        // No click is needed: the passphrase extra alone makes the activity connect and finish.
        waitFor { activity.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        assertEquals("oak-42", view<EditText>(IdRes.ed_passphrase).text.toString())
        assertEquals("Acme Timber", account.getString("company_name", null))
        assertTrue(account.getString("auth_token", "")!!.isNotEmpty())
        // Connecting to an existing company stores false here, unlike the new-account path, which
        // stores true.
        assertFalse(account.getBoolean("registered_as_new_account", true))
        assertTrue(SharedPrefs.getDefaultPrefs(app).getBoolean("registration_completed", false))
    }

    @Test
    fun newAccountWithCountryCompanyPhoneAndCoupon() {
        start(null)
        clickLink(IdRes.text_create_new_account)
        edit(IdRes.ed_name, "Ann Lee")
        edit(IdRes.ed_email, "ann@lee.example")
        edit(IdRes.ed_password, "Larch-2024x")
        // button_submit belongs to the first new-account page; the second page submits with
        // btn_submit.
        click(IdRes.button_submit)

        val country = view<Spinner>(IdRes.spn_country)
        // Finds the spinner position whose Country has code EE; first throws if the list holds
        // none.
        country.setSelection((0 until country.count).first { (country.getItemAtPosition(it) as app.geometry.Country).code == "EE" })
        // The listener is called directly with id 66, and the last assertion of this test finds
        // "66" stored as reg_country, so the stored value is this id argument.
        country.onItemSelectedListener!!.onItemSelected(country, null, country.selectedItemPosition, 66)
        // Choosing a country fills the phone field with its dial code and a trailing space.
        assertEquals("+372 ", view<EditText>(IdRes.ed_phone).text.toString())
        edit(IdRes.ed_phone, "+372 5123 4567")
        edit(IdRes.ed_company_name, "Lee Larch")
        click(IdRes.ll_i_have_coupon)
        assertEquals(View.VISIBLE, view<View>(IdRes.ll_coupon).visibility)
        edit(IdRes.ed_promotion_code, "SPRING")
        click(IdRes.btn_submit)
        // The stand-in knows no coupon: its refusal is shown and nothing is stored.
        waitFor { dialogMessage() == "Promotion code is invalid" }
        // The refused registration leaves the activity open and stores no auth token.
        assertFalse(activity.isFinishing)
        assertNull(account.getString("auth_token", null))

        // The refusal dialog is closed before the second try so it does not cover the form.
        ShadowDialog.getLatestDialog().dismiss()
        // With the code cleared the same form is accepted and the activity finishes with
        // RESULT_OK.
        edit(IdRes.ed_promotion_code, "")
        click(IdRes.btn_submit)
        waitFor { activity.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        assertEquals("Lee Larch", account.getString("company_name", null))
        assertEquals("Ann Lee", account.getString("user_name", null))
        assertEquals("ann@lee.example", account.getString("email", null))
        assertTrue(account.getBoolean("registered_as_new_account", false))
        assertTrue(account.getBoolean("registered_trial", false))
        assertEquals("66", SharedPrefs.getDefaultPrefs(app).getString("reg_country", null))
    }

    @Test
    fun theDefaultCountryIsNoEditOfTheCompanyPage() {
        start(null)
        clickLink(IdRes.text_create_new_account)
        edit(IdRes.ed_name, "Ann Lee")
        edit(IdRes.ed_email, "ann@lee.example")
        edit(IdRes.ed_password, "Abcdefgh1!")
        // The page2 fragment is already in the fragment manager before page 1 is submitted, so its
        // listener can be replaced by a counter first; onSubmit is left empty.
        var edits = 0
        (activity.supportFragmentManager.findFragmentByTag("page2") as CompanyRegistrationFragment)
            .setListener(object : CompanyRegistrationFragment.FormListener {
                override fun onUserEdited() { edits++ }
                override fun onSubmit(formData: CompanyRegistrationFragment.FormData) {}
            })
        click(IdRes.button_submit)
        // The page shows the default country and its dial code: no edit yet. The first typing is one.
        assertEquals("+1 ", view<EditText>(IdRes.ed_phone).text.toString())
        // Filling in the default country and its dial code does not count as an edit.
        assertEquals(0, edits)
        edit(IdRes.ed_company_name, "Lee Larch")
        // One setText on the company name is one edit.
        assertEquals(1, edits)
    }

    @Test
    fun connectFormRulesAndAnUnknownPassphrase() {
        start(null)
        // Submitting the empty form marks user name and passphrase as required but gives the email
        // no error, so the email is optional.
        click(IdRes.btn_continue)
        assertEquals(string(StringRes.error_required), error(IdRes.ed_user_name))
        assertNull(error(IdRes.ed_email))
        assertEquals(string(StringRes.error_required), error(IdRes.ed_passphrase))

        edit(IdRes.ed_user_name, " Tablet 3 ")
        edit(IdRes.ed_email, "not-an-address")
        edit(IdRes.ed_passphrase, "pine")
        click(IdRes.btn_continue)
        // Spaces around the user name do not make it invalid.
        assertNull(error(IdRes.ed_user_name))
        // An invalid email still blocks the form when the other fields are valid.
        assertEquals(string(StringRes.error_invalid_email), error(IdRes.ed_email))

        edit(IdRes.ed_email, "")
        click(IdRes.btn_continue)
        // With the email blank the form goes to the server, which does not know the passphrase, so
        // the refusal appears as a dialog.
        waitFor { dialogMessage() == string(StringRes.error_passphrase_invalid) }
        assertFalse(activity.isFinishing)
    }

    @Test
    fun newAccountPageRules() {
        start(null)
        clickLink(IdRes.text_create_new_account)
        click(IdRes.button_submit)
        // This page uses error_field_required, a different string from the connect form's
        // error_required.
        val required = string(StringRes.error_field_required)
        assertEquals(required, error(IdRes.ed_name))
        assertEquals(required, error(IdRes.ed_email))
        // An empty password gets the requirements text rather than the required message.
        assertEquals(string(StringRes.password_requirements), error(IdRes.ed_password))

        edit(IdRes.ed_name, "Ann 2")
        edit(IdRes.ed_email, "ann@")
        click(IdRes.button_submit)
        // A digit in the name makes it invalid.
        assertEquals(string(StringRes.error_invalid_user_name), error(IdRes.ed_name))
        assertEquals(string(StringRes.error_invalid_email), error(IdRes.ed_email))

        // At least 10 characters with a digit, a lower-case and an upper-case letter and a symbol.
        val passwords = mapOf("Abcdefgh1!" to true, "Äbcdefgh1 " to true, "aaaaaaaaa1:" to false, "Abcdefgh1" to false,
            "Abcdefghi!" to false, "ABCDEFGH1!" to false, "Abcdefghi1" to false)
        // "Äbcdefgh1 " passes with a non-ASCII upper-case letter and a space as its symbol; the
        // failing ones lack an upper-case letter, a symbol with only 9 characters, a digit, a
        // lower-case letter and a symbol, in that order.
        for ((password, valid) in passwords) {
            edit(IdRes.ed_password, password)
            click(IdRes.button_submit)
            // The password is the assertion message, so a failure names the case.
            assertEquals(password, if (valid) null else string(StringRes.password_requirements), error(IdRes.ed_password))
        }

        // Valid page 1 leads to page 2: blank company and phone prefix only are required; back returns to page 1.
        edit(IdRes.ed_name, "Ann Lee")
        edit(IdRes.ed_email, "ann@lee.example")
        edit(IdRes.ed_password, "Abcdefgh1!")
        click(IdRes.button_submit)
        click(IdRes.btn_submit)
        assertEquals(required, error(IdRes.ed_company_name))
        assertEquals(required, error(IdRes.ed_phone))
        // The back press pops a page, which only takes effect once the main looper runs.
        activity.onBackPressed()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(view<View>(IdRes.button_submit).isShown)

        // Back from page 1 goes to the connect form, and back from there cancels.
        activity.onBackPressed()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(view<View>(IdRes.btn_continue).isShown)
        activity.onBackPressed()
        // The last back press finishes the activity with RESULT_CANCELED.
        assertTrue(activity.isFinishing)
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).resultCode)
    }

    /** A language change recreates the activity: each screen comes back where it was, with its listeners. */
    @Test
    fun recreatedScreensKeepTheirPlace() {
        start(null)
        clickLink(IdRes.text_create_new_account)
        edit(IdRes.ed_name, "Ann Lee")
        edit(IdRes.ed_email, "ann@lee.example")
        edit(IdRes.ed_password, "Abcdefgh1!")
        click(IdRes.button_submit)
        // Recreated while page 2 is shown; the click below gets its error, so page 2 came back
        // with its submit handling in place.
        activity = controller.recreate().get()
        shadowOf(Looper.getMainLooper()).idle()
        click(IdRes.btn_submit)
        assertEquals(string(StringRes.error_field_required), error(IdRes.ed_company_name))

        activity.onBackPressed()
        activity.onBackPressed()
        // After two back presses the connect form is shown; after recreating it the link still
        // opens page 1.
        activity = controller.recreate().get()
        shadowOf(Looper.getMainLooper()).idle()
        clickLink(IdRes.text_create_new_account)
        assertTrue(view<View>(IdRes.button_submit).isShown)
    }
}

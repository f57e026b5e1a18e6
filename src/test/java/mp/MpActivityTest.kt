/*
 * Runs MpActivity under Robolectric against a PaymentServer offering one SMS service, whose url is
 * stored in the preferences before each test. MpService is set up by hand and bound for the screen
 * through the shadow application. waitFor hands each intent started for MpService to its
 * onStartCommand while running the main looper, so screen and service work together. Tests press
 * the dialog's buttons by view id, then check the sent SMS, the server's requests, the activity's
 * result and billing status, and the status broadcasts in order.
 */
package mp

import android.app.Activity
import android.app.AlertDialog
import android.app.Application
import android.app.Dialog
import android.content.ComponentName
import android.content.ContextWrapper
import android.content.Intent
import android.os.Looper
import android.provider.Settings
import android.telephony.SmsManager
import android.telephony.TelephonyManager
import android.view.View
import android.widget.TextView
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
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import payment.lib.model.Widget
import paymentserver.PaymentServer

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class MpActivityTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private val server = PaymentServer()
    private lateinit var service: MpService
    // The status broadcasts sent (two ordered broadcasts close together to one receiver break Robolectric's bookkeeping).
    private val statuses: List<Int>
        get() = shadowOf(app).broadcastIntents.filter { it.action == "mp.info.PAYMENT_STATUS_CHANGED" }
            .map { it.getIntExtra("billing_status", -1) }

    @Before
    fun setUp() {
        // The "Pay 0.99 EUR" text and the SMS to 1311 containing COIN checked below come from
        // these values.
        server.addSmsService("svc1", "secret1", "Coins", "COIN", "1311", "0.99", "EUR")
        // commit writes at once, so the url is in place before any screen starts.
        app.getSharedPreferences("com.fortumo.android.PREFS", 0).edit().putString("server_url", server.url).commit()
        // the system's part: the billing service the screen binds
        service = Robolectric.setupService(MpService::class.java)
        // Binding MpService's component now returns this service's binder without Robolectric
        // creating another instance.
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, MpService::class.java), service.onBind(null))
    }

    @After
    fun tearDown() = server.stop()

    /** Starts the payment screen as its caller does: for a result, with the service's extras. */
    private fun start(serviceId: String = "svc1", secret: String? = "secret1"): MpActivity {
        val intent = Intent(app, MpActivity::class.java)
            .putExtra(MpActivity.EXTRA_SERVICE_ID, serviceId)
            .putExtra(MpActivity.EXTRA_IN_APP_SECRET, secret)
            .putExtra(MpActivity.EXTRA_PRODUCT_NAME, "gold")
        return Robolectric.buildActivity(MpActivity::class.java, intent).setup().get()
    }

    /** Runs the main thread until done holds; the billing service gets what the screen starts it with. */
    private fun waitFor(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            // nextStartedService removes each intent it returns, so the sequence runs until null
            // and each start reaches the service once; starts of other services are dropped.
            generateSequence { shadowOf(app).nextStartedService }
                .filter { it.component?.className == MpService::class.java.name }
                .forEach { service.onStartCommand(it, 0, 1) }
            // Checked after delivery, so a condition that depends on the service's work can hold
            // in the same round.
            if (done()) return
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(20)
        }
    }

    private fun shown(): Dialog? = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }

    /**
     * The showing dialog that belongs to this activity and has a view with id 8, which holds the
     * price text; the context check keeps a dialog of an earlier screen from matching.
     */
    private fun paymentDialog(of: Activity): Dialog? =
        shown()?.takeIf { (it.context as ContextWrapper).baseContext == of && it.findViewById<View>(8) != null }

    private fun assertResult(activity: MpActivity, resultCode: Int, billingStatus: Int) {
        assertTrue(activity.isFinishing)
        assertEquals(resultCode, shadowOf(activity).resultCode)
        // resultIntent has to be set, or getIntExtra throws here.
        assertEquals(billingStatus, shadowOf(activity).resultIntent.getIntExtra(MpActivity.RESULT_BILLINGSTATUS, -1))
    }

    @Test
    fun buyingEndsUnpaid() {
        val activity = start()
        waitFor { paymentDialog(activity) != null }
        val dialog = paymentDialog(activity)!!
        assertEquals("Pay 0.99 EUR", dialog.findViewById<TextView>(8)!!.text.toString())

        // View 4 of the payment dialog starts the purchase; on the failure dialog below, the same
        // id closes it.
        dialog.findViewById<View>(4)!!.performClick()
        waitFor { shown()?.findViewById<TextView>(1)?.text?.toString() == "The payment failed." }
        // The purchase asked the server to confirm it for svc1.
        assertTrue(server.requests.any { it.startsWith("/api/in-app-payments/confirm/svc1/") })
        val sms = shadowOf(SmsManager.getDefault()).lastSentTextMessageParams
        assertEquals("1311", sms.destinationAddress)
        assertTrue(sms.text, sms.text.contains("COIN"))

        shown()!!.findViewById<View>(4)!!.performClick()
        // The screen ends with RESULT_OK even after the failure; the billing status 3 carries the
        // outcome.
        assertResult(activity, Activity.RESULT_OK, 3)
        waitFor { statuses.size == 2 }
        // Two status broadcasts were sent, 1 before 3.
        assertEquals(listOf(1, 3), statuses)
    }

    @Test
    fun cancelAndMissingSecretEndCancelled() {
        val activity = start()
        waitFor { paymentDialog(activity) != null }
        // View 5 of the payment dialog cancels.
        paymentDialog(activity)!!.findViewById<View>(5)!!.performClick()
        assertResult(activity, Activity.RESULT_CANCELED, 0)

        // without the app secret the screen asks the server nothing and ends at once
        val requests = server.requests.size
        val noSecret = start(secret = null)
        waitFor { noSecret.isFinishing }
        assertResult(noSecret, Activity.RESULT_CANCELED, 0)
        // The screen without a secret made no request to the server.
        assertEquals(requests, server.requests.size)
        waitFor { statuses.size == 2 }
        // Each of the two cancelled screens broadcast status 0.
        assertEquals(listOf(0, 0), statuses)
    }

    @Test
    fun unreachableServerFallsBackToTheStoredService() {
        // A first screen fetches svc1 while the server runs, then cancel is called on it.
        start().also { waitFor { paymentDialog(it) != null } }.cancel()
        server.stop()

        // the service fetched before is loaded from the phone
        val stored = start()
        waitFor { paymentDialog(stored) != null }
        assertEquals("Pay 0.99 EUR", paymentDialog(stored)!!.findViewById<TextView>(8)!!.text.toString())
        stored.cancel()

        // a service never fetched: the screen tells why and ends unbilled
        val unknown = start(serviceId = "svc2")
        waitFor { unknown.isFinishing }
        assertEquals("An internet connection is needed to pay.", ShadowToast.getTextOfLatestToast())
        // This ends with RESULT_OK but billing status 0.
        assertResult(unknown, Activity.RESULT_OK, 0)
    }

    @Test
    fun failedFetchWithTheWidgetLeavesNoLoadingDialog() {
        // a phone with a SIM in airplane mode, where the web widget takes over from the failed fetch
        shadowOf(app.getSystemService(TelephonyManager::class.java)).setSimOperator("24801")
        Settings.Global.putInt(app.contentResolver, Settings.Global.AIRPLANE_MODE_ON, 1)
        // Widget.enabled is shared by all tests, so the finally block turns it off even when an
        // assertion fails.
        Widget.enabled = true
        try {
            val activity = start()
            // Waits for an AlertDialog, the failure message, rather than any dialog such as the
            // loading one.
            waitFor { shown() is AlertDialog }
            assertEquals("The payment failed.", shown()!!.findViewById<TextView>(android.R.id.message)!!.text.toString())
            // the loading dialog (id 0) is removed (Robolectric's removeDialog drops it without dismissing it)
            assertNull(shadowOf(activity).getDialogById(0))
            // After the failure the screen stays open.
            assertFalse(activity.isFinishing)
        } finally {
            Widget.enabled = false
        }
    }
}

package ee.almemex.registration

import android.app.Activity
import android.os.Bundle
import app.registration.RegistrationFlowFragment
import app.registration.ConnectAccountFragment
import app.res.IdRes
import app.res.LayoutRes
import app.res.StringRes
import app.ui.BaseActivity
import app.ui2.DialogUtils

/**
 * Registration, opened by the launcher for a result: first the form that connects this device to
 * a company account by its passphrase, from which the user may go to the flow that creates a new
 * account. RESULT_OK once registered; back from the first screen cancels.
 * A company_passphrase extra (from a link) is filled in and sent once the form's view exists.
 */
class RegistrationActivity : BaseActivity(), ConnectAccountFragment.FormListeners,
        RegistrationFlowFragment.FlowListener {

    private var passphraseSent = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(LayoutRes.activity_registration)
        // Restored so that a recreated activity does not send the passphrase again.
        passphraseSent = savedInstanceState?.getBoolean(STATE_PASSPHRASE_SENT) ?: false

        // After recreation the fragments are back under their tags and only need their listeners.
        var connect = supportFragmentManager.findFragmentByTag(TAG_CONNECT) as ConnectAccountFragment?
        if (connect == null) {
            connect = ConnectAccountFragment()
            // Read by the fragment.
            connect.arguments = Bundle().apply { putBoolean("is_first_account", true) }
            supportFragmentManager.beginTransaction()
                    .add(IdRes.registration_container, connect, TAG_CONNECT)
                    .commit()
        }
        // Listeners do not survive recreation, so they are set on every create.
        connect.setFormListeners(this)
        // The flow is there only if the user had opened it before recreation.
        findFlow()?.setFlowListener(this)
    }

    override fun onStart() {
        super.onStart()
        val passphrase = intent.getStringExtra(EXTRA_PASSPHRASE)
        // By onStart, the commit from onCreate has run, so the form's view exists.
        if (passphrase != null && !passphraseSent) {
            // Set before sending, so a later onStart does not send it again.
            passphraseSent = true
            findConnect().setPassphrase(passphrase)
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        outState.putBoolean(STATE_PASSPHRASE_SENT, passphraseSent)
        super.onSaveInstanceState(outState)
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        val flow = findFlow()
        // Without the flow, the connect form is showing, and back cancels registration.
        if (flow == null) {
            setResult(Activity.RESULT_CANCELED)
            finish()
        } else if (!flow.onBackPressed()) {
            onCancelled()
        }
    }

    private fun findConnect() = supportFragmentManager.findFragmentByTag(TAG_CONNECT) as ConnectAccountFragment

    private fun findFlow() = supportFragmentManager.findFragmentByTag(TAG_FLOW) as RegistrationFlowFragment?

    // Connect form

    override fun onCreateAccountClicked() {
        val flow = RegistrationFlowFragment()
        flow.setFlowListener(this)
        // Hidden, not removed, so the connect form keeps what was typed.
        supportFragmentManager.beginTransaction()
                .hide(findConnect())
                .add(IdRes.registration_container, flow, TAG_FLOW)
                .commit()
    }

    override fun onFormSubmitted(formData: ConnectAccountFragment.FormData) {
        // The form sends the request itself when it is valid, and marks the fields when not.
    }

    override fun onPassphraseRequired(firstAccount: Boolean, passphrase: String) {
        // The passphrase passed in is not shown; the dialog only says it is invalid.
        DialogUtils.showSimpleDialog(this, getString(StringRes.error_passphrase_invalid), true).show()
    }

    override fun onRegistered(firstAccount: Boolean) {
        setResult(Activity.RESULT_OK)
        finish()
    }

    // New account flow

    override fun onCancelled() {
        // The flow's pages sit in this activity's fragment manager, inside the flow's view, so
        // they go with it.
        val transaction = supportFragmentManager.beginTransaction()
        // The pages go in the same commit as the flow.
        for (tag in arrayOf(TAG_PAGE_1, TAG_PAGE_2, TAG_FLOW)) {
            supportFragmentManager.findFragmentByTag(tag)?.let { transaction.remove(it) }
        }
        transaction.show(findConnect()).commit()
    }

    override fun onRegistrationComplete() {
        setResult(Activity.RESULT_OK)
        finish()
    }

    override fun onRegistrationError(message: String) {
        DialogUtils.showSimpleDialog(this, message, true).show()
    }

    companion object {
        const val EXTRA_PASSPHRASE = "company_passphrase"

        private const val TAG_CONNECT = "connect"
        private const val TAG_FLOW = "flow"
        private const val TAG_PAGE_1 = "page1"
        private const val TAG_PAGE_2 = "page2"
        private const val STATE_PASSPHRASE_SENT = "passphrase_sent"
    }
}

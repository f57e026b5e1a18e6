/*
 * Shows a form for name, email and company passphrase, either embedded in a parent view or as a
 * dialog, and turns a valid submission into a registration attempt. setupViews inflates the layout
 * and fills the lateinit view fields, so every method that touches those views needs it to have
 * run first. A continue click validates the fields in a fixed order, reports the result to
 * FormListeners, and registers only when the form is valid. setPassphrase can start registration
 * directly, and RegistrationCallback either finishes registration or asks the listener for a
 * passphrase.
 */
package app.registration

import android.app.Dialog
import android.content.res.Configuration
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import app.content.BaseComponentHolder
import app.res.ColorRes
import app.res.DimenRes
import app.res.IdRes
import app.res.LayoutRes
import app.res.StringRes
import f6.ServerRequestHelper
import app.ui2.DialogUtils
import app.util.ArrayJoiner
import app.util.DeviceUtils
import app.util.SharedPrefs
import app.util.ViewUtils
import ee.almemex.registration.FormValidity
import java.util.Locale

class ConnectAccountFragment : DialogFragment() {

    companion object {

        /**
         * Argument key for the boolean that setupViews reads into isFirstAccount.
         */
        private const val ARG_FIRST_ACCOUNT = "is_first_account"

    }

    private lateinit var root: ViewGroup

    /**
     * Set from the arguments in setupViews; RegistrationCallback's type-0 branch uses it to choose
     * between completing and starting registration.
     */
    private var isFirstAccount: Boolean = false

    private lateinit var edName: EditText
    private lateinit var edEmail: EditText
    private lateinit var edCompanyPassphrase: EditText
    private lateinit var textCreateNewAccount: TextView
    private lateinit var textNoCode: TextView
    private lateinit var finish: View

    /**
     * Calls through ?. are skipped while this is null, but RegistrationCallback uses !!, so the
     * listener must be set before a result arrives.
     */
    private var formListeners: FormListeners? = null

    fun setFormListeners(listeners: FormListeners) {
        formListeners = listeners
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // As a dialog, onCreateDialog has already inflated root and built the dialog around it, so
        // only the default view is returned; when embedded, the views are inflated here and root
        // becomes the content.
        return if (dialog == null) {
            setupViews(inflater, container)
            root

        } else {
            super.onCreateView(inflater, container, savedInstanceState)
        }
    }

    /**
     * The dialog window is resized each time the fragment resumes, because the dialog builder does
     * not set this width. With dialog_width at 300dp on a 2x screen, the width is 600 + 90 =
     * 690px, and the height wraps the content.
     */
    override fun onResume() {
        super.onResume()
        if(dialog != null) {
            // Width from the dimension resource plus 45dp
            val width = ViewUtils.dimenToPx(context, DimenRes.dialog_width) +
                    ViewUtils.dpToPx(context, 45f)
            val window = dialog?.window!!
            window.setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT)
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val inflater = LayoutInflater.from(context)
        setupViews(inflater, null)
        return DialogUtils.DialogBuilder(context, root).build()
    }

    private fun setupViews(inflater: LayoutInflater, container: ViewGroup?) {
        root = inflater.inflate(LayoutRes.registration_dialog, container, false) as ViewGroup

        // Read the first-account flag from the arguments.
        val args = arguments
        // The arguments must be present and carry the flag; with no arguments, !! throws and the
        // view is never built.
        isFirstAccount = args?.getBoolean(ARG_FIRST_ACCOUNT)!!


        edName = root.findViewById(IdRes.ed_user_name)!!
        edEmail = root.findViewById(IdRes.ed_email)!!
        edCompanyPassphrase = root.findViewById(IdRes.ed_passphrase)!!
        textCreateNewAccount = root.findViewById(IdRes.text_create_new_account)!!
        textNoCode = root.findViewById(IdRes.text_no_code)!!
        finish = root.findViewById(IdRes.btn_continue)!!

        // Without LinkMovementMethod the TextView would not pass taps to the ClickableSpan set
        // below.
        textCreateNewAccount.movementMethod = LinkMovementMethod.getInstance()
        val accountText = SpannableString(
            getString(StringRes.registration_connect_account_create_new)
                .uppercase(Locale.getDefault())
        )
        // The span covers the whole upper-cased string, so a tap anywhere in the text calls
        // onCreateAccountClicked.
        accountText.setSpan(
            CreateAccountSpan(),
            0,
            accountText.length,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        // The colour span covers the same range, so the whole link is drawn in the accent colour.
        @Suppress("deprecation")
        accountText.setSpan(
            ForegroundColorSpan(textCreateNewAccount.resources.getColor(ColorRes.accent)),
            0,
            accountText.length,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        textCreateNewAccount.text = accountText

        textNoCode.movementMethod = LinkMovementMethod.getInstance()

        val isLandscape = resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
        // This applies only to phones in landscape; tablets, and phones in portrait, keep the
        // layout's own hints.
        if (DeviceUtils.isPhone(context) && isLandscape) {
            // Use the short hints for the edit texts on phones in landscape
            edName.setHint(StringRes.hint_name)
            edEmail.setHint(StringRes.hint_email)
            edCompanyPassphrase.setHint(StringRes.hint_passphrase)
        }


        finish.setOnClickListener(ContinueClickListener())
    }

    private inner class CreateAccountSpan : ClickableSpan() {
        override fun onClick(widget: View) {
            formListeners?.onCreateAccountClicked()
        }
    }

    private inner class ContinueClickListener : View.OnClickListener {
        /**
         * onFormSubmitted runs on every click, valid or not. Registration starts only for a valid
         * form and always passes false as the first-account flag. An email that is blank, and so
         * allowed by FormData.isValid, is sent as null.
         */
        override fun onClick(v: View) {
            val formData = collectFormData()
            formListeners?.onFormSubmitted(formData)
            if (formData.isValid()) {
                registerWithPassphrase(false, formData.passphrase.value!!,
                    formData.name.value,
                    if (formData.email.isValid()) formData.email.value else null)
            }
        }
    }

    private fun collectFormData(): FormData {
        // Focus moves to the root first, so a field focused earlier does not stay focused once
        // every field passes.
        root.requestFocus()

        // There is a specific order of checks here, we don't want to focus on editText components
        // out of order
        val passphrase = validatePassphrase(true)
        // Each failing check requests focus, so the last failing check in this order keeps it. For
        // example, with a blank name and a blank passphrase, the name field ends up focused.
        val email = validateEmail(true)
        val name = validateName(true)
        return FormData(
            name,
            email,
            passphrase
        )
    }

    private fun validateName(requestFocus: Boolean): ValidationResult {
        // Because of the trim, a name of only spaces counts as BLANK and gets the required error.
        val value = edName.text.toString().trim()
        val validationResult = if (value.isNotEmpty()) {
            FormValidity.VALID
        } else {
            FormValidity.BLANK
        }
        edName.error = if (validationResult == FormValidity.VALID) {
            null
        } else {
            resources.getString(StringRes.error_required)
        }

        if (requestFocus && validationResult != FormValidity.VALID) {
            edName.requestFocus()
        }

        return ValidationResult(value, validationResult)
    }

    private fun validateEmail(requestFocus: Boolean): ValidationResult {
        val value = edEmail.text.toString().trim()
        // A blank email is not an error: it gets no message and no focus, and returns BLANK. Only
        // a non-blank value that fails ArrayJoiner.isValidEmail returns INVALID.
        val blank = value == ""
        val valid = !blank && ArrayJoiner.isValidEmail(value)
        edEmail.error = if (blank || valid) null else {
            resources.getString(StringRes.error_invalid_email)
        }

        if (requestFocus && !valid && !blank) {
            edEmail.requestFocus()
        }

        return ValidationResult(
            value, if (valid) FormValidity.VALID else if (blank) FormValidity.BLANK else
                FormValidity.INVALID
        )
    }

    private fun validatePassphrase(requestFocus: Boolean): ValidationResult {
        // This follows the same rule as the name field: the trimmed text must be non-empty, or the
        // field gets the required error.
        val value = edCompanyPassphrase.text.toString().trim()
        val validationResult = if (value.isNotEmpty()) FormValidity.VALID else FormValidity.BLANK

        edCompanyPassphrase.error = if (validationResult == FormValidity.VALID) null else resources.getString(
            StringRes.error_required)
        if (requestFocus && validationResult != FormValidity.VALID) {
            edCompanyPassphrase.requestFocus()
        }

        return ValidationResult(value, validationResult)
    }

    /**
     * This can run before the views exist; the field is then left alone, but registration still
     * starts, as a first account with no name or email.
     */
    fun setPassphrase(passphrase: String) {
        if (::edCompanyPassphrase.isInitialized) {
            edCompanyPassphrase.setText(passphrase)
        }
        registerWithPassphrase(true, passphrase, null, null)
    }

    /**
     * The passphrase, optional name and email, and a RegistrationCallback bound to firstAccount go
     * into a new ServerRequestHelper; no reference to the helper is kept here.
     */
    private fun registerWithPassphrase(firstAccount: Boolean, passphrase: String, name: String?, email: String?) {
        ServerRequestHelper(context, passphrase, name, email,
            RegistrationCallback(firstAccount))
    }

    /**
     * Only result types 0, 2 and 3 have branches; any other type is ignored without notifying the
     * listener.
     */
    inner class RegistrationCallback(private val firstAccount: Boolean) :
        ServerRequestHelper.ResultCallback {

        override fun onResult(type: Int, token: String, userEmail: String, userName:
        String, organizationName: String, passphrase: String?) {
            when (type) {
                0 -> {
                    val context = BaseComponentHolder.component.context
                    val store = BaseComponentHolder.component.registrationStore
                    // The returned version from either store call is passed to validateAccountId.
                    // The shared registration_completed flag is set before the listener hears of
                    // success.
                    val version = if (isFirstAccount) {
                        store.completeRegistration(context, token, userEmail, userName, organizationName, false,
                                                   null)
                    } else {
                        store.startRegistration(context, token, userEmail, userName, organizationName, false)
                    }
                    store.validateAccountId(context, version)
                    SharedPrefs.getDefaultPrefs(context)
                            .edit()
                            .putBoolean("registration_completed", true)
                            .apply()

                    formListeners!!.onRegistered(firstAccount)
                }
                // passphrase must be non-null for types 2 and 3, or this throws.
                2 -> formListeners!!.onPassphraseRequired(firstAccount, passphrase!!)
                3 -> {
                    // The error is shown on the passphrase field even if the form view is not on
                    // screen, so edCompanyPassphrase must have been inflated by then.
                    edCompanyPassphrase.error = resources.getString(StringRes.error_passphrase_invalid)
                    edCompanyPassphrase.requestFocus()
                    formListeners!!.onPassphraseRequired(firstAccount, passphrase!!)
                }
            }
        }
    }

    /**
     * onFormSubmitted is called synchronously from the continue click. onRegistered and
     * onPassphraseRequired come later, through RegistrationCallback.
     */
    interface FormListeners {
        fun onCreateAccountClicked()
        fun onFormSubmitted(formData: FormData)
        fun onPassphraseRequired(firstAccount: Boolean, passphrase: String)
        fun onRegistered(firstAccount: Boolean)
    }

    data class FormData(val name : ValidationResult, val email : ValidationResult, val
                        passphrase: ValidationResult) {
        /**
         * The name and passphrase must be VALID, and the email only must not be INVALID. For
         * example, name "Ann", email "" and passphrase "x" pass, but email "abc" fails if
         * ArrayJoiner.isValidEmail rejects it.
         */
        fun isValid() : Boolean {
            return name.isValid() && email.validation != FormValidity.INVALID && passphrase.isValid()
        }
    }
}

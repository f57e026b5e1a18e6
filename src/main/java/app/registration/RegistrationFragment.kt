/*
 * Registration form screen: it inflates the user name, email and password fields, a locale spinner
 * and a login link, and reports to a RegistrationListener. Each field is validated when it loses
 * focus, and all three are validated again when submit is clicked. Errors appear on the fields
 * themselves, and the results go to the listener in a FormData. Two flags, the password-popup flag
 * and the first-edit flag, are kept across recreation through the saved-state bundle. Choosing a
 * different locale applies it and recreates the activity.
 */
package app.registration

import android.content.res.Configuration.ORIENTATION_LANDSCAPE
import android.os.Bundle
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.Button
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import androidx.fragment.app.Fragment
import app.locale.LocaleManager
import app.res.R
import app.ui2.DialogUtils
import app.util.ArrayJoiner
import app.util.DeviceUtils
import app.util.EditTextUtils
import app.util.ItemSpinnerAdapter
import app.util.ViewUtils
import ee.almemex.registration.FormValidity
import java.io.Serializable

class RegistrationFragment : Fragment() {
    private lateinit var root: ViewGroup
    private lateinit var localeSpinner: Spinner
    private lateinit var edUserName: EditText
    private lateinit var edEmail: EditText
    private lateinit var edPassword: EditText
    private lateinit var textAlreadyAMember: TextView
    /**
     * Maps spinner positions to locales for LocaleSelectionListener, and supplies the starting
     * position for the current locale.
     */
    private lateinit var localeAdapter: ItemSpinnerAdapter

    /**
     * Stays null until setListener is called; every call on it is null-safe, so events that happen
     * before then are dropped.
     */
    private var listener: RegistrationListener? = null

    private var hasShownPasswordInfo: Boolean = false // First time when focusing on a password popup is shown.
    private var hasUserEditedFields = false // To notify the listener once that the user has edited something

    fun setListener(listener: RegistrationListener) {
        this.listener = listener
    }

    /**
     * Fires onFirstEdit once per fragment state; the flag survives recreation through the bundle,
     * so it is not sent again after a rotation.
     */
    private fun notifyFirstEdit() {
        if (!hasUserEditedFields) {
            listener?.onFirstEdit()
            hasUserEditedFields = true
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs before onCreateView, so the restored flags are in place before the focus and edit
        // listeners can read them.
        savedInstanceState?.let { restoreState(it) }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        root = LayoutInflater.from(context).inflate(R.layout.fragment_registration, container, false) as ViewGroup
        localeSpinner = root.findViewById(R.id.spinner_language)!!
        edUserName = root.findViewById<EditText>(R.id.ed_name)!!
        edEmail = root.findViewById<EditText>(R.id.ed_email)!!
        edPassword = root.findViewById<EditText>(R.id.ed_password)!!
        textAlreadyAMember = root.findViewById<TextView>(R.id.text_already_have_an_account)!!
        val textTnc = root.findViewById<TextView>(R.id.text_tnc)!!
        val submit = root.findViewById<Button>(R.id.button_submit)!!

        setupLocaleSpinner()
        setupAlreadyMemberText()

        textTnc.movementMethod = LinkMovementMethod.getInstance()

        val landscape = resources.configuration.orientation == ORIENTATION_LANDSCAPE

        // Only phones in landscape get these hint strings; every other configuration keeps the
        // layout's own hints.
        if (DeviceUtils.isPhone(context) && landscape) {
            edUserName.setHint(R.string.username)
            edEmail.setHint(R.string.email)
            edPassword.setHint(R.string.password)
        }

        edUserName.setOnFocusChangeListener { _, hasFocus ->
            if (!hasFocus)
                validateUserName(false)
        }

        edEmail.setOnFocusChangeListener { _, hasFocus ->
            if (!hasFocus)
                validateEmail(false)
        }

        // The popup shows on the first focus only while the flag is false; a failed
        // validatePassword also sets the flag, so after an error the requirements appear only as
        // the field's error text.
        edPassword.setOnFocusChangeListener { _, hasFocus ->
            if (!hasFocus) {
                validatePassword(false)
            }
            else if (!hasShownPasswordInfo) {
                showPasswordInfo()
            }
        }

        EditTextUtils.setOnEditedListener(edUserName) { notifyFirstEdit() }
        EditTextUtils.setOnEditedListener(edEmail) { notifyFirstEdit() }
        EditTextUtils.setOnEditedListener(edPassword) { notifyFirstEdit() }

        submit.setOnClickListener(SubmitClickListener())

        return root
    }

    /**
     * The keys must match those read in restoreState; a missing key reads as false, which is the
     * state on a first launch.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        outState.putBoolean("have_shown_password_info", hasShownPasswordInfo)
        outState.putBoolean("has_user_edited_fields", hasUserEditedFields)
        super.onSaveInstanceState(outState)
    }

    private fun restoreState(bundle: Bundle) {
        hasShownPasswordInfo = bundle.getBoolean("have_shown_password_info")
        hasUserEditedFields = bundle.getBoolean("has_user_edited_fields")
    }

    private fun setupAlreadyMemberText() {
        val text = SpannableStringBuilder()

        text.append(getString(R.string.already_a_member))
        text.append(" ")

        // The start index falls just after "already a member" and the space, so both spans cover
        // only the log-in words.
        val start = text.length

        text.append(getString(R.string.log_in))

        val span = LoginLinkSpan()

        text.setSpan(span, start, text.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE) // Make the hyperlink
        text.setSpan(ForegroundColorSpan(resources.getColor(R.color.link_color)), start, text.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)

        textAlreadyAMember.text = text
        // Without LinkMovementMethod a ClickableSpan gets no taps, so LoginLinkSpan would never
        // fire.
        textAlreadyAMember.movementMethod = LinkMovementMethod.getInstance() // Add link click support
    }

    private fun setupLocaleSpinner() {
        localeAdapter = ItemSpinnerAdapter(requireContext())
        localeSpinner.adapter = localeAdapter
        localeSpinner.setSelection(localeAdapter.getSelectedPosition())
        localeSpinner.onItemSelectedListener = LocaleSelectionListener()
    }

    private inner class LocaleSelectionListener : AdapterView.OnItemSelectedListener {
        override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
            val selectedLocale = localeAdapter.getItem(position)

            // Recreating only on an actual change keeps a selection that matches the current
            // locale, such as the one made at setup, from recreating the activity in a loop.
            if (selectedLocale != LocaleManager.getCurrentLocale(requireContext())) {
                LocaleManager.applyLocale(requireContext(), selectedLocale)
                requireActivity().recreate()
            }
        }

        override fun onNothingSelected(parent: AdapterView<*>?) {
            // NOP
        }
    }

    private inner class LoginLinkSpan : ClickableSpan() {
        override fun onClick(widget: View) {
            ViewUtils.hideKeyboard(requireActivity())
            listener?.onLoginRequested()
        }
    }

    private fun showPasswordInfo() {
        val popup = DialogUtils.createPopup(context, getString(R.string.password_requirements))

        popup.showAsDropDown(edPassword, edPassword.width, 0)

        hasShownPasswordInfo = true
    }

    private fun validateEmail(showError: Boolean): ValidationResult {
        val input = edEmail.text.toString()
        val str = input.trim()
        val isEmpty = str.isEmpty()
        val isValid = !isEmpty && ArrayJoiner.isValidEmail(str)
        val error = if (isValid)
            null
        else if (isEmpty) resources.getString(R.string.error_field_required)
        else resources.getString(R.string.error_invalid_email)

        edEmail.error = error

        if (showError && !isValid)
            edEmail.requestFocus()

        return ValidationResult(
            str,
            if (isValid) FormValidity.VALID else if (isEmpty) FormValidity.BLANK else FormValidity.INVALID
        )
    }

    private fun validatePassword(showError: Boolean): ValidationResult {
        val str = edPassword.text.toString()
        val isEmpty = str.isEmpty()
        // The password is not trimmed. The lookaheads need at least 10 characters, a digit, a
        // lowercase letter, an uppercase letter, and a character that is neither a letter nor a
        // decimal digit. "Abcdefgh1!" passes, and "abcdefgh1!" fails for want of an uppercase
        // letter.
        val isValid = !isEmpty && Regex("^(?=.{10,})(?=.*\\d)(?=.*\\p{Ll})(?=.*\\p{Lu})(?=.*[^\\p{L}\\p{Nd}])").containsMatchIn(str)
        val error = if (isValid) null else resources.getString(R.string.password_requirements)

        edPassword.error = error

        if (!isValid) {
            hasShownPasswordInfo = true

            if (showError)
                edPassword.requestFocus()
        }

        return ValidationResult(
            str,
            if (isValid) FormValidity.VALID else if (isEmpty) FormValidity.BLANK else FormValidity.INVALID
        )
    }

    private fun validateUserName(showError: Boolean): ValidationResult {
        val input = edUserName.text.toString()
        val str = input.trim()
        val isEmpty = str.isEmpty()
        // The whole trimmed name must avoid digits and the characters in the class, including the
        // backtick and underscore. "Anna Lee" is VALID and "anna_1" is INVALID.
        val isValid = !isEmpty && Regex("^[^0-9`!@#\$%^&*+_=]+$").matches(str)

        if (isValid) {
            edUserName.error = null
        }
        else if (isEmpty) {
            edUserName.error = resources.getString(R.string.error_field_required)
        }
        else {
            edUserName.error = getString(R.string.error_invalid_user_name)
        }

        if (showError && !isValid)
            edUserName.requestFocus()

        return ValidationResult(
            str,
            if (isValid) FormValidity.VALID else if (isEmpty) FormValidity.BLANK else FormValidity.INVALID
        )
    }

    private inner class SubmitClickListener : View.OnClickListener {
        override fun onClick(v: View?) {
            // If root can take focus, moving it there first ends focus on the active field and
            // runs that field's focus-loss check before the explicit checks below.
            root.requestFocus()

            ViewUtils.hideKeyboard(requireActivity())

            // The checks run in the order password, email, user name, and each failing one
            // requests focus. Focus therefore ends on the last failing field in that order: user
            // name if it fails, else email, else password. The password check sets its flag before
            // it requests focus, so the popup does not open here.
            val password = validatePassword(true)
            val email = validateEmail(true)
            val userName = validateUserName(true)

            // The form is sent even when some field fails, so the receiver must check
            // FormData.isValid.
            listener?.onSubmit(FormData(userName, email, password))
        }
    }

    /**
     * isValid is computed once, at construction, from the three results.
     */
    data class FormData(val userName: ValidationResult, val email: ValidationResult, val password: ValidationResult) : Serializable {
        val isValid: Boolean = userName.isValid() && email.isValid() && password.isValid()
    }

    /**
     * onSubmit runs on every submit click, onLoginRequested on a tap of the log-in span, and
     * onFirstEdit at most once per saved state.
     */
    interface RegistrationListener {
        fun onSubmit(validatedForm: FormData)
        fun onLoginRequested()
        fun onFirstEdit()
    }
}

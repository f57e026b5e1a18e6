/*
 * Drives a company sign-up form made of a country spinner, a company name, a phone number and an
 * optional promotion code that a coupon row shows or hides. onCreateView binds the views, fills
 * the spinner and preselects the device's network country or the list default, then wires focus,
 * text and click listeners. Picking a country rewrites the phone field for that region. Leaving a
 * field validates it, and submit validates all three fields and hands a FormData to the listener.
 * The first user edit is reported once, and that flag survives re-creation through the saved-state
 * bundle.
 */
package app.registration

import android.content.Context
import android.content.res.Configuration
import android.os.Bundle
import android.telephony.TelephonyManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.Button
import android.widget.EditText
import android.widget.Spinner
import androidx.fragment.app.Fragment
import app.geometry.Country
import app.res.R
import app.util.CountryList
import app.util.DeviceUtils
import app.util.EditTextUtils
import app.util.StableIdListAdapter
import ee.almemex.registration.FormValidity
import com.google.i18n.phonenumbers.NumberParseException
import com.google.i18n.phonenumbers.PhoneNumberUtil
import com.google.i18n.phonenumbers.Phonenumber
import java.io.Serializable

/**
 * Fragment that handles the company registration flow.
 */
class CompanyRegistrationFragment : Fragment() {
    /**
     * Callbacks registered through setListener; while no listener is set, edits and submissions go
     * nowhere.
     */
    interface FormListener {
        /**
         * Fires only on the first user edit, and the saved flag keeps a re-created fragment from
         * firing it again.
         */
        fun onUserEdited()

        /**
         * Receives the form whether or not it passed, so the host must check FormData.valid
         * itself.
         */
        fun onSubmit(formData: FormData)
    }

    /**
     * Serializable, so it can be put into a Bundle as a whole.
     */
    data class FormData(
            val country: Country,
            val companyName: ValidationResult,
            val phone: ValidationResult,
            val promotionCode: ValidationResult
    ) : Serializable {
        /**
         * Computed once at construction from the three results; the promotion code may be blank,
         * while name and phone go through the ValidationResult checks named here.
         */
        val valid = companyName.isValid() && phone.isNotBlank() && promotionCode.isValidOrBlank()
    }

    /**
     * Written to the bundle in onSaveInstanceState and read back in onCreate, before any view or
     * listener exists.
     */
    private var hasUserEditedFields = false
    // The country that setupCountrySpinner selects, and whether a country selection is writing the
    // phone field
    private var defaultCountryPosition = AdapterView.INVALID_POSITION
    private var fillingPhone = false
    private lateinit var root: ViewGroup
    /**
     * Built in setupCountrySpinner; positions are looked up through it by country id.
     */
    private lateinit var countryAdapter: StableIdListAdapter<Country>


    private lateinit var countrySpinner: Spinner
    private lateinit var edCompanyName: EditText
    private lateinit var edPhone: EditText
    private lateinit var edPromotionCode: EditText
    private lateinit var llIHaveCoupon: View
    private lateinit var llCouponField: ViewGroup
    /**
     * Every call uses a safe call, so it may be set before or after the views are created.
     */
    private var listener: FormListener? = null

    //
    // Public Methods
    //

    fun setListener(listener: FormListener) {
        // Kept only in memory and not saved, so after re-creation the host has to set it again.
        this.listener = listener
    }

    //
    // Lifecycle Methods
    //
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // restore the state if the fragment is being re-created (e.g. screen rotation)
        if (savedInstanceState != null) {
            restoreState(savedInstanceState)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?): View? {
        // Inflated with attachToRoot false; the returned root is attached by the fragment
        // machinery.
        root = LayoutInflater.from(context).inflate(R.layout.fragment_company_registration, container, false) as ViewGroup
        countrySpinner = root.findViewById<Spinner>(R.id.spn_country)!!
        edCompanyName = root.findViewById<EditText>(R.id.ed_company_name)!!
        edPhone = root.findViewById<EditText>(R.id.ed_phone)!!
        edPromotionCode = root.findViewById<EditText>(R.id.ed_promotion_code)!!
        llIHaveCoupon = root.findViewById<View>(R.id.ll_i_have_coupon)!!
        llCouponField = root.findViewById<ViewGroup>(R.id.ll_coupon)!!


        // Must follow the view binding, because the selection it makes reaches
        // CountrySelectedListener, which writes edPhone.
        setupCountrySpinner()

        val orientation = resources.configuration.orientation
        val isLandscape = orientation == Configuration.ORIENTATION_LANDSCAPE
        // On phones in landscape the fields get hints
        if (DeviceUtils.isPhone(context) && isLandscape) {
            edCompanyName.setHint(R.string.hint_company_name)
            edPhone.setHint(R.string.hint_phone)
            edPromotionCode.setHint(R.string.hint_promotion_code)
        }

        // Blur validation passes false, so it shows errors without pulling focus back into the
        // field.
        edPhone.setOnFocusChangeListener { _, hasFocus ->
            if (!hasFocus) {
                validatePhone(false)
            }
        }
        edCompanyName.setOnFocusChangeListener { _, hasFocus ->
            if (!hasFocus) {
                validateCompanyName(false)
            }
        }
        // The result is discarded here, and this check sets no error on the field.
        edPromotionCode.setOnFocusChangeListener { _, hasFocus ->
            if (!hasFocus) {
                validatePromotionCode()
            }
        }
        llIHaveCoupon.setOnClickListener(CouponToggleListener())
        // The guard keeps text written by CountrySelectedListener from counting as an edit; the
        // company name has no such writer, and the promotion code has no edit watcher at all.
        EditTextUtils.setOnTextEdited(edPhone) { if (!fillingPhone) markUserEdited() }
        EditTextUtils.setOnTextEdited(edCompanyName) { markUserEdited() }
        val submitButton = root.findViewById<Button>(R.id.btn_submit)!!
        submitButton.setOnClickListener(SubmitClickListener())
        return root
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // Only the edit flag is saved here.
        outState.putBoolean(HAS_USER_EDITED_FIELDS, hasUserEditedFields)
        super.onSaveInstanceState(outState)
    }

    //
    // Helper Methods
    //

    private fun restoreState(savedInstanceState: Bundle) {
        hasUserEditedFields = savedInstanceState.getBoolean(HAS_USER_EDITED_FIELDS)
    }

    private fun setupCountrySpinner() {
        val activity = activity
        // The telephony service comes from the activity, so the whole setup runs only while one is
        // attached.
        if (activity != null) {
            val countries = CountryList.buildCountryList()
            countryAdapter = StableIdListAdapter(context, false, countries, R.layout.country_spinner_item,
                    R.layout.country_spinner_dropdown_item)
            countrySpinner.setAdapter(countryAdapter)
            countrySpinner.setOnItemSelectedListener(CountrySelectedListener())

            // default country should be current device country if it exists in the list
            // otherwise choose the default country from the list
            val telephonyManager = activity.getSystemService(
                    Context.TELEPHONY_SERVICE) as TelephonyManager
            // Uppercased before the lookup, so a network code "de" is searched as "DE".
            val deviceCountryIsoCode = telephonyManager.networkCountryIso.uppercase()
            var defaultCountry = CountryList.findByCode(countries, deviceCountryIsoCode)
            if (defaultCountry == null) {
                defaultCountry = CountryList.defaultCountry
            }
            // Remembered so CountrySelectedListener can tell this programmatic pick from a user's
            // choice.
            defaultCountryPosition = countryAdapter.getPositionForId(defaultCountry.id)
            countrySpinner.setSelection(defaultCountryPosition)
        }
    }

    // Validates the company name; blank names get an error
    private fun validateCompanyName(shouldFocus: Boolean): ValidationResult {
        val companyName = edCompanyName.text.toString()
        // Whitespace-only input counts as blank: "   " trims to "", fails, and the trimmed text is
        // what gets returned.
        val sanitizedCompanyName = companyName.trim()
        val isValid = sanitizedCompanyName.isNotEmpty()
        // The name has only two outcomes, BLANK or VALID, never INVALID.
        var enteredValidity = FormValidity.BLANK
        var errorMessage: String? = null
        if (isValid) {
            enteredValidity = FormValidity.VALID
        } else {
            errorMessage = resources.getString(R.string.error_field_required)
        }
        edCompanyName.error = errorMessage
        if (!isValid && shouldFocus) {
            edCompanyName.requestFocus()
        }
        return ValidationResult(sanitizedCompanyName, enteredValidity)
    }

    private fun validatePhone(shouldFocus: Boolean): ValidationResult {
        val phonePrefix = buildDialCodePrefix()
        val phoneStr = edPhone.text.toString()
        // Text that is only the dial prefix, such as "+49 " left by CountrySelectedListener,
        // counts as empty.
        val isPhoneEmpty = phoneStr.isBlank() || phoneStr == phonePrefix

        // check the phone number against the selected country
        val phoneUtil = PhoneNumberUtil.getInstance()
        val selectedCountry = countrySpinner.selectedItem as Country
        var phoneNum: Phonenumber.PhoneNumber
        var isValidPhone = false
        try {
            phoneNum = phoneUtil.parse(phoneStr, selectedCountry.regionCode)
            // Replaces the parsed country code with the selected region's, so a number typed as
            // "+44 ..." under Germany is judged with code 49.
            phoneNum.setCountryCode(phoneUtil.getCountryCodeForRegion(selectedCountry.regionCode))
            isValidPhone = phoneUtil.isValidNumber(phoneNum)
        } catch (e: NumberParseException) {
            // the number can't be parsed, so it stays not valid
        }

        var errorMessage: String? = null
        var enteredValidity = FormValidity.BLANK
        // Outcomes: a valid number gives VALID, non-empty but invalid gives INVALID, and empty or
        // prefix-only gives BLANK.
        if (isValidPhone) {
            enteredValidity = FormValidity.VALID
        } else if (!isPhoneEmpty) {
            enteredValidity = FormValidity.INVALID
        }
        // Only the empty case sets the required-field error; every other outcome clears any
        // earlier error.
        if (isPhoneEmpty) {
            errorMessage = resources.getString(R.string.error_field_required)
        }
        edPhone.error = errorMessage
        if (isPhoneEmpty && shouldFocus) {
            edPhone.requestFocus()
        }
        // Returns the raw text, untrimmed, unlike the company name.
        return ValidationResult(phoneStr, enteredValidity)
    }

    // the promotion code is optional: blank when empty, otherwise valid
    private fun validatePromotionCode(): ValidationResult {
        val code = edPromotionCode.text.toString()
        // Uses isEmpty rather than isBlank, so a code of only spaces counts as VALID.
        val isEmptyPromotionCode = code.isEmpty()
        val validity = if (isEmptyPromotionCode) FormValidity.BLANK else FormValidity.VALID
        return ValidationResult(code, validity)
    }

    /**
     * Produces a plus sign, the dial code and a trailing space, e.g. "+49 " for DE; validatePhone
     * compares against this exact string.
     */
    private fun buildDialCodePrefix(): String {
        val phoneUtil = PhoneNumberUtil.getInstance()
        val selectedCountry = countrySpinner.selectedItem as Country
        val dialCode = phoneUtil.getCountryCodeForRegion(selectedCountry.regionCode)
        return "+$dialCode "
    }

    /**
     * Sets the flag even with no listener, so a listener added later never hears of earlier edits.
     */
    private fun markUserEdited() {
        if (!hasUserEditedFields) {
            listener?.onUserEdited()
            hasUserEditedFields = true
        }
    }

    private inner class SubmitClickListener : View.OnClickListener {

        override fun onClick(view: View?) {
            // Requests focus for the root first; if that succeeds, the field being edited loses
            // focus and its blur validation runs too.
            root.requestFocus()
            val promotionCode = validatePromotionCode()
            // Phone is checked before the company name, so when both are empty the name's later
            // focus request wins.
            val phone = validatePhone(true)
            val companyName = validateCompanyName(true)
            val selectedCountry = countrySpinner.selectedItem as Country
            // Submits whatever the results are; validity is left to the listener.
            listener?.onSubmit(FormData(selectedCountry, companyName, phone, promotionCode))
        }

    }

    private inner class CouponToggleListener : View.OnClickListener {

        override fun onClick(view: View) {
            // Any state other than INVISIBLE, GONE included, becomes INVISIBLE; INVISIBLE keeps
            // the row's layout space.
            if (llCouponField.visibility == View.INVISIBLE) {
                llCouponField.visibility = View.VISIBLE
            } else {
                llCouponField.visibility = View.INVISIBLE
            }
        }
    }

    inner class CountrySelectedListener : AdapterView.OnItemSelectedListener {

        override fun onItemSelected(adapterView: AdapterView<*>?, view: View?, position: Int, id: Long) {
            // Selecting a country counts as an edit, but not the default that setupCountrySpinner
            // selects when the spinner delivers it, nor the phone text written below.
            if (position != defaultCountryPosition) {
                markUserEdited()
            }
            // Looked up by position in the adapter, which is the same list the spinner shows.
            val country = countryAdapter.getItem(position) as Country
            val phoneStr = edPhone.text.toString()
            val phoneUtil = PhoneNumberUtil.getInstance()
            // Raised only around the setText calls below, so the edPhone text watcher ignores
            // these writes.
            fillingPhone = true
            try {
                // Reparses the current text under the new region and rewrites it in international
                // form, e.g. "030 123456" under DE becomes "+49 30 123456".
                val phoneNum = phoneUtil.parse(phoneStr, country.regionCode)
                phoneNum.setCountryCode(phoneUtil.getCountryCodeForRegion(country.regionCode))
                val phoneFmt = phoneUtil.format(phoneNum, PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL)
                edPhone.setText(phoneFmt)
            } catch (e: NumberParseException) {
                // An unparsable entry, such as an empty field, is replaced by the bare dial
                // prefix, which validatePhone treats as empty.
                val phonePrefix = buildDialCodePrefix()
                edPhone.setText(phonePrefix)
            }
            fillingPhone = false
        }

        /**
         * Nothing changes when the selection is cleared.
         */
        override fun onNothingSelected(adapterView: AdapterView<*>?) {}
    }

    companion object {
        /**
         * Bundle key for the edit flag, used both to save and to restore it.
         */
        private const val HAS_USER_EDITED_FIELDS = "has_user_edited_fields"
    }
}

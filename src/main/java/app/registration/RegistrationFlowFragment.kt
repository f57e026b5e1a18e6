/*
 * Runs a two-page registration, with personal details on page 1 and company details on page 2,
 * inside one FrameLayout. Both pages are added once and then shown or hidden by transactions
 * rather than replaced. Page callbacks store each page's valid FormData and advance the step. The
 * second page's valid submit sends both pages' data through RegisterTask, whose callback records
 * the registration and notifies FlowListener. currentStep and both pages' data are saved into, and
 * restored from, the instance state.
 */
package app.registration

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.fragment.app.Fragment
import app.content.BaseComponentHolder
import app.geometry.Country
import app.res.LayoutRes
import f6.RegisterTask
import app.util.SharedPrefs

/**
 * This fragment holds two other fragments, the name registration and company registration.
 */
class RegistrationFlowFragment : Fragment() {

    /**
     * These are found by tag in the activity's fragment manager, so after recreation the existing
     * page fragments are reused instead of being added again.
     */
    private var page1: RegistrationFragment? = null
    private var page2: CompanyRegistrationFragment? = null
    private lateinit var rootLayout: FrameLayout
    private var listener: FlowListener? = null
    /**
     * Every call on the navigator is made through ?., so page-status updates are skipped while it
     * is null.
     */
    private var navigator: PageNavigator? = null

    private var page1Data: RegistrationFragment.FormData? = null
    private var page2Data: CompanyRegistrationFragment.FormData? = null

    /**
     * This holds only 1 or 2; restoreState rejects any other saved value.
     */
    private var currentStep = 1

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState:
    Bundle?): View? {

        // The root view is really just a holder for the dynamic fragments.
        // The transaction is added programmatically.
        rootLayout = inflater.inflate(LayoutRes.registration_flow, container, false) as FrameLayout
        // setupPages must run before showPage1, showPage2 or restoreState, since those use page1!!
        // and page2!!.
        setupPages()

        if (savedInstanceState == null) {
            showPage1()
        } else {
            restoreState(savedInstanceState)
        }

        return rootLayout
    }

    override fun onSaveInstanceState(outState: Bundle) {
        outState.putInt(STATE_CURRENT_STEP, currentStep)
        outState.putSerializable(STATE_DATA_PAGE_1, page1Data)
        outState.putSerializable(STATE_DATA_PAGE_2, page2Data)
        super.onSaveInstanceState(outState)
    }

    fun setFlowListener(listener: FlowListener) {
        this.listener = listener
    }

    private fun setupPages() {
        val fragmentManager = requireActivity().supportFragmentManager

        // On a reused fragment, setupPages still re-attaches a fresh callback object, because the
        // old callbacks belonged to the previous instance of this fragment.
        if (page1 == null) {
            page1 = fragmentManager.findFragmentByTag(TAG_PAGE_1) as RegistrationFragment?
            if (page1 == null) {
                page1 = RegistrationFragment()
                fragmentManager
                        .beginTransaction()
                        .add(rootLayout.id, page1!!, TAG_PAGE_1)
                        .commit()
            }
            page1!!.setListener(Page1Callbacks())
        }

        if (page2 == null) {
            page2 = fragmentManager.findFragmentByTag(TAG_PAGE_2) as CompanyRegistrationFragment?
            if (page2 == null) {
                page2 = CompanyRegistrationFragment()
                fragmentManager
                        .beginTransaction()
                        .add(rootLayout.id, page2!!, TAG_PAGE_2)
                        .commit()
            }
            page2!!.setListener(Page2Callbacks())
        }
    }

    private fun restoreState(bundle: Bundle) {
        // A missing step reads as 0 and, like any value other than 1 or 2, makes error() throw an
        // IllegalStateException.
        when (bundle.getInt(STATE_CURRENT_STEP)) {
            1 -> showPage1()
            2 -> showPage2()
            else -> error("Invalid current step")
        }
        page1Data = bundle.getSerializable(STATE_DATA_PAGE_1) as RegistrationFragment.FormData?
        page2Data = bundle.getSerializable(STATE_DATA_PAGE_2) as CompanyRegistrationFragment.FormData?
    }

    /**
     * Page 1 is shown and page 2 hidden in the same transaction, so only one page is ever visible
     * after the commit.
     */
    private fun showPage1() {
        requireActivity()
            .supportFragmentManager
            .beginTransaction()
            .show(page1!!)
            .hide(page2!!)
            .commit()
        currentStep = 1
    }

    private fun showPage2() {
        requireActivity()
            .supportFragmentManager
            .beginTransaction()
            .show(page2!!)
            .hide(page1!!)
            .commit()
        currentStep = 2
    }

    /**
     * This returns true when it consumed the back press by returning to page 1; the page-1 data is
     * kept. On page 1 it returns false so that the caller handles the back press.
     */
    fun onBackPressed(): Boolean {
        return when(currentStep) {
            2 -> {
                showPage1()
                true
            }
            else -> false
        }
    }

    /**
     * Company name, phone and promotion code come from page 2, and user name, email and password
     * from page 1. The country travels only to the callback, which stores its id.
     */
    private fun submitRegistration(page1Data: RegistrationFragment.FormData,
                                   page2Data: CompanyRegistrationFragment.FormData) {
        RegisterTask(
                context,
                page2Data.companyName.value,
                page1Data.userName.value,
                page2Data.phone.value,
                page1Data.email.value,
                page1Data.password.value,
                page2Data.promotionCode.value,
                RegistrationTaskCallback(page2Data.country)
        ).execute()
    }

    interface FlowListener {

        fun onCancelled()

        fun onRegistrationComplete()

        fun onRegistrationError(message: String)

    }

    interface PageNavigator {

        fun goToPage(number: Int)

        fun showPageSuccess(number: Int)

        fun showPageError(number: Int)

    }

    private inner class Page1Callbacks : RegistrationFragment.RegistrationListener {


        override fun onFirstEdit() {
            navigator?.goToPage(1)
        }

        override fun onLoginRequested() {
            listener?.onCancelled()
        }

        override fun onSubmit(formData: RegistrationFragment.FormData) {
            // An invalid page 1 stays on screen and is only marked with an error; page1Data keeps
            // any earlier valid submission.
            if (formData.isValid) {
                page1Data = formData
                showPage2()
                navigator?.showPageSuccess(1)
            } else {
                navigator?.showPageError(1)
            }
        }

    }

    private inner class Page2Callbacks : CompanyRegistrationFragment.FormListener {


        override fun onUserEdited() {
            navigator?.goToPage(2)
        }

        override fun onSubmit(formData: CompanyRegistrationFragment.FormData) {
            if (formData.valid) {
                page2Data = formData
                // page1Data must already be set by a valid page-1 submit, or by restoreState, or
                // !! throws. Page 2 is marked successful as soon as the task is started, before
                // its result arrives.
                submitRegistration(page1Data!!, page2Data!!)
                navigator?.showPageSuccess(2)
            } else {
                navigator?.showPageError(2)
            }
        }

    }

    inner class RegistrationTaskCallback(private val country: Country) :
            RegisterTask.RegisterCallback {

        override fun onRegistered(success: Boolean, token: String, userEmail: String, userName: String,
                                  organizationName: String, message: String?) {
            // On success, completeRegistration is called with true and the country id as a string.
            // Its result feeds validateAccountId, and both the shared and the account preference
            // flags are set before the listener is told.
            if (success) {
                val context = BaseComponentHolder.component.context
                val store = BaseComponentHolder.component.registrationStore
                store.validateAccountId(context, store.completeRegistration(context, token, userEmail,
                        userName, organizationName, true, country.id.toString()))
                SharedPrefs.getDefaultPrefs(context)
                        .edit()
                        .putBoolean("registration_completed", true)
                        .apply()
                SharedPrefs.getAccountPrefs(context)
                        .edit()
                        .putBoolean("registered_trial", true)
                        .apply()

                listener?.onRegistrationComplete()
            } else {
                // The message must be non-null when success is false, or !! throws before the
                // listener is called.
                listener?.onRegistrationError(message!!)
            }
        }

    }

    companion object {

        /**
         * These tags identify the page fragments in the activity's fragment manager, so they must
         * stay unique there.
         */
        private const val TAG_PAGE_1 = "page1"
        private const val TAG_PAGE_2 = "page2"

        private const val STATE_CURRENT_STEP = "current_step"
        private const val STATE_DATA_PAGE_1 = "page_1_data"
        private const val STATE_DATA_PAGE_2 = "page_2_data"

    }

}

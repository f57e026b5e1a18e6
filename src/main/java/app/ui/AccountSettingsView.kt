/*
 * Inflates the settings panel, forwards each tap and checkbox change to one replaceable
 * SettingsListener, and offers setters that fill in text and show or hide rows. Each handler reads
 * the listener field only when its event fires, so setListener may be called at any time after
 * construction, and events that arrive with no listener set are dropped.
 */
package app.ui

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import app.res.R
import app.res.RootViewHolder
import app.ui3.SettingsPanelBinding

class AccountSettingsView(inflater: LayoutInflater, parent: ViewGroup?) : RootViewHolder(), SettingsView {

    private val context: Context
    private val binding = SettingsPanelBinding.inflate(inflater, parent, false)

    init {
        rootView = binding.root
        context = rootView.context

        binding.button.setOnClickListener { listener?.onBackClick() }
        binding.relativeLayout1.setOnClickListener { listener?.onEmailClick() }
        binding.relativeLayout3.setOnClickListener { listener?.onDeviceIdClick() }
        binding.linearLayout1.setOnClickListener { listener?.onLanguageClick() }
        binding.linearLayout4.setOnClickListener { listener?.onLogoutClick() }
        binding.linearLayout3.setOnClickListener { listener?.onNameClick() }
        binding.linearLayout2.setOnClickListener { listener?.onStorageClick() }
        binding.checkBox2.setOnCheckedChangeListener { _, isChecked -> listener?.onUploadWifiOnlyToggled(isChecked) }
        binding.checkBox.setOnCheckedChangeListener { _, isChecked -> listener?.onSyncWifiOnlyToggled(isChecked) }
        binding.relativeLayout2.setOnClickListener { listener?.onSubscriptionClick() }
    }

    /**
     * Declared after the init block, so this field gets null only after the handlers are
     * installed; they read it lazily and see later values.
     */
    private var listener: SettingsView.SettingsListener? = null

    fun getListener(): SettingsView.SettingsListener? = listener

    override fun setListener(listener: SettingsView.SettingsListener?) {
        this.listener = listener
    }

    override fun setProfileDetails(showEmail: Boolean, email: String?, showName: Boolean, name: String?) {
        // The email row and the divider share one visibility. The name row is updated only while
        // the email is shown; with showEmail false, both texts and the name row's visibility keep
        // their earlier state.
        binding.linearLayout5.visibility = if (showEmail) View.VISIBLE else View.GONE
        binding.divider.visibility = if (showEmail) View.VISIBLE else View.GONE
        if (showEmail) {
            binding.textView7.text = email
            binding.linearLayout3.visibility = if (showName) View.VISIBLE else View.GONE
            if (showName) {
                binding.textView6.text = name
            }
        }
    }

    override fun setUniqueId(uniqueId: String) {
        binding.textView5.text = uniqueId
    }

    override fun setStorageLocation(storageLocation: String) {
        binding.textView4.text = storageLocation
    }

    override fun setLanguage(language: String) {
        binding.textView2.text = language
    }

    override fun setSubscriptionInfo(shownTrialAccount: Boolean, showTrial: Boolean, trialDays: Int) {
        binding.relativeLayout2.visibility = if (shownTrialAccount) View.VISIBLE else View.GONE
        if (shownTrialAccount) {
            // Example: showTrial true with trialDays 5 formats R.string.trial_days with 5;
            // showTrial false shows no_subscription and ignores trialDays.
            binding.textView3.text = if (showTrial) context.resources.getString(R.string.trial_days, trialDays) else context.resources.getString(R.string.no_subscription)
        }
    }

    override fun setEmail(email: String) {
        binding.textView1.text = email
    }

    override fun setToggles(uploadWifiOnly: Boolean, syncWifiOnly: Boolean) {
        // Changing isChecked fires the checkbox handler set in init, so the listener also hears
        // these updates; the guard skips states the box already has.
        if (binding.checkBox2.isChecked != uploadWifiOnly) {
            binding.checkBox2.isChecked = uploadWifiOnly
        }
        if (binding.checkBox.isChecked != syncWifiOnly) {
            binding.checkBox.isChecked = syncWifiOnly
        }
    }
}

/*
 * Defines the settings screen: setters push account, device, storage, language, subscription and
 * Wi-Fi toggle state into the view, and the listener interface reports taps and toggle changes
 * back.
 */
package app.ui

import app.res.RootViewProvider

interface SettingsView : RootViewProvider {
    fun setListener(listener: SettingsListener?)
    fun setUniqueId(uniqueId: String)
    fun setStorageLocation(storageLocation: String)
    fun setLanguage(language: String)
    fun setSubscriptionInfo(shownTrialAccount: Boolean, showTrial: Boolean, trialDays: Int)
    fun setProfileDetails(showEmail: Boolean, email: String?, showName: Boolean, name: String?)
    fun setEmail(email: String)
    fun setToggles(uploadWifiOnly: Boolean, syncWifiOnly: Boolean)

    /**
     * Toggle callbacks carry the new checked state.
     */
    interface SettingsListener {
        fun onBackClick()
        fun onEmailClick()
        fun onLanguageClick()
        fun onLogoutClick()
        fun onNameClick()
        fun onStorageClick()
        fun onUploadWifiOnlyToggled(checked: Boolean)
        fun onSyncWifiOnlyToggled(checked: Boolean)
        fun onDeviceIdClick()
        fun onSubscriptionClick()
    }
}

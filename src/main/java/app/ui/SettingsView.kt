package app.ui

import app.res.RootViewProvider

/**
 * Settings screen contract: the presenter pushes display values in and receives user actions
 * through the listener.
 */
interface SettingsView : RootViewProvider {
    fun setListener(listener: SettingsListener?)
    fun setUniqueId(uniqueId: String)
    fun setStorageLocation(storageLocation: String)
    fun setLanguage(language: String)
    /**
     * trialDays only matters when showTrial is true.
     */
    fun setSubscriptionInfo(shownTrialAccount: Boolean, showTrial: Boolean, trialDays: Int)
    fun setProfileDetails(showEmail: Boolean, email: String?, showName: Boolean, name: String?)
    fun setEmail(email: String)
    fun setToggles(donors: Boolean, usageStatistics: Boolean)

    /**
     * Callbacks for taps and toggles on the settings screen.
     */
    interface SettingsListener {
        fun onCopyUniqueId()
        fun onCopyEmail()
        fun onEditStorage()
        fun onLogoutClick()
        fun onResetAccount()
        fun onExportData()
        fun onSyncToggled(checked: Boolean)
        fun onAnalyticsToggled(checked: Boolean)
        fun onSupportClick()
        fun onOpenPrivacy()
    }
}

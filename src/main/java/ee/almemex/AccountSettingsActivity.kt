/*
 * Shows account settings (stored email, device id, locale string, storage location and two
 * Wi-Fi-only toggles) and handles the view's listener callbacks. onCreate builds the view, loads
 * account prefs and sets the KitKat flag before binding, then registers itself as listener. Each
 * toggle callback writes the default prefs and then binds from them again, so the view always
 * shows what is stored. When the COPY_DB feature flag is on, rapid tap sequences on the email and
 * device id rows export or restore the database.
 */
package ee.almemex

import android.content.Context
import android.content.DialogInterface
import android.content.SharedPreferences
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Window
import android.widget.Toast
import app.dialog.LanguageDialog
import app.dialog.StorageDialog
import app.feature.Feature
import app.feature.FeatureFlags
import app.ui.AccountSettingsView
import app.ui.BaseActivity
import app.ui.SettingsView
import app.util.DatabaseBackup
import app.util.DeviceUtils
import app.util.IntercomHelper
import app.util.SharedPrefs
import app.util.describeCurrentStorage
import ee.almeMexContainer.R

class AccountSettingsActivity : BaseActivity(), SettingsView.SettingsListener {

    /**
     * Points at the activity itself and is used for prefs, dialogs, toasts and restarts.
     */
    private val context: Context = this

    private lateinit var accountPrefs: SharedPreferences
    private lateinit var viewMvc: SettingsView

    /** Whether or not user has Android KitKat (Build.VERSION_CODES.KITKAT) or newer. */
    private var isKitKatOrNewer = false

    /* Debug timer stuff */
    private var exportTapCount = 0
    /**
     * Milliseconds from System.currentTimeMillis; starting at 0 makes the first tap always reset
     * the count, so it counts as 1.
     */
    private var lastExportTapTime: Long = 0

    /**
     * Same counter pair as for export, driven by device id taps and used for restore.
     */
    private var importTapCount = 0
    private var lastImportTapTime: Long = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

       // Show the activity without a title bar.
       requestWindowFeature(Window.FEATURE_NO_TITLE)

       // Must be assigned before bindAccountInfo, since reading a lateinit property early throws.
       viewMvc = AccountSettingsView(LayoutInflater.from(context), null)
       setContentView(viewMvc.rootView)

       accountPrefs = SharedPrefs.getAccountPrefs(context)
       // Set before bindAccountInfo because bindStorageLocation chooses its text from this flag.
       isKitKatOrNewer = Build.VERSION.SDK.toInt() >= Build.VERSION_CODES.KITKAT

       // Set account details, labels, navigation buttons etc.
       bindAccountInfo()
       // Registered only after every field has been bound.
       viewMvc.setListener(this)
    }

    private fun bindAccountInfo() {
       accountPrefs.apply {
          // Falls back to "-" when no email is stored.
          viewMvc.setEmail(getString("email", "-")!!)
       }

       viewMvc.setUniqueId(DeviceUtils.getDeviceId(context))

       // Get these from the resource files
       viewMvc.setLanguage(getString(R.string.locale));

        viewMvc.setProfileDetails(
              showEmail = false,
              email = null,
              showName = false,
              name = null
        )

        viewMvc.setSubscriptionInfo(
              shownTrialAccount = false,
              showTrial = false,
              trialDays = 0)

        bindStorageLocation()
        bindWifiOnlyOptions()
    }

    private fun bindStorageLocation() {
       val storage = when (isKitKatOrNewer) {
          true -> describeCurrentStorage(context)
          false -> context.getString(R.string.only_available_kitkat_upwards)
       }
       viewMvc.setStorageLocation(storage)
    }

    private fun bindWifiOnlyOptions() {
       // The Wi-Fi flags live in the default prefs, not in the account prefs.
       val uploadWifiOnly = SharedPrefs.getDefaultPrefs(context)
             .getBoolean("upload_wifi_only", false)

       val syncWifiOnly = SharedPrefs.getDefaultPrefs(context)
             .getBoolean("sync_wifi_only", false)

       // The view only shows these values; user changes come back through the toggle callbacks.
       viewMvc.setToggles(
             uploadWifiOnly = uploadWifiOnly,
             syncWifiOnly = syncWifiOnly
       )
    }

    override fun onPause() {
       // The launcher is hidden while paused and shown again in onResume.
       IntercomHelper.hideLauncher()
       super.onPause()
    }

    override fun onResume() {
       IntercomHelper.showLauncher()
       super.onResume()
    }

    override fun onUploadWifiOnlyToggled(enabled: Boolean) {
       SharedPrefs.getDefaultPrefs(context).edit().apply {
          putBoolean("upload_wifi_only", enabled)

          // Keeps the rule that sync on Wi-Fi only requires upload on Wi-Fi only, so switching
          // upload off also clears sync.
          if (!enabled) {
             putBoolean("sync_wifi_only", false)
          }

          apply()
       }
       // apply updates the in-memory prefs at once, so this read shows both toggles, including one
       // changed as a side effect.
       bindWifiOnlyOptions()
    }

    override fun onSyncWifiOnlyToggled(enabled: Boolean) {
       SharedPrefs.getDefaultPrefs(context).edit().apply {
          putBoolean("sync_wifi_only", enabled)

          // Turning sync on Wi-Fi only on forces upload_wifi_only to true, matching the rule in
          // onUploadWifiOnlyToggled.
          if (enabled) {
             putBoolean("upload_wifi_only", true)
          }

          apply()
       }

       bindWifiOnlyOptions()
    }

    override fun onNameClick() {
    }

    override fun onStorageClick() {
       StorageDialog(context) { index, which -> onStorageDialogResult(index, which) }.show()
    }

    override fun onSubscriptionClick() {

    }

    override fun onLanguageClick() {
       val dialog = LanguageDialog(context) { which -> returnToLauncher(which) }
       dialog.show()
    }

    private fun returnToLauncher(which: Int) {
       // Only choice 0 closes and restarts into LauncherActivity; any other value leaves this
       // screen open.
       if (which == 0) {
          finish()

          DeviceUtils.restartApp(context, LauncherActivity::class.java)
       }
    }

    override fun onEmailClick() {
       if (!FeatureFlags.isEnabled(Feature.COPY_DB)) {
          return
       }

       val nowInMillis = System.currentTimeMillis()

       // Clear the number of presses if it's been a while
       if (nowInMillis - lastExportTapTime > 5000) {
          exportTapCount = 0
       }

       // Pre-increment makes the tenth quick tap start the export, and the count resets so another
       // ten are needed.
       if (++exportTapCount >= 10) {
          exportTapCount = 0
          DatabaseBackup.backupDatabase(context)
          Toast.makeText(context, "Database exported", Toast.LENGTH_SHORT).show()
       }

       lastExportTapTime = nowInMillis
    }

    override fun onDeviceIdClick() {
       if (!FeatureFlags.isEnabled(Feature.COPY_DB)) {
          return
       }

       val nowInMillis = System.currentTimeMillis()

       // Clear the number of presses if it's been a while
       if (nowInMillis - lastImportTapTime > 5000) {
          importTapCount = 0
       }

       if (++importTapCount >= 10) {
          importTapCount = 0
          DatabaseBackup.restoreDatabase(context)
          Toast.makeText(context, "Database imported", Toast.LENGTH_SHORT).show()
       }

       lastImportTapTime = nowInMillis
    }

    override fun onBackClick() {
       finish()
    }

    override fun onLogoutClick() {

    }


    private fun onStorageDialogResult(index: Int, which: Int) {
       // Other buttons leave the shown storage text unchanged.
       if (which != DialogInterface.BUTTON_POSITIVE) {
          return
       }

       bindStorageLocation()
    }
}

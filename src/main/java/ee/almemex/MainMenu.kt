/*
 * This Activity shows the main menu through an OverflowMenuView and handles its callbacks. It
 * starts the capture, results, tutorial and settings screens from those callbacks. A launching
 * flag ignores repeat taps until onResume or onActivityResult clears it. On a fresh start that is
 * not a restart, an ActionQueue runs storage migration, sync and an alert message one at a time,
 * each waiting for the previous one to report completion. To measure, the user picks a container
 * first. CaptureActivity then runs for a result, and a saved result opens PileViewActivity.
 */
package ee.almemex

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Window
import android.view.WindowManager
import app.exit.ExitHelper
import app.feature.Feature
import app.feature.FeatureFlags
import app.feature.FeatureType
import app.geometry.Measurement
import app.preferences.MigrationProgressDialog as MigrationDialog
import app.preferences.ScopedStorageMigrator as StorageMigrator
import app.sync.SyncController
import app.ui.BaseActivity
import app.ui.LastOnlineChecker
import app.ui.MenuView
import app.ui.OverflowMenuView
import app.ui.handlePermissionResult
import app.ui.requestCameraAndStorage
import app.ui.requestStoragePermissions
import app.ui2.DialogUtils
import app.ui2.SafeDialog
import app.util.DeviceUtils
import app.util.IntercomHelper
import app.util.MeasurementGuard
import app.util.WindowResizeHelper
import app.util.listStorageOptions
import ee.almeMexContainer.R
import f6.AboutDialog
import f6.ContainerSelectionCallback
import f6.ContainerSelector
import f6.StorageAlerts
import interactions.addContainers.AddContainersDialog
import java.util.LinkedList
import java.util.Queue

class MainMenu : BaseActivity(), MenuView.MenuListener {

    /**
     * Returns the activity itself, so every helper receives this Activity as its Context.
     */
    private val context: Context get() = this
    /**
     * Assigned in onCreate before setListener; reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var viewMvc: MenuView

    // ==================== State ====================

    private var launching: Boolean = false
    /**
     * Logo taps in the current burst, compared against lastTapTime in milliseconds by onLogoClick.
     */
    private var tapCount: Int = 0
    private var lastTapTime: Long = 0L

    // ==================== Lifecycle ====================

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Android requires window features to be requested before content is set, so this must
        // stay ahead of setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE)

        val inflater = LayoutInflater.from(context)
        val menuView = OverflowMenuView(inflater, null)
        viewMvc = menuView
        setContentView(menuView.rootView)

        window.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD)
        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        WindowResizeHelper.attach(this)
        // Runs on every creation, including recreation after a configuration change, unlike the
        // startup queue below.
        checkStorageSpace()

        // savedInstanceState is null only on the first creation, so a rotation does not replay the
        // tutorial or the startup queue, and neither does an intent carrying is_restart.
        val isFirstStart = savedInstanceState == null
        val isRestart = intent.getBooleanExtra("is_restart", false)
        if (isFirstStart && !isRestart) {
            if (intent.getBooleanExtra("start_tutorial", false)) {
                // Set so menu taps are ignored while the tutorial opens; onResume clears it on
                // return.
                launching = true
                startActivity(Intent(context, YouTubeTutorialActivity::class.java))
            }
            val autoSyncEnabled = FeatureFlags.isEnabled(FeatureType.AUTOMATIC_SYNC)
            val alertMessage = intent.getStringExtra("alert_message")
            // The queue is started immediately, so its first action runs inside onCreate.
            ActionQueue(autoSyncEnabled, alertMessage).start()
        }

        viewMvc.setListener(this)
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        handlePermissionResult(requestCode, grantResults)
    }

    override fun onResume() {
        super.onResume()
        // Clears the guard whenever the menu returns to the foreground, so buttons work again
        // after any launched screen closes.
        launching = false

        IntercomHelper.showLauncher()
        LastOnlineChecker(context).checkLastOnline()
    }

    override fun onPause() {
        IntercomHelper.hideLauncher()
        super.onPause()
    }

    /**
     * Critical storage takes precedence over low storage. When critical and at least two storage
     * options exist, the storage alert is shown. Otherwise a message dialog is shown with its flag
     * set to true. The low-space message appears only when storage is not critical.
     */
    private fun checkStorageSpace() {
        if (DeviceUtils.isStorageCritical(context)) {
            if (listStorageOptions(context).size >= 2) {
                StorageAlerts.showStorageAlert(context, R.string.sd_file_storage_space_critical_main_menu)
            } else {
                DialogUtils.showMessageDialog(context, R.string.no_sd_card_file_storage_space_critical, true).show()
            }
        } else if (DeviceUtils.isStorageLow(context)) {
            DialogUtils.showMessageDialog(context, R.string.file_storage_space_low, false).show()
        }
    }

    // ==================== MenuListener Implementation ====================

    override fun onLayoutReady() {
    }

    override fun onResultsClick() {
        // Ignored while another screen is launching; the permission request continues through
        // handlePermissionResult.
        if (launching) return
        requestStoragePermissions()
    }

    override fun onTutorialClick() {
        if (launching) return
        launching = true
        startActivity(Intent(context, YouTubeTutorialActivity::class.java))
    }

    override fun onWebSiteClick() {
        // This has no launching guard, so it opens the site in any app that handles ACTION_VIEW
        // even during another launch.
        val youtubeIntent = Intent(Intent.ACTION_VIEW, Uri.parse("http://app.example/"))
        startActivity(youtubeIntent)
    }

    override fun onStartMeasuringClick() {
        if (launching) return
        // A refusal from MeasurementGuard returns silently, with no dialog here.
        if (!MeasurementGuard.isMeasurementAllowed(context)) return
        // Critical storage shows an alert instead of asking for permissions, so capture cannot
        // start.
        if (DeviceUtils.isStorageCritical(context)) {
            StorageAlerts.showStorageCriticalAlert(context)
        } else {
            requestCameraAndStorage()
        }
    }

    @SuppressLint("NewApi")
    fun onCameraAndStoragePermissionsDenied() {
        // The non-short-circuit or runs all three checks. The flag is true if any of the three
        // permissions is permanently denied, and it is passed on to the dialog.
        val permanentlyDenied = DeviceUtils.isPermissionPermanentlyDenied(this, Manifest.permission.CAMERA) or
            DeviceUtils.isPermissionPermanentlyDenied(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) or
            DeviceUtils.isPermissionPermanentlyDenied(this, Manifest.permission.READ_EXTERNAL_STORAGE)
        DialogUtils.showActionDialog(context, R.string.permissions_required_start_measuring, permanentlyDenied)
    }

    @SuppressLint("NewApi")
    fun onStoragePermissionsDenied() {
        // Same check as above, limited to the two storage permissions needed for viewing results.
        val permanentlyDenied = DeviceUtils.isPermissionPermanentlyDenied(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) or
            DeviceUtils.isPermissionPermanentlyDenied(this, Manifest.permission.READ_EXTERNAL_STORAGE)
        DialogUtils.showActionDialog(context, R.string.permissions_required_view_results, permanentlyDenied)
    }

    override fun onLogoClick() {
        // Taps more than five seconds apart restart the count; the fifth quick tap triggers the helper
        val now = System.currentTimeMillis()
        // For example, taps at 0, 1, 2, 3 and 4 seconds give the count 5 and trigger the helper. A
        // tap at 10 seconds is more than 5000 ms after the last one, so it resets the count and
        // becomes the first tap of a new burst.
        if (now - lastTapTime > 5000L) {
            tapCount = 0
        }
        // The pre-increment counts this tap. The count is never reset after triggering, so every
        // further quick tap calls handleAppExit again.
        if (++tapCount >= 5) {
            ExitHelper.handleAppExit(context)
        }
        // Updated after the check, so the gap is measured between consecutive taps, not from the
        // first tap of the burst.
        lastTapTime = now
    }

    override fun onMoreClick() {
        val inAppContainers = FeatureFlags.isEnabled(Feature.ADD_CONTAINERS_IN_APP)
        // The second argument is always true here; only the first depends on the feature flag.
        viewMvc.showOverflowMenu(inAppContainers, true)
    }

    override fun onStatusClick() {
    }

    override fun onAddContainersSelected() {
        val dialog = AddContainersDialog()
        dialog.show(supportFragmentManager, "fragment_add_containers")
    }

    override fun onDeleteSelected() {
    }

    override fun onAboutSelected() {
        AboutDialog.showAbout(context)
    }

    override fun onAccountSettingsSelected() {
        startActivity(Intent(context, AccountSettingsActivity::class.java))
    }

    override fun onSyncNowSelected() {
        // Manual sync passes true, true and no callback, while the startup SyncAction passes true,
        // false and a completion callback.
        SyncController(context, true, true).start()
    }

    fun showPermissionsMissing() {
        DialogUtils.showActionDialog(context, R.string.permissions_required_start_measuring, false)
    }

    fun showPermissionsDenied() {
        DialogUtils.showActionDialog(context, R.string.permissions_required_view_results, false)
    }

    /**
     * A container must be chosen first; CaptureActivity is launched only from the selector's
     * callback.
     */
    fun startCaptureActivity() {
        val completionListener = object : ContainerSelectionCallback {
            override fun onContainerSelected(containerId: Int) {
                val intent = Intent(context, CaptureActivity::class.java)

                // The guard is set inside the callback, so it is not active while the selector
                // itself is showing.
                launching = true
                // A new Measurement carrying the app version and the chosen container id travels
                // to CaptureActivity as the measurement extra.
                val measurementData = Measurement.createWithAppVersion(context)
                measurementData.setContainerId(containerId)
                intent.putExtra("measurement", measurementData)

                // The request code lets onActivityResult recognise this capture when it returns.
                startActivityForResult(intent, REQUEST_CODE_CAPTURE)
            }
        }
        val selector = ContainerSelector(this, completionListener)
        selector.start()
    }

    fun startResultsActivity() {
        launching = true
        val resultsIntent = Intent(context, ResultsActivity::class.java)
        startActivity(resultsIntent)
    }

    // ==================== ActivityResult Handling ====================

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Cleared for every result, whatever the request code.
        launching = false

        // Only the capture request returning RESULT_SAVED continues. The returned extras are
        // copied onto the pile view intent next to save_successful, so data must be present.
        if (requestCode == REQUEST_CODE_CAPTURE && resultCode == RESULT_SAVED) {

            val pileViewIntent = Intent(context, PileViewActivity::class.java)
            pileViewIntent.putExtra("save_successful", true)
            pileViewIntent.putExtras(data!!)
            startActivity(pileViewIntent)
        }
    }

    // ==================== Startup Actions ====================

    private abstract class PendingAction(private val onComplete: OnActionCompleteListener?) : Runnable {
        protected fun notifyComplete() {
            onComplete?.onActionComplete()
        }
    }

    private interface OnActionCompleteListener {
        fun onActionComplete()
    }

    /**
     * Runs startup actions one after another.
     */
    inner class ActionQueue(autoSyncEnabled: Boolean, alertMessage: String?) {
        /**
         * FIFO order: actions run in the order the init block adds them, which is migration, sync,
         * then message.
         */
        private val actions: Queue<PendingAction> = LinkedList()

        init {
            // One listener is shared by all actions, and each completion simply runs the next
            // queued action.
            val onCompleteListener: OnActionCompleteListener = object : OnActionCompleteListener {
                override fun onActionComplete() {
                    runNext()
                }
            }

            val isMigrationNeeded = StorageMigrator.isMigrationPending(context)
            val hasPermission = DeviceUtils.hasPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)
            // Migration happens only when it is pending and write permission is held. If no prompt
            // is needed, it starts right away without a dialog and is not queued, so the queue
            // does not wait for it.
            if (isMigrationNeeded && hasPermission) {
                if (StorageMigrator.shouldPromptMigration(context)) {
                    actions.add(MigrationAction(onCompleteListener))
                } else {
                    val migrator = StorageMigrator(context, null)
                    migrator.startMigration()
                }
            }

            if (autoSyncEnabled) {
                actions.add(SyncAction(onCompleteListener))
            }

            if (alertMessage != null) {
                actions.add(MessageAction(alertMessage, onCompleteListener))
            }
        }

        private fun runNext() {
            // poll returns null once the queue is empty, so the chain ends quietly; starting an
            // empty queue does nothing.
            val action: Runnable? = actions.poll()
            if (action != null) {
                action.run()
            }
        }

        fun start() {
            runNext()
        }

        private inner class MigrationAction(onComplete: OnActionCompleteListener?) : PendingAction(onComplete) {
            /**
             * Assigned in run before migration starts, because ProgressListener dereferences it
             * with !!.
             */
            private var dialog: MigrationDialog? = null

            private inner class DismissListener : DialogUtils.DialogCallback {
                override fun onAction(dialog: SafeDialog) {
                    notifyComplete()
                }
            }

            private inner class ProgressListener : StorageMigrator.MigrationListener {
                override fun onMigrationProgress(currentProgress: Int, maxProgress: Int) {
                    dialog!!.updateProgress(currentProgress, maxProgress)
                }

                override fun onMigrationCompleted() {
                    // Finishing shows the OK button, whose tap dismisses the dialog and moves the
                    // queue on.
                    dialog!!.finishProgress()
                }
            }

            override fun run() {
                val hasWork = StorageMigrator.isMigrationSupported(context)
                // The migration support result is passed into the dialog together with the
                // listener that completes this action when the dialog is dismissed.
                dialog = MigrationDialog(context, hasWork, DismissListener())
                dialog!!.dialog.show()

                // Migration starts only after the dialog is shown, so progress updates always find
                // the dialog created.
                val migrator = StorageMigrator(context, ProgressListener())
                migrator.startMigration()
            }
        }

        private inner class MessageAction(
            private val message: String,
            callback: OnActionCompleteListener?
        ) : PendingAction(callback) {

            override fun run() {
                DialogUtils.showSimpleDialog(context, message, true).show()
                DialogUtils.DialogBuilder(context)
                    .setMessage(message)
                    .setNeutralButton(R.string.ok, true, null)
                    .setCancelable(true)
                    .setOnDismissListener { notifyComplete() }
                    .build()
            }
        }

        private inner class SyncAction(onComplete: OnActionCompleteListener?) : PendingAction(onComplete) {
            override fun run() {
                // The lambda runs when sync finishes, which lets the next queued action run.
                SyncController(context, true, false) { notifyComplete() }.start()
            }
        }
    }

    companion object {
        /**
         * The request code is used both in startActivityForResult and in the onActivityResult
         * check, and the result code must match what the capture screen returns on save.
         */
        private const val REQUEST_CODE_CAPTURE = 3
        private const val RESULT_SAVED = 2
    }
}

/*
 * Builds a non-cancelable dialog that shows the app's storage folder in one of two modes, fixed at
 * construction. With migrationNeeded true, it shows a progress bar and hides the OK button until
 * finishProgress is called. Otherwise it shows a message and hides the progress views. The caller
 * feeds updateProgress during the work and calls finishProgress at the end, and both do nothing in
 * message mode.
 */
package app.preferences

import android.content.Context
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import app.res.IdRes
import app.res.LayoutRes
import app.res.StringRes
import app.ui2.DialogUtils
import app.ui2.SafeDialog
import app.util.DeviceUtils
import app.util.FilePaths
import app.util.ViewUtils
import kotlin.math.roundToInt

class MigrationProgressDialog(
        private val context: Context,
        private val migrationNeeded: Boolean,
        onOkClickedListener: DialogUtils.DialogCallback) {

    val dialog: SafeDialog

    /**
     * Gates updateProgress and finishProgress, so calls made in message mode change no views.
     */
    private val showProgress: Boolean = migrationNeeded

    private val titleView: TextView
    private val pathView: TextView
    private val messageView: TextView
    private val progressBar: ProgressBar
    private val progressTextView: TextView

    private val okButton: Button

    init {
        val builder = DialogUtils.DialogBuilder(context, LayoutRes.dialog_migration)
                .setCancelable(false)
                .setNeutralButton(StringRes.ok, true, onOkClickedListener)
        titleView = builder.findView(IdRes.migration_title) as TextView
        pathView = builder.findView(IdRes.migration_path) as TextView
        messageView = builder.findView(IdRes.migration_message) as TextView
        progressBar = builder.findView(IdRes.migration_progress_bar) as ProgressBar
        progressTextView = builder.findView(IdRes.migration_progress_text) as TextView
        okButton = builder.neutralButton
        dialog = builder.build()

        titleView.text = context.getString(StringRes.migration_title)
        pathView.text = formatFolderPath(context)
        if (migrationNeeded) {
            messageView.visibility = View.GONE
            okButton.visibility = View.GONE
            // Only progress mode resizes the window, and message mode keeps the builder's default
            // width.
            resizeDialogWindow()
        } else {
            messageView.text = context.getString(StringRes.migration_message)
            progressBar.visibility = View.GONE
            progressTextView.visibility = View.GONE
        }
    }

    private fun formatFolderPath(context: Context): String {
        val path = FilePaths.getStorageRoot(context)
        // Cuts everything before /Android/data, so /storage/emulated/0/Android/data/pkg/files
        // becomes /Android/data/pkg/files, and a path without that segment is returned unchanged.
        val prefix = Regex("^.+/Android/data")
        return prefix.replace(path, "/Android/data")
    }

    /**
     * Sets the window width to the smaller of 75% of the screen and 1.4 times the path text's
     * natural width; for example, a 1080 px screen and a 500 px path give min(810, 700) = 700 px.
     */
    private fun resizeDialogWindow() {
        val screenWidthDp = DeviceUtils.getScreenSizeDp(context)
        val screenWidthPx = ViewUtils.dpToPx(context, screenWidthDp.toFloat())
        // Measures the path view with no size limits, so measuredWidth is its natural width.
        pathView.measure(
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED))
        val pathViewWidth = pathView.measuredWidth.toDouble()
        val targetWidth = Math.min(screenWidthPx * 0.75, pathViewWidth * 1.4)
        dialog.window!!.setLayout(targetWidth.toInt(), WindowManager.LayoutParams.WRAP_CONTENT)
    }

    /**
     * Fills the bar to 100 of 100 and reveals the OK button hidden in init, so the user can close
     * the dialog.
     */
    fun finishProgress() {
        if (showProgress) {
            updateProgress(100, 100)
            okButton.visibility = View.VISIBLE
        }
    }

    fun updateProgress(progress: Int, max: Int) {
        if (showProgress) {
            progressBar.max = max
            progressBar.progress = progress
            // The percent is rounded, so 2 of 3 gives 66.67 and shows 67%.
            val progressPercent = (progress * 100.0 / max).roundToInt()
            progressTextView.text = context.getString(StringRes.progress_percent, progressPercent) + "%"
        }
    }
}

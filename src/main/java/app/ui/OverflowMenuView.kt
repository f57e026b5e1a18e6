/*
 * Inflates the main overlay controls, forwards each tap to one replaceable MenuListener, and
 * signals onLayoutReady once after the first layout pass. The overflow popup is rebuilt from the
 * menu resource on every showOverflowMenu call and trimmed by two flags, and its choices are
 * mapped back to listener callbacks by item id. The remaining setters only change row visibility
 * and text.
 */
package app.ui

import android.content.Context
import android.os.Build
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.PopupMenu
import app.res.R
import app.res.RootViewHolder
import app.ui3.OverlayControlsBinding

class OverflowMenuView(inflater: LayoutInflater, parent: ViewGroup?) : RootViewHolder(), MenuView {

    private val context: Context
    private val binding = OverlayControlsBinding.inflate(inflater, parent, false)

    init {
        rootView = binding.root
        context = rootView.context

        binding.linearLayout2.setOnClickListener { listener?.onStartMeasuringClick() }
        binding.linearLayout3.setOnClickListener { listener?.onResultsClick() }
        binding.button.setOnClickListener { listener?.onWebSiteClick() }
        binding.linearLayout1.setOnClickListener { listener?.onStatusClick() }
        binding.imageView.setOnClickListener { listener?.onLogoClick() }
        binding.textView3.setOnClickListener { listener?.onTutorialClick() }
        binding.imageButton.setOnClickListener { listener?.onMoreClick() }

        // One-shot: the first global layout reports onLayoutReady, then the observer removes
        // itself so later passes stay silent; if no listener is set by then, the signal is lost.
        rootView.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                listener?.onLayoutReady()
                // removeOnGlobalLayoutListener exists from API 16; earlier versions offer only the
                // older method name.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    rootView.viewTreeObserver.removeOnGlobalLayoutListener(this)
                } else {
                    rootView.viewTreeObserver.removeGlobalOnLayoutListener(this)
                }
            }
        })
    }

    private var listener: MenuView.MenuListener? = null

    fun getListener(): MenuView.MenuListener? = listener

    override fun setListener(listener: MenuView.MenuListener?) {
        this.listener = listener
    }

    /**
     * Items are removed after inflating, so the popup offers only the items allowed at the
     * moment it opens.
     */
    override fun showOverflowMenu(canAddContainers: Boolean, canSyncNow: Boolean) {
        // A new popup anchored to the more button is built on each call, so flags from earlier
        // calls never carry over.
        val popup = PopupMenu(context, binding.imageButton)
        popup.setOnMenuItemClickListener { item -> onMenuItemClick(item) }
        popup.inflate(R.menu.overflow_menu)
        if (!canAddContainers) {
            popup.menu.removeItem(R.id.export_stream)
        }
        if (!canSyncNow) {
            popup.menu.removeItem(R.id.export_settings)
        }
        popup.show()
    }

    /**
     * Returns true for the five handled ids; any other id returns false and leaves the click
     * unconsumed.
     */
    private fun onMenuItemClick(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.open -> listener?.onAboutSelected()
            R.id.duplicate -> listener?.onAccountSettingsSelected()
            R.id.export_stream -> listener?.onAddContainersSelected()
            // The export_settings item is the menu's "Sync now".
            R.id.export_settings -> listener?.onSyncNowSelected()
            R.id.delete -> listener?.onDeleteSelected()
            else -> return false
        }
        return true
    }


    fun setWarningVisible(visible: Boolean) {
        binding.textView3.visibility = if (visible) View.VISIBLE else View.GONE
    }

    /**
     * With show true, text must be non-null or the !! throws a NullPointerException; with show
     * false, text is ignored and the old text stays.
     */
    fun setStatusText(show: Boolean, text: String?) {
        if (show) {
            binding.textView1.text = text!!
            binding.linearLayout1.visibility = View.VISIBLE
        } else {
            binding.linearLayout1.visibility = View.GONE
        }
    }

    /**
     * Same rule for days; for example, days 3 formats R.string.days_ago with 3 while the row is
     * shown.
     */
    fun setDaysRemaining(show: Boolean, days: Int?) {
        if (show) {
            binding.relativeLayout.visibility = View.VISIBLE
            binding.textView2.text = context.getString(R.string.days_ago, days!!)
        } else {
            binding.relativeLayout.visibility = View.GONE
        }
    }
}

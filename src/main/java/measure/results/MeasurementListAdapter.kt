/*
 * Shows a list of measurements, one row each, with a preview image, the container name, the upload
 * state and any measured results, and passes row actions to a single ResultsActionCallback.
 * setItems replaces the list and keeps a parallel array of selection flags. selectedItems is
 * derived from that array, and changes to it are reported through onSelectionChanged. Binding a
 * row may write a missing preview file to disk before decoding it. Each row splits its width into
 * four bands that forward taps to the checkbox, container text, measure button and options button,
 * rebuilt on every bind and layout change.
 */
package measure.results

import android.content.Context
import android.graphics.Rect
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.TouchDelegate
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupMenu
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.content.AppComponentHolder
import app.geometry.Measurement
import app.util.ContainerPaths
import app.util.DecimalPattern
import app.util.DeviceUtils
import app.util.FileUtils
import app.util.MultiTouchDelegate
import ee.almeMexContainer.R
import ee.almemex.db.ContainerStore
import java.io.File
import java.text.DecimalFormat
import java.text.NumberFormat
import java.util.Locale
import org.opencv.imgcodecs.Imgcodecs

/**
 * Adapter that backs the measurement list.
 */
class MeasurementListAdapter(context: Context) : RecyclerView.Adapter<MeasurementListAdapter.ViewHolder>() {

    private val inflater: LayoutInflater = LayoutInflater.from(context)
    private val containerStore: ContainerStore = AppComponentHolder.component.containerStore()
    private var items: List<Measurement> = listOf()
    /**
     * Indexed by position in items. setItems recreates it whenever its length would differ from
     * items.size, so a position valid for items is valid here.
     */
    private var selectionStates: BooleanArray = booleanArrayOf()
    /**
     * Shared by all rows. The pattern is reapplied before each format call, and the US locale
     * makes the decimal separator a period.
     */
    private val numberFormat = NumberFormat.getNumberInstance(Locale.US) as DecimalFormat
    private var listener: ResultsActionCallback? = null
    /**
     * The last row that a container or measure tap marked as activated. clearActivation resets its
     * flag but keeps the reference.
     */
    private var activatedView: View? = null
    private val context = context
    /**
     * On phones the API id and log count are left hidden.
     */
    private val compactMode: Boolean = DeviceUtils.isPhone(context)

    /**
     * Filters flagged positions in list order, e.g. flags [false, true, true] give items[1] and
     * items[2].
     */
    val selectedItems: List<Measurement>
        get() = selectionStates.indices.filter { selectionStates[it] }.map { items[it] }

    override fun getItemCount() = items.size

    /**
     * Positions past the end yield 0. Otherwise the measurement id must be non-null or the !!
     * throws.
     */
    override fun getItemId(position: Int): Long = when {
        position >= itemCount -> 0L
        else -> items[position].id!!.toLong()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
            ViewHolder(inflater.inflate(R.layout.widget_results_measurement_list_item, parent, false)).apply {
                // Touch regions depend on child positions and row size, which are zero before the
                // first layout, so they are recomputed whenever the row is laid out again.
                itemView.addOnLayoutChangeListener { view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom ->
                    updateTouchDelegates(this)
                }
            }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val measurement = items[position]
        // containerId must be non-null. The container decides whether an unmeasured item may be
        // measured.
        val container = containerStore[measurement.containerId!!]
        // A null upload state counts as 0, and only the value 1 counts as uploaded.
        val uploadState = measurement.uploaded ?: 0
        val uploaded = uploadState == 1
        val unmeasured = !measurement.isMeasured
        val needsMeasuring = unmeasured && !container.isHidden

        holder.checkBox.isChecked = selectionStates[position]

        // Two fallbacks run in turn. First ContainerPaths is asked to save a preview from the
        // measurement file and the path is checked again. If it is still missing, the original is
        // decoded with OpenCV and a resized copy is written.
        var previewPath = ContainerPaths.getMeasurementImagePath(context, measurement)
        var previewExists = File(previewPath).exists()
        if (!previewExists) {
            ContainerPaths.saveContainerPreview(context, ContainerPaths.getMeasurementFilePath(context, measurement), measurement)
            previewPath = ContainerPaths.getMeasurementImagePath(context, measurement)
            previewExists = File(previewPath).exists()
        }
        if (!previewExists) {
            // imread returns an empty Mat for an unreadable or absent file, in which case nothing
            // is written.
            val originalImage = Imgcodecs.imread(ContainerPaths.getMeasurementFilePath(context, measurement))
            if (!originalImage.empty()) {
                val previewImage = ContainerPaths.resizeForPreview(context, originalImage)
                FileUtils.saveImage(previewImage, ContainerPaths.getMeasurementImagePath(context, measurement))
            }
        }

        holder.preview.setImageBitmap(FileUtils.decodeSampledBitmap(previewPath, 1))
        holder.fileName.text = measurement.pictureName
        holder.containerText.text = container.name

        // Holders are recycled, so every optional view is reset to GONE first. Otherwise a
        // previous item's state would linger on this row.
        holder.uploadedIcon.visibility = View.GONE
        holder.notUploadedIcon.visibility = View.GONE
        if (uploaded) {
            holder.uploadedIcon.visibility = View.VISIBLE
        } else {
            holder.notUploadedIcon.visibility = View.VISIBLE
        }

        holder.apiIdText.visibility = View.GONE
        // The text is cleared too, so a recycled row never keeps an older id.
        holder.apiIdText.text = null
        if (measurement.apiMeasurementId != null && !compactMode) {
            holder.apiIdText.visibility = View.VISIBLE
            holder.apiIdText.text = measurement.apiMeasurementId.toString()
        }

        holder.measureButton.visibility = View.GONE
        holder.measurementResults.visibility = View.GONE
        holder.volumeLayout.visibility = View.GONE
        holder.logCountLayout.visibility = View.GONE

        // Measured items show results. Unmeasured items get the measure button only when their
        // container is not hidden, and otherwise show neither.
        if (measurement.isMeasured) {
            holder.measurementResults.visibility = View.VISIBLE

            if (measurement.volume != null) {
                // The pattern depends on the item's formula, which must be non-null whenever a
                // volume is present.
                numberFormat.applyPattern(DecimalPattern.decimalPatternFor(measurement.formula!!))
                holder.volumeText.text = numberFormat.format(measurement.volume!!.toDouble())
                holder.volumeLayout.visibility = View.VISIBLE
            }

            if (!compactMode) {
                holder.logCountText.text = measurement.logCount.toString()
                holder.logCountLayout.visibility = View.VISIBLE
            }
        } else if (needsMeasuring) {
            holder.measureButton.visibility = View.VISIBLE
        }

        // Measure button visibility may have just changed, which moves the region boundaries.
        updateTouchDelegates(holder)

        // The listener captures the bind-time position. setItems and setAllSelected both rebind
        // every row, which keeps it in step with selectionStates.
        holder.checkBox.setOnClickListener(CheckChangeClickListener(position))

        holder.containerText.setOnClickListener(ContainerClickListener(measurement, holder.itemView))
        holder.optionsButton.setOnClickListener(OptionsClickListener(measurement))
        holder.measureButton.setOnClickListener(MeasureClickListener(measurement, holder.itemView))
    }

    /**
     * Splits the row into four side-by-side bands at full height. With a width of 1000,
     * preview.left 80, measureButton.left 700 and optionsButton.left 900, a visible button gives
     * checkbox 0–80, container 80–700, measure 700–900 and options 900–1000. A hidden button gives
     * container 80–900, an empty measure band at 900–900 and options 900–1000.
     */
    private fun updateTouchDelegates(holder: ViewHolder) {
        val buttonVisible = holder.measureButton.visibility == View.VISIBLE
        val height = holder.itemView.height

        val imageViewRegion = Rect(0, 0, holder.preview.left, height)
        val containerTextRegion = Rect(imageViewRegion.right, 0, holder.measureButton.run { if (buttonVisible) left else holder.optionsButton.left }, height)
        val measureButtonRegion = Rect(containerTextRegion.right, 0, holder.optionsButton.run { if (buttonVisible) left else containerTextRegion.right }, height)
        val optionsButtonRegion = Rect(measureButtonRegion.right, 0, holder.itemView.width, height)

        holder.itemView.touchDelegate = MultiTouchDelegate(holder.itemView).apply {
            addDelegate(TouchDelegate(imageViewRegion, holder.checkBox))
            addDelegate(TouchDelegate(containerTextRegion, holder.containerText))
            addDelegate(TouchDelegate(measureButtonRegion, holder.measureButton))
            addDelegate(TouchDelegate(optionsButtonRegion, holder.optionsButton))
        }
    }

    /**
     * Only clears the flag. The view may since have been rebound to another item.
     */
    fun clearActivation() {
        activatedView?.isActivated = false
    }

    /**
     * Sets whether or not all measurements in this list should be marked as selected or not.
     * @param selected    whether or not to mark all measurements selected
     */
    fun setAllSelected(selected: Boolean) {
        // Rebinding all rows refreshes every checkbox before the listener hears of the change.
        selectionStates.fill(selected)
        notifyDataSetChanged()
        notifySelectionChanged()
    }

    /**
     * Sets the new items to be displayed in this adapter.
     * @param items    the new list of items to display
     */
    fun setItems(items: List<Measurement>) {
        // Flags survive only when the count is unchanged, and they stay tied to positions, not
        // items. Replacing three items with three others keeps the flags, while going from three
        // to four clears them all.
        val resetSelection = items.size != this.items.size || items.size != selectionStates.size
        this.items = items

        if (resetSelection) {
            selectionStates = BooleanArray(items.size)
            // Reported before the rebind, so the listener receives an empty selection.
            notifySelectionChanged()
        }
        notifyDataSetChanged()
    }

    /**
     * Sets the listener to be notified of user actions in this adapter.
     * @param callback    the listener to set
     */
    fun setListener(callback: ResultsActionCallback?) {
        listener = callback
    }

    /**
     * Does nothing until setListener has been called.
     */
    private fun notifySelectionChanged() {
        if (listener != null) {
            listener!!.onSelectionChanged(selectedItems)
        }
    }

    /**
     * Views are looked up once per holder. The !! makes a layout missing any id fail when the
     * holder is created.
     */
    class ViewHolder(baseView: View) : RecyclerView.ViewHolder(baseView) {
        val checkBox: CheckBox = itemView.findViewById(R.id.cb_selected)!!
        val preview: ImageView = itemView.findViewById(R.id.image_preview)!!
        val fileName: TextView = itemView.findViewById(R.id.text_file_name)!!
        val containerText: TextView = itemView.findViewById(R.id.text_container)!!
        val measurementResults: View = itemView.findViewById(R.id.ll_measurement_results)!!
        val measureButton: Button = itemView.findViewById(R.id.btn_measure)!!
        val logCountText: TextView = itemView.findViewById(R.id.text_log_count)!!
        var volumeText: TextView = itemView.findViewById(R.id.text_volume)!!
        val notUploadedIcon: View = itemView.findViewById(R.id.image_not_uploaded)!!
        val uploadedIcon: View = itemView.findViewById(R.id.image_uploaded)!!
        val apiIdText: TextView = itemView.findViewById(R.id.text_api_id)!!
        val optionsButton: View = itemView.findViewById(R.id.btnimg_options)!!
        val volumeLayout: LinearLayout = itemView.findViewById(R.id.ll_volume)!!
        val logCountLayout: LinearLayout = itemView.findViewById(R.id.ll_log_count)!!
    }

    /**
     * Marks the whole row activated only when the callback returns true. An earlier activated row
     * is not cleared here.
     */
    private inner class ContainerClickListener(
            private val measurement: Measurement, private val anchorView: View) : View.OnClickListener {
        override fun onClick(view: View) {
            if (listener != null && listener!!.onContainerClick(measurement)) {
                anchorView.isActivated = true
                activatedView = anchorView
            }
        }
    }

    private inner class MeasureClickListener(
            private val measurement: Measurement, private val anchorView: View) : View.OnClickListener {
        override fun onClick(view: View) {
            if (listener != null && listener!!.onMeasure(measurement)) {
                anchorView.isActivated = true
                activatedView = anchorView
            }
        }
    }

    /**
     * Builds a fresh popup anchored to the tapped button on each click.
     */
    private inner class OptionsClickListener(private val measurement: Measurement) : View.OnClickListener {
        override fun onClick(view: View) {
            val menu = PopupMenu(context, view)
            menu.inflate(R.menu.results_activity_pile_actions)

            // Preexisting or unmeasured items cannot offer the engraved send, so that entry is
            // hidden.
            if (measurement.isPreexisting || !measurement.isMeasured) {
                menu.menu.findItem(R.id.action_send_engraved).isVisible = false
            }

            menu.setOnMenuItemClickListener { handleMenuItem(it) }
            menu.show()
        }

        /**
         * The four known entries are consumed even when no listener is set, and any other id is
         * left unhandled.
         */
        private fun handleMenuItem(item: MenuItem): Boolean = when (item.itemId) {
            R.id.action_send_original -> {
                listener?.onSend(false, measurement)
                true
            }
            R.id.action_send_engraved -> {
                listener?.onSend(true, measurement)
                true
            }
            R.id.action_edit -> {
                listener?.onEdit(measurement)
                true
            }
            R.id.action_delete -> {
                listener?.onDelete(measurement)
                true
            }
            else -> false
        }
    }

    /**
     * Reads the checkbox after the click has toggled it. No rebind is needed because the checkbox
     * already shows the new state.
     */
    private inner class CheckChangeClickListener(private val position: Int) : View.OnClickListener {
        override fun onClick(view: View) {
            selectionStates[position] = (view as CheckBox).isChecked
            listener?.onSelectionChanged(selectedItems)
        }
    }

    /**
     * The two Boolean-returning methods decide whether the tapped row is marked activated. The
     * rest are fire-and-forget actions from the options menu or the selection state.
     */
    interface ResultsActionCallback {
        /**
         * Called when the set of selected measurements changes.
         * @param selectedMeasurements    the measurements currently selected in the list
         */
        fun onSelectionChanged(selectedMeasurements: List<Measurement>)

        /**
         * Called when a measurements container is tapped.
         * @param measurement    the measurement whose container was tapped
         * @return true to mark the list item as activated
         */
        fun onContainerClick(measurement: Measurement): Boolean

        /**
         * Called when a measurements measure button is tapped.
         * @param measurement the unmeasured measurement to be measured
         * @return true to mark the list item as activated
         */
        fun onMeasure(measurement: Measurement): Boolean

        /**
         * Called when a measurement is selected to be edited from its options menu.
         * @param measurement    the measurement to be edited
         */
        fun onEdit(measurement: Measurement)

        /**
         * Called when a measurement is selected to be deleted from its options menu.
         * @param measurement    the measurement to be deleted
         */
        fun onDelete(measurement: Measurement)

        /**
         * Called when a measurement is selected to be sent from its options menu.
         * @param engraved    whether to send the engraved or original image
         * @param measurement    the measurement to be sent
         */
        fun onSend(engraved: Boolean, measurement: Measurement)
    }
}

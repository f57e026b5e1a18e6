/*
 * Android implementation of the CaptureView screen. It inflates CameraViewBinding, forwards
 * button, toggle, mode and exposure events to one CaptureListener, and applies the state pushed in
 * through the interface methods. Several binding views are nullable, so each use goes through ?.
 * or a null check. Placement that depends on layout runs in a block posted from init, and a
 * Handler hides transient messages after a delay. The panorama guide's vertical position is the
 * only state carried across recreation: saveState writes it and init reads it back.
 */
package app.ui

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView

import app.res.DrawableRes
import app.res.LayoutRes
import app.res.RootViewHolder
import app.res.StringRes

import app.ui2.TutorialOverlay
import app.ui3.CameraViewBinding

import app.util.FileUtils
import app.util.SimpleItem
import app.util.StableIdListAdapter
import app.util.ViewUtils

import com.davemorrissey.labs.subscaleview.ImageSource

import ee.almemex.CaptureView
import ee.almemex.CaptureView.CaptureListener
import ee.almemex.CaptureView.CaptureMode
import ee.almemex.CaptureView.CaptureState
import ee.almemex.ui.view.CaptureModeToggle
import ee.almemex.ui.view.CaptureModeToggle.CaptureModeListener

import math.MathUtils

import org.opencv.core.Size

/**
 * The lint warning is suppressed because GuideTouchListener consumes touches without calling
 * performClick.
 */
@SuppressLint("ClickableViewAccessibility")
class CaptureViewMvcImpl(
    inflater: LayoutInflater,
    parent: ViewGroup?,
    savedInstanceState: Bundle?
) : RootViewHolder(), CaptureView {

    /**
     * Inflated with attachToParent false, so adding rootView to a parent is left to the caller.
     */
    private val binding: CameraViewBinding = CameraViewBinding.inflate(inflater, parent, false)

    /**
     * The no-argument Handler uses the Looper of the constructing thread, so this class must be
     * built on a thread that has one. It only carries the delayed reset posted by showMessage.
     */
    private val handler = Handler()
    private val context: Context
    private val tooltipHelper: TutorialOverlay
    /**
     * Null until setListener is called. Every callback uses ?., so input that arrives earlier is
     * ignored.
     */
    private var listener: CaptureListener? = null
    /**
     * Spinner position last set or reported. EvSelectionListener compares against it to drop
     * repeated selections.
     */
    private var selectedIndex = 0

    init {
        rootView = binding.root
        context = rootView.context
        // Restores the guide before layout; the posted block below then skips its default
        // placement for the same non-null bundle.
        savedInstanceState?.let { restoreGuidePosition(it) }

        binding.scalingImage?.setQuickScaleEnabled(false)
        binding.scalingImage?.setMinimumDpi(80)
        // showAngle ignores this call unless ViewUtils.isViewLaidOut accepts angleView.
        showAngle(90.0, true)

        tooltipHelper = TutorialOverlay(context, binding.root)

        binding.imageButton3?.setOnClickListener { listener?.onHelpClicked() }
        binding.imageButton1?.setOnClickListener { listener?.onBackClicked() }
        binding.imageButton2.setOnClickListener { listener?.onShootClicked() }
        binding.relativeLayout4.setOnClickListener { listener?.onDoneClicked() }
        binding.button2?.setOnClickListener { listener?.onSaveWithoutMeasuringClicked() }
        binding.button1?.setOnClickListener { listener?.onMeasureClicked() }
        binding.torchToggle.setOnCheckedChangeListener { _, checked ->
            listener?.onTorchToggled(checked)
        }
        binding.captureModeToggle?.setOnModeClickListener(ModeClickListener())
        binding.panoSlider.setOnTouchListener(GuideTouchListener())

        // Posted so the sizes and positions read below come from a completed layout rather than
        // the zeros a view reports before it is measured.
        binding.root.post {
            if (hasOverlayLayout()) {
                // The !! holds because hasOverlayLayout has just confirmed relativeLayout2 is
                // present. Its width becomes both the minimum and the maximum width of angleView.
                val guideWidth = binding.relativeLayout2!!.width
                binding.angleView.setMaxWidth(guideWidth)
                binding.angleView.minimumWidth = guideWidth
            }

            if (hasOverlayLayout()) {
                val volumeButtonCenterX = ViewUtils.getXOffsetTo(binding.relativeLayout3, binding.root)
                // Vertical midpoint between the torch toggle's bottom edge and the shutter
                // button's top. For example, toggle y 100 and height 40 with button y 300 give
                // 220, and a 60 px tall relativeLayout4 is then placed at y 190.
                val shutterCenterY = (binding.torchToggle.y + binding.torchToggle.height +
                    binding.imageButton2.y) * 0.5f
                binding.relativeLayout4.x = volumeButtonCenterX - binding.relativeLayout4.width * 0.5f
                binding.relativeLayout4.y = shutterCenterY - binding.relativeLayout4.height * 0.5f
            }

            // The default guide position is 70% of its parent's height, for example 700 px in a
            // 1000 px container.
            if (savedInstanceState == null) {
                val parent = binding.panoSlider.parent as View
                binding.panoSlider.y = parent.height * 0.7f
            }
        }
    }

    override fun showPreviewImage(image: Bitmap) {
        binding.scalingImage?.setImage(ImageSource.bitmap(image))
    }

    override fun showExposureValues(values: Map<Int, Float>, selected: Int) {
        // Values are shown with two decimals, so 0.333f becomes 0.33. They are formatted in the
        // default locale, so the decimal separator may be a comma.
        val evValues = values.entries.map { (key, value) -> SimpleItem(key, "%1.2f".format(value)) }
        val adapter = StableIdListAdapter(context, false, evValues)
        adapter.setItemLayoutId(LayoutRes.evSelectionItem)
        binding.evSelection.adapter = adapter
        // selectedIndex is set before the listener is attached. The selection event caused by
        // setSelection then matches it and is not reported back as a user choice.
        selectedIndex = adapter.getPositionForId(selected)
        binding.evSelection.setSelection(selectedIndex)
        binding.evSelection.onItemSelectedListener = EvSelectionListener()
    }

    override fun showFrame(path: String, imageSize: Size) {
        // The URI is loaded at full size with the given dimensions. A bitmap decoded with 1024 by
        // 1024 bounds is passed as the second argument, the low-resolution preview.
        binding.scalingImage?.setImage(
            ImageSource.uri(path).dimensions(imageSize.width.toInt(), imageSize.height.toInt()),
            ImageSource.bitmap(FileUtils.decodeSampledBitmapBounds(path, 1024, 1024))
        )
    }

    override fun isPictureLoaded(): Boolean = binding.scalingImage?.isImageLoaded ?: false

    override fun setProgressVisible(visible: Boolean) {
        // INVISIBLE keeps the view in layout, unlike the GONE used by the other visibility
        // setters.
        binding.relativeLayout4.visibility = if (visible) View.VISIBLE else View.INVISIBLE
    }

    override fun saveState(outState: Bundle) {
        // The key must match the one read in restoreGuidePosition.
        outState.putFloat("guide_y", binding.panoSlider.y)
    }

    override fun reset() {
        binding.textView.visibility = View.INVISIBLE
        // Clears every pending callback on handler, including the timed reset from showMessage, so
        // calling reset directly also cancels that timer.
        handler.removeCallbacksAndMessages(null)
    }

    override fun setTorchVisible(visible: Boolean) {
        binding.torchToggle.visibility = if (visible) View.VISIBLE else View.GONE
    }

    fun getListener(): CaptureListener? = listener

    override fun setPanoGuideVisible(enabled: Boolean) {
        binding.panoSlider.visibility = if (enabled) View.VISIBLE else View.GONE
    }

    override fun setHelpVisible(enabled: Boolean) {
        binding.imageButton3?.visibility = if (enabled) View.VISIBLE else View.GONE
    }

    override fun setListener(listener: CaptureListener) {
        this.listener = listener
    }

    /**
     * Setting isChecked fires the checked-change listener from init whenever the state changes, so
     * this also calls onTorchToggled on the listener.
     */
    override fun setTorchChecked(busy: Boolean) {
        binding.torchToggle.isChecked = busy
    }

    override fun setControlsEnabled(enabled: Boolean) {
        binding.imageButton2.setImageResource(
            if (enabled) DrawableRes.controlsEnabled else DrawableRes.controlsDisabled
        )
    }

    override fun setState(layout: CaptureState) {
        // States other than the three handled here leave both panels as they are.
        when (layout) {
            CaptureState.DURING_CAPTURE -> {
                binding.linearLayout1.visibility = View.VISIBLE
                binding.relativeLayout1?.visibility = View.INVISIBLE
            }
            CaptureState.DURING_STITCHING -> {
                binding.linearLayout1.visibility = View.INVISIBLE
                binding.relativeLayout1?.visibility = View.INVISIBLE
            }
            CaptureState.AFTER_CAPTURE -> {
                binding.linearLayout1.visibility = View.INVISIBLE
                binding.relativeLayout1?.visibility = View.VISIBLE
            }
            else -> { }
        }
    }

    override fun setTipsVisible(visible: Boolean) {
        // Each label is added only for a view currently shown, and show is called once after all
        // of them.
        if (visible) {
            if (binding.angleView.isShown) {
                tooltipHelper.showLabelPointingTo(0.12f, 0.08f,
                    context.getString(StringRes.tipAngle), binding.angleView)
            }
            binding.imageButton1?.let { btn ->
                if (btn.isShown) {
                    tooltipHelper.showLabelPointingTo(0.15f, 0.85f,
                        context.getString(StringRes.tipSave), btn)
                }
            }
            if (binding.imageButton2.isShown) {
                tooltipHelper.showLabelPointingTo(-0.15f, 0.47f,
                    context.getString(StringRes.tipControls), binding.imageButton2)
            }
            if (binding.evSelection.isShown) {
                tooltipHelper.showLabelPointingTo(-0.15f, 0.65f,
                    context.getString(StringRes.tipEvSelection), binding.evSelection)
            }
            binding.captureModeToggle?.takeIf { it.isShown }?.let {
                tooltipHelper.showLabelPointingTo(0.15f, 0.45f,
                    context.getString(StringRes.tipCaptureMode), it)
            }
            tooltipHelper.show()
        } else {
            tooltipHelper.hide()
        }
    }

    override fun isShowingTips(): Boolean {
        return tooltipHelper.isShowing()
    }

    override fun showMessage(text: String) {
        binding.textView.text = text
        binding.textView.visibility = View.VISIBLE
        // Cancelling pending callbacks first restarts the 4000 ms timeout, so a newer message
        // stays up for its full time and an older timer cannot hide it early.
        handler.removeCallbacksAndMessages(null)
        handler.postDelayed({ reset() }, 4000L)
    }

    override fun showAngle(angle: Double, ready: Boolean) {
        // Before angleView is laid out, the angle is dropped, not queued.
        if (ViewUtils.isViewLaidOut(binding.angleView)) {
            binding.angleView.showAngle(angle, ready)
        }
    }

    override fun setCaptureModeVisible(enabled: Boolean) {
        binding.captureModeToggle?.visibility = if (enabled) View.VISIBLE else View.GONE
    }

    override fun setExposureSelectionVisible(enabled: Boolean) {
        binding.evSelection.visibility = if (enabled) View.VISIBLE else View.GONE
    }

    private fun hasOverlayLayout(): Boolean {
        // Whether relativeLayout2 exists in the inflated layout decides if init does the overlay
        // placement.
        return binding.relativeLayout2 != null
    }

    private fun restoreGuidePosition(savedInstanceState: Bundle) {
        // Bundle.getFloat returns 0 when the key is missing, which puts the guide at the top of
        // its parent.
        binding.panoSlider.y = savedInstanceState.getFloat("guide_y")
    }

    private inner class ModeClickListener: CaptureModeListener {
        /**
         * Both toggle callbacks map straight to a CaptureMode and ignore the view argument.
         */
        override fun onSingleSelected(view: CaptureModeToggle) {
            listener?.onModeChanged(CaptureMode.SINGLE)
        }

        override fun onPanoSelected(view: CaptureModeToggle) {
            listener?.onModeChanged(CaptureMode.PANO)
        }
    }

    private inner class GuideTouchListener : View.OnTouchListener {

        /**
         * Always returns true, consuming the whole gesture so ACTION_MOVE events keep arriving
         * after ACTION_DOWN.
         */
        override fun onTouch(view: View, event: MotionEvent): Boolean {
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN -> event.y
                MotionEvent.ACTION_MOVE -> {
                    val rawY = event.rawY
                    val containerHeight = (view.parent as View).height
                    // Subtracting half the height centers the slider on the value from MathUtils.clamp.
                    view.y = MathUtils.clamp(0f, rawY, containerHeight - 3f) - view.height * 0.5f
                }
            }
            return true
        }
    }

    private inner class EvSelectionListener : AdapterView.OnItemSelectedListener {

        /**
         * Only a position different from selectedIndex is forwarded, with its id narrowed to Int
         * for onExposureSelected.
         */
        override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
            if (position != selectedIndex) {
                selectedIndex = position
                listener?.onExposureSelected(id.toInt())
            }
        }

        override fun onNothingSelected(parent: AdapterView<*>?) {}
    }
}

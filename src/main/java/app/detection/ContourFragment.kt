/*
 * Draws a closed contour over an image as one LineView per target point, with line i running from
 * point i to point (i + 1) mod size. The source-space points and the lines are kept in parallel
 * lists by index, so every add, move or clear changes both. View positions are always computed
 * from source coordinates through the host's Viewport, and onConverterChanged rebuilds them when
 * that mapping changes. The mode decides whether lines are visible. State survives recreation
 * through the Bundle, and the host activity supplies the converter and the optional callbacks.
 */
package app.detection

import android.app.Activity
import android.graphics.PointF
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import androidx.fragment.app.Fragment
import app.math.Viewport
import app.math.segmentsIntersect
import app.res.IdRes
import app.util.floorMod
import overlay.DiameterOverlayListener
import overlay.ImageViewHost
import overlay.LineView
import org.opencv.core.Point

/**
 * Contour management fragment responsible for drawing the contour on the image view.
 */
open class ContourFragment : Fragment(), ImageViewHost.ConverterChangeListener {
    /**
     * Modes a subclass may accept; this class's checkMode allows only HIDDEN and VIEW.
     */
    enum class Mode {
        HIDDEN,
        MANUAL_INSERT_TARGETS,
        MANUAL_MOVE_TARGETS,
        VIEW,
        AUTO_EDIT_CONTOUR,
    }

    /**
     * Callback for contour editing finished by the user.
     */
    interface OnEditFinishedListener {
        fun onEditFinished()
    }

    /**
     * Bundle keys used by onSaveInstanceState and restoreState; they must stay in step between the
     * two.
     */
    companion object {
        private const val KEY_MODE = "mode"
        private const val KEY_PAINT = "paint"
        private const val KEY_TARGETS = "targets"
        private const val KEY_ZOOMED_IN_PREVIEW_ENABLED = "isZoomedInPreviewEnabled"
    }

    private var host: ImageViewHost? = null
    private var callbacks: DiameterOverlayListener? = null
    private var finishListener: OnEditFinishedListener? = null

    private var rootLayout: RelativeLayout? = null
    private var linesLayout: RelativeLayout? = null

    /**
     * Target positions in source (image) coordinates; index i here matches line i in lines.
     */
    private val points = ArrayList<PointF>()
    private val lines = ArrayList<LineView>()

    /**
     * Starts as VIEW, so lines are visible until setMode says otherwise.
     */
    private var mode = Mode.VIEW
    /**
     * Paint id given to every line; setting it repaints existing lines at once, while
     * checkIntersections may later override individual lines.
     */
    var paint = 1
        set(newPaint) {
            field = newPaint
            for (line in lines) {
                line.setPaint(newPaint)
                line.invalidate()
            }
        }

    var isZoomedInPreviewEnabled: Boolean = true

    /**
     * Lines are hidden in HIDDEN and MANUAL_INSERT_TARGETS and shown in the other three modes.
     */
    private val isShowingLines: Boolean
        get() {
            val mode = this.mode
            return mode == Mode.MANUAL_MOVE_TARGETS
                    || mode == Mode.VIEW
                    || mode == Mode.AUTO_EDIT_CONTOUR
        }

    protected fun getImageViewHost() = host

    protected fun getCallbacks() = callbacks

    protected fun getFinishListener() = finishListener

    protected fun getPoints() = points

    fun getMode() = mode

    /**
     * Restore also runs in onCreate; here, after onCreateView, rootLayout exists, so setTargets
     * rebuilds the line views as well as the points.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        if (savedInstanceState != null) {
            restoreState(savedInstanceState)
        }
    }

    override fun onAttach(activity: Activity) {
        super.onAttach(activity)
        setHost(activity)
    }

    /**
     * At this point no view exists, so restoring targets fills points only; onCreateView then
     * makes their lines.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (savedInstanceState != null) {
            restoreState(savedInstanceState)
        }
    }

    /**
     * Builds the root layout holding a child layout for lines, then makes one line per stored
     * point. Since points is already complete, each addTargetView call appends and can find its
     * next point.
     */
    override fun onCreateView(inflater: LayoutInflater,
                              container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        rootLayout = RelativeLayout(context).apply {
            id = IdRes.contourRoot
            layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                                  ViewGroup.LayoutParams.MATCH_PARENT)
        }

        linesLayout = RelativeLayout(context).apply {
            layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                                  ViewGroup.LayoutParams.MATCH_PARENT)
        }

        rootLayout!!.addView(linesLayout)

        // when re-creating the view, add all the currently existing targets back; the old view's
        // lines are dropped first so each point gets one line
        lines.clear()
        for ((index, point) in points.withIndex()) {
            addTargetView(point, index)
        }
        updateLinesVisibility()

        return rootLayout
    }

    /**
     * Unregisters the converter listener and clears all host references before detaching.
     */
    override fun onDetach() {
        setHost(null)
        super.onDetach()
    }

    /**
     * Paint is stored as a serializable boxed Int and read back with getInt.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        outState.apply {
            putSerializable(KEY_MODE, mode)
            putSerializable(KEY_PAINT, paint)
            putParcelableArrayList(KEY_TARGETS, points)
            putBoolean(KEY_ZOOMED_IN_PREVIEW_ENABLED, isZoomedInPreviewEnabled)
        }
        super.onSaveInstanceState(outState)
    }

    /**
     * Mode is set before the targets so that the line views created by setTargets get the right
     * visibility.
     */
    private fun restoreState(savedInstanceState: Bundle) {
        val mode = savedInstanceState.getSerializable(KEY_MODE) as Mode
        setMode(mode)
        val paint = savedInstanceState.getInt(KEY_PAINT)
        this.paint = paint
        @Suppress("UNCHECKED_CAST")
        val points = savedInstanceState.getParcelableArrayList<PointF>(KEY_TARGETS) as List<PointF>
        setTargets(points)
        isZoomedInPreviewEnabled = savedInstanceState.getBoolean(KEY_ZOOMED_IN_PREVIEW_ENABLED)
    }

    fun setMode(newMode: Mode) {
        checkMode(newMode)
        mode = newMode
        updateLinesVisibility()
    }

    /**
     * The identity check keeps the fragment from being registered twice with the same host. The
     * activity must implement ImageViewHost, or the cast throws. Callbacks and finishListener are
     * replaced only when the new activity is null or implements them; otherwise the previous
     * values stay.
     */
    fun setHost(newHost: Activity?) {
        val currentHost = host
        if (currentHost === newHost) {
            return
        }
        if (currentHost != null) {
            currentHost.removeConverterListener(this)
        }

        host = newHost as ImageViewHost?
        if (newHost == null || newHost is DiameterOverlayListener) {
            callbacks = newHost as DiameterOverlayListener?
        }
        if (newHost == null || newHost is OnEditFinishedListener) {
            finishListener = newHost as OnEditFinishedListener?
        }

        host?.addConverterListener(this)
    }

    /**
     * Line views are made only once the view exists; before that, the point is kept and
     * onCreateView draws it later.
     */
    fun addTarget(point: PointF) {
        points.add(point)
        if (rootLayout != null) {
            addTargetView(point, points.size - 1)
        }
    }

    /**
     * Returns a new list of OpenCV points in source coordinates, converted from float to double.
     */
    fun getTargets() : List<Point> {
        return points.map { point -> Point(point.x.toDouble(), point.y.toDouble()) }
    }

    fun setTargetsFromPoints(newTargetsAsPoints: List<Point>) {
        val targets = newTargetsAsPoints.map { point -> PointF(point.x.toFloat(), point.y.toFloat()) }
        setTargets(targets)
    }

    /**
     * Replaces all targets by clearing them first and then appending each one in order, so views
     * are rebuilt when they exist.
     */
    @Suppress("MemberVisibilityCanBePrivate")
    fun setTargets(newTargetsAsPoints: List<PointF>) {
        clearTargets()
        for (targetCoordinates in newTargetsAsPoints) {
            addTarget(targetCoordinates)
        }
    }

    /**
     * First resets every line to the current paint so that highlights from an earlier check are
     * removed. It then tests each pair of lines that do not share a vertex and marks both lines of
     * any crossing pair with paint 6. It returns whether any pair crossed.
     */
    fun checkIntersections(): Boolean {
        // cleanup
        for (line in lines) {
            line.setPaint(paint)
        }

        // check
        var edgesCrossing = false
        for (firstLineIdx in 0..lines.size - 1) {
            // Starting at firstLineIdx + 2 skips neighbouring lines, which always share an
            // endpoint. For example, with 4 lines only pairs (0,2), (1,3) and (0,3) are reached.
            for (secondLineIdx in firstLineIdx + 2..lines.size - 1) {
                if (!(firstLineIdx == 0 && secondLineIdx == lines.size - 1)
                    && segmentsIntersect(lines[firstLineIdx], lines[secondLineIdx])) {
                    lines[firstLineIdx].setPaint(6)
                    lines[secondLineIdx].setPaint(6)
                    edgesCrossing = true
                }
            }
        }
        return edgesCrossing
    }

    /**
     * Recomputes both view endpoints of every line from the source points using the new converter.
     * An empty points list gives an empty range, so the modulo below never divides by zero.
     */
    override fun onConverterChanged(oldConverter: Viewport, newConverter: Viewport) {
        if (rootLayout == null) {
            return
        }
        for (index in 0..points.size - 1) {
            val nextIndex = (index + 1) % points.size
            val pointStart = newConverter.sourceToView(points[index])
            val pointEnd = newConverter.sourceToView(points[nextIndex])

            val line = lines[index]
            line.setStart(pointStart)
            line.setStop(pointEnd)
            line.invalidate()
        }
    }

    /**
     * Removes the line views, then empties both lists so they stay the same length.
     */
    protected open fun clearTargets() {
        linesLayout?.removeAllViews()
        lines.clear()
        points.clear()
    }

    /**
     * The deltas are in view pixels and are converted to source lengths. The PointF in points is
     * changed in place, and then the two lines that touch this vertex are updated. Callbacks must
     * be set, or the !! throws.
     */
    protected open fun moveTarget(index: Int, deltaX: Float, deltaY: Float) {
        val editor = callbacks!!

        val converter = editor.converter
        val point = points[index]

        // move point
        point.x += converter.viewToSourceLength(deltaX).toFloat()
        point.y += converter.viewToSourceLength(deltaY).toFloat()

        // move lines
        if (rootLayout != null) {
            val pointView = converter.sourceToView(point)

            val lineStartPoint = lines[index]
            lineStartPoint.startX = pointView.x
            lineStartPoint.startY = pointView.y
            lineStartPoint.invalidate()

            // The line ending at this point is the previous one in the ring; with 4 lines and
            // index 0 it is (0 + 4 - 1) % 4 = 3.
            val lineEndIndex = (index + lines.size - 1) % lines.size
            val lineEndPoint = lines[lineEndIndex]
            lineEndPoint.stopX = pointView.x
            lineEndPoint.stopY = pointView.y
            lineEndPoint.invalidate()
        }
    }

    /**
     * Moves every point by the same view-space delta, which shifts the whole contour; it goes
     * through the overridable moveTarget so subclasses follow each step.
     */
    protected fun moveAllTargets(deltaX: Float, deltaY: Float) {
        for (index in 0..points.size - 1) {
            this.moveTarget(index, deltaX, deltaY)
        }
    }

    protected open fun addTargetView(targetCoordinates: PointF, index: Int) {
        val host = this.host
                ?: throw IllegalStateException(
                        "Must set activity or wait for fragment to be attached before creating views")

        val startPoint = host.converter.sourceToView(targetCoordinates)

        val targetCoordinatesNext = points[(index + 1) % points.size]
        val stopPoint = host.converter.sourceToView(targetCoordinatesNext)

        val line = LineView(context)
        line.setPaint(this.paint)
        line.setStart(startPoint)
        line.setStop(stopPoint)
        if (!isShowingLines) {
            line.visibility = View.INVISIBLE
        }
        // Inserting at index keeps line i matched with point i.
        lines.add(index, line)
        linesLayout!!.addView(line)

        // connect the previous line to the new point
        if (lines.isNotEmpty()) {
            val previousLinePosition = (index - 1).floorMod(lines.size)
            val previousLine = lines[previousLinePosition]
            previousLine.setStop(startPoint)
        }
    }

    /**
     * Applies the mode-based visibility to every existing line; setMode calls this after each mode
     * change.
     */
    protected open fun updateLinesVisibility() {
        val visibility = if (isShowingLines) View.VISIBLE else View.INVISIBLE
        for (line in lines) {
            line.visibility = visibility
        }
    }

    /**
     * Throws IllegalArgumentException for any mode except HIDDEN and VIEW; subclasses override
     * this to allow more modes.
     */
    protected open fun checkMode(newMode: Mode) {
        if (newMode != Mode.HIDDEN && newMode != Mode.VIEW) {
            throw IllegalArgumentException("Illegal mode: $newMode")
        }
    }
}

/*
 * Adds editing to the contour by giving each target a draggable MarkerView handle, held in a
 * separate layout placed above the lines. The handles list follows the base class's points and
 * lines by index, through overrides of addTargetView, moveTarget, clearTargets and
 * updateLinesVisibility. ContourTouchListener on the root view adds a target on tap in
 * MANUAL_INSERT_TARGETS. In MANUAL_MOVE_TARGETS, when contour dragging is enabled, it drags the
 * whole contour. Each handle's TargetDragListener moves its single point and can show a loupe.
 * Ending a drag rechecks edge crossings and notifies the finish listener.
 */
package app.detection

import android.graphics.PointF
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import app.analytics.Analytics
import app.analytics.AnalyticsEvent
import app.detection.ContourFragment.Mode
import app.math.Viewport
import app.util.DragTouchListener
import app.util.Logger
import org.opencv.core.MatOfPoint2f
import org.opencv.core.Point
import overlay.MarkerView
import org.opencv.imgproc.Imgproc

class DraggableContourFragment : ContourFragment() {
    /**
     * The handle's index is looked up on each move, so a target inserted before it still moves its
     * own point and handle.
     */
    inner class TargetDragListener(private val handle: MarkerView)
        : DragTouchListener(DragTouchListener.DragAxis.XY, handle.semanticPointOffsetLeft.toInt()) {
        /**
         * Drags are confined to the callbacks' visible rectangle.
         */
        override fun getBounds() = getCallbacks()!!.visibleRect

        override fun onDragStart(view: View, event: MotionEvent) {
            if (isZoomedInPreviewEnabled) {
                getCallbacks()!!.showLoupeAt(handle.xSemantic, handle.ySemantic)
            }
        }

        /**
         * After the drag, edge crossings are recomputed so the crossing lines get highlighted, and
         * then the optional finish listener is told.
         */
        override fun onDragEnd(view: View, event: MotionEvent) {
            onEvent(2202)
            if (isZoomedInPreviewEnabled) {
                getCallbacks()!!.hideLoupe()
            }
            checkIntersections()
            getFinishListener()?.onEditFinished()
        }

        override fun onDragMove(view: View, event: MotionEvent, deltaX: Float, deltaY: Float) {
            moveTarget(handles.indexOf(handle), deltaX, deltaY)
            if (isZoomedInPreviewEnabled) {
                getCallbacks()!!.showLoupeAt(handle.xSemantic, handle.ySemantic)
            }
        }

        override fun onTouch(view: View, event: MotionEvent): Boolean {
            // only drag single targets in move mode
            return if (getMode() == Mode.MANUAL_MOVE_TARGETS) super.onTouch(view, event) else false
        }
    }

    /**
     * Handles touches on the whole contour area: a tap adds a target in insert mode, and a press
     * inside the polygon drags all targets in move mode.
     */
    inner class ContourTouchListener : View.OnTouchListener {
        /**
         * Set only by an ACTION_DOWN inside the contour; lastX and lastY hold the previous event
         * position in view pixels.
         */
        private var dragging = false
        private var lastX = 0f
        private var lastY = 0f

        /**
         * In insert mode only ACTION_DOWN is consumed; other actions fall through to return false.
         */
        override fun onTouch(v: View, event: MotionEvent): Boolean {
            if (getMode() == Mode.MANUAL_INSERT_TARGETS) {
                if (event.action == MotionEvent.ACTION_DOWN) {
                    val x = event.x.toInt()
                    val y = event.y.toInt()
                    // The tap must lie within the visible image rectangle; otherwise no target is
                    // made.
                    if (!getCallbacks()!!.visibleRect.contains(x, y)) {
                        Logger.logTrace("Coordinates out of image bounds, target not created")
                        return false
                    }

                    // The tap is stored in source coordinates, so it stays correct when the
                    // viewport changes.
                    val markerPosition = getCallbacks()!!.converter.viewToSource(x.toFloat(), y.toFloat())
                    val skipAdding = onEvent(2203, AnalyticsEvent("location", markerPosition))
                    if (!skipAdding) {
                        addTarget(markerPosition)
                    }

                    return true
                }
            } else if (getMode() == Mode.MANUAL_MOVE_TARGETS && contourDraggingEnabled) {
                if (event.action == MotionEvent.ACTION_DOWN) {
                    val position = getImageViewHost()!!.converter.viewToSource(event.x, event.y)
                    // The gesture is claimed only when the press lands strictly inside the current
                    // polygon.
                    dragging = isPointInsideContour(position)
                    lastX = event.x
                    lastY = event.y
                    return dragging
                }

                if (event.action == MotionEvent.ACTION_MOVE) {
                    if (dragging) {
                        // The delta is measured from the previous event. For example, lastX 100
                        // and event.x 112 give 12 px, which moveAllTargets converts to source
                        // length.
                        val dragDeltaX = event.x - lastX
                        val dragDeltaY = event.y - lastY
                        moveAllTargets(dragDeltaX, dragDeltaY)
                        lastX = event.x
                        lastY = event.y
                        return true
                    }
                } else if (event.action == MotionEvent.ACTION_UP && dragging) {
                    // Requires a finish listener here; the !! throws if the host does not
                    // implement one.
                    getFinishListener()!!.onEditFinished()
                    dragging = false
                    return true
                }
            }

            return false
        }
    }

    /**
     * Handle views in the same index order as the base class's points and lines.
     */
    private val handles = ArrayList<MarkerView>()
    /**
     * Null while no view exists, and during the base class's view rebuild, so handles are then
     * only collected.
     */
    private var dragLayout: RelativeLayout? = null

    private var contourDraggingEnabled = false

    /**
     * Runs in addition to the base class's own private restore, because each class calls its own.
     */
    private fun restoreState(savedInstanceState: Bundle) {
        setContourDraggingEnabled(savedInstanceState
                .getBoolean("isContourDraggingEnabled"))
        checkIntersections()
    }

    fun setContourDraggingEnabled(contourDraggingEnabled: Boolean) {
        this.contourDraggingEnabled = contourDraggingEnabled
    }

    private val contourTouchListener = ContourTouchListener()

    /**
     * Returns false below three handles, since a polygon needs three vertices.
     */
    private fun isPointInsideContour(position: PointF): Boolean {
        if (handles.size < 3) return false

        // convert to a contour
        val points = getTargets()
        val contour = MatOfPoint2f()
        contour.fromList(points)

        // now check whether it lies inside
        val position = Point(position.x.toDouble(), position.y.toDouble())
        // With measureDist false, pointPolygonTest returns +1 inside, 0 on an edge and -1 outside,
        // so a point on an edge counts as outside.
        val inside = Imgproc.pointPolygonTest(contour, position, false)
        return inside > 0
    }

    /**
     * Handles are shown only in these two modes.
     */
    private fun isEditingTargets(): Boolean {
        return getMode() == Mode.MANUAL_INSERT_TARGETS || getMode() == Mode.MANUAL_MOVE_TARGETS
    }

    /**
     * Adds the two manual editing modes to the modes the base class allows; AUTO_EDIT_CONTOUR is
     * still rejected.
     */
    override fun checkMode(newMode: Mode) {
        if (newMode != Mode.HIDDEN
            && newMode != Mode.VIEW
            && newMode != Mode.MANUAL_INSERT_TARGETS
            && newMode != Mode.MANUAL_MOVE_TARGETS) {
            throw IllegalArgumentException("Illegal mode: $newMode")
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        if (savedInstanceState != null) {
            restoreState(savedInstanceState)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Analytics.getInstance(context).activate()
        if (savedInstanceState != null) {
            restoreState(savedInstanceState)
        }
    }

    override fun onCreateView(inflater: LayoutInflater,
                              container: ViewGroup?,
                              savedInstanceState: Bundle?): View {
        // The base view is always a ViewGroup, its RelativeLayout root. The drag layout is added
        // after the lines layout so handles draw above lines and get touches first. The old
        // view's handles are dropped; the base class makes one for each point again.
        handles.clear()
        dragLayout = null
        val view = super.onCreateView(inflater, container, savedInstanceState)!!
        dragLayout = RelativeLayout(context).apply {
            layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT)
        }

        (view as ViewGroup).addView(dragLayout)
        // The root view receives touches that no handle consumed, for inserting targets and
        // dragging the contour.
        view.setOnTouchListener(contourTouchListener)

        // The handles that the base class's addTargetView made before the drag layout existed are
        // attached here; their lines are already in place.
        if (!handles.isEmpty()) {
            for (handle in handles) {
                dragLayout!!.addView(handle)
            }
        }

        return view
    }

    override fun onSaveInstanceState(outState: Bundle) {
        outState.putBoolean("isContourDraggingEnabled",
                contourDraggingEnabled)
        super.onSaveInstanceState(outState)
    }

    /**
     * The base class repositions the lines; the handles are then moved to the same recomputed view
     * positions.
     */
    override fun onConverterChanged(oldConverter: Viewport, newConverter: Viewport) {
        super.onConverterChanged(oldConverter, newConverter)

        if (dragLayout == null) {
            return
        }

        for (index in 0..handles.size - 1) {
            updateHandlePosition(index)
        }
    }

    /**
     * Public so callers can clear all targets; it also removes the handle views so the three lists
     * stay the same length.
     */
    public override fun clearTargets() {
        super.clearTargets()
        dragLayout?.removeAllViews()
        handles.clear()
    }

    /**
     * After the base class moves the point and its two lines, the handle at the same index is
     * moved to match.
     */
    override fun moveTarget(index: Int, deltaX: Float, deltaY: Float) {
        super.moveTarget(index, deltaX, deltaY)
        updateHandlePosition(index)
    }

    /**
     * A handle is inserted at the same index as its line. The handle is attached right away only
     * if the drag layout exists; otherwise onCreateView attaches it.
     */
    override fun addTargetView(targetCoordinates: PointF, index: Int) {
        super.addTargetView(targetCoordinates, index)

        val handle = MarkerView(context)
        handle.setLocationSemantic(getImageViewHost()!!.converter.sourceToView(targetCoordinates))
        if (!isEditingTargets()) {
            handle.visibility = View.INVISIBLE
        }

        val dragListener = TargetDragListener(handle)
        handle.setOnTouchListener(dragListener)

        handles.add(index, handle)
        dragLayout?.addView(handle)
    }

    /**
     * Handles follow isEditingTargets, so in MANUAL_INSERT_TARGETS handles are visible while lines
     * are hidden.
     */
    override fun updateLinesVisibility() {
        super.updateLinesVisibility()

        val visibility = if (isEditingTargets()) View.VISIBLE else View.INVISIBLE
        for (handle in handles) {
            handle.visibility = visibility
        }
    }

    /**
     * Does nothing when there is no view. Otherwise the handle is placed at the view position of
     * its source point.
     */
    private fun updateHandlePosition(index: Int) {
        if (dragLayout == null) {
            return
        }
        val pointView = getCallbacks()!!.converter.sourceToView(getPoints()[index])
        handles[index].setLocationSemantic(pointView)
    }

    private fun onEvent(id: Int, vararg args: AnalyticsEvent): Boolean {
        // events are not consumed here, so nothing is ever skipped
        return false
    }
}

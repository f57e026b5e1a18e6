/*
 * Lets the user edit circular detections drawn over an image: a tap selects the nearest one, a
 * long press on empty space asks the host's circle finder for a new one, a long press on an
 * existing one removes it, and two drag handles move or resize the selected one. When a default
 * cull and assortment are set, each detection's diameter decides whether it gets the cull's class
 * id or the default assortment id, and two spinners on the edit panel let the user override that
 * choice. The host activity supplies the viewport, image bounds, reference size and circle finder,
 * so attachActivity must run before anything that uses host. The selection lives in the inherited
 * selectedDetection, and each change to a detection is followed by an overlay invalidation. Saved
 * state keeps the selected detection and the default ids; the selection is held pending until the
 * views exist.
 */
package app.detection;

import android.app.Activity;
import android.content.Context;
import android.graphics.PointF;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.os.Vibrator;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.view.GestureDetectorCompat;

import ee.almemex.models.Circle;

import java.util.ArrayList;
import java.util.List;

import app.geometry.Choice;
import app.geometry.DetectionParams;
import app.geometry.Marker;
import app.geometry.Selection;
import app.geometry.Summary;

import app.util.CompareUtils;
import app.util.DetectionMapper;
import app.util.GeometryUtilsKt;
import app.util.StableIdListAdapter;

import app.content.BaseComponentHolder;

import app.database.AssortmentCache;
import app.database.CullRepository;

import app.res.DimenRes;
import app.res.DrawableRes;
import app.res.IdRes;
import app.res.LayoutRes;

import app.math.Viewport;

import app.timber.MeasureMath;
import app.timber.Rounding;

import overlay.DiameterOverlayListener;

import points.PointConverter;

import org.parceler.Parcels;

import app.analytics.Analytics;
import app.analytics.AnalyticsEvent;

import overlay.MarkerView;

public class DetectionEditFragment extends DetectionFragment implements DiameterOverlayListener.DiameterStepListener {

    /**
     * Detection restored from saved state before the layout existed; onCreateView selects the
     * matching live detection once the views are built.
     */
    private Marker pendingDetection;

    // Filters
    private boolean filterEnabled;
    /**
     * Diameter bounds cached from the default cull by setDefaultCullAndChar and read by
     * updateAssignment; the initial values mean no bound on either side.
     */
    private double minSize = Double.MIN_VALUE, maxSize = Double.MAX_VALUE;
    /**
     * Fetched lazily from the component holder by refreshSpinners and setDefaultCullAndChar,
     * whichever needs it first.
     */
    private CullRepository cullStore;
    private AssortmentCache charStore = BaseComponentHolder.getComponent().assortmentCache();
    /**
     * Default cull and assortment; both stay null until setDefaultCullAndChar runs, and many
     * branches below treat null as "no default".
     */
    private Selection selectedCull;
    private Choice selectedChar;

    // Dragger
    private MarkerView pointMarker, sizeMarker;
    private TextView leftLabel, rightLabel;
    /**
     * Pixel gap between a detection's circle and the handles, read from resources in onCreate.
     */
    private int markerOffset;
    /**
     * The side labels are shown and repositioned only while this is true.
     */
    private boolean labelsVisible = false;

    // Edit panel
    private View editPanel, cullPanel, charPanel, notePanel;
    private Spinner cullSpinner, charSpinner;
    private Button saveButton, deselectButton;
    private EditText noteInput;
    private StableIdListAdapter<Selection> cullAdapter;
    private StableIdListAdapter<Choice> charAdapter;
    /**
     * Spinner positions last set by refreshSpinners. The select listeners ignore a selection equal
     * to these, so setSelection calls made by the code do not reassign the detection.
     */
    private int cullIndex, charIndex;

    // Host
    protected DiameterOverlayListener host;
    /**
     * Same object as host, cast to a second interface in attachActivity, so the host activity has
     * to implement both.
     */
    private CircleFinder circleFinder;

    // Gestures
    private GestureTouchListener touchListener;
    private DetectionGestureListener gestureListener;
    private GestureDetectorCompat gestureDetector;
    /**
     * True while a background circle search runs; long presses are ignored meanwhile so two
     * searches never overlap.
     */
    private boolean locating = false;

    /* --------------------------------------
     * ASSIGNMENT OF CULL AND CHAR
     * -------------------------------------- */

    private void assignChar(Marker detection, Integer charId) {
        // Assortment and cull are mutually exclusive: setting one clears the other before
        // listeners are notified.
        detection.setAssortmentId(charId);
        detection.setClassId(null);
        notifyDetectionAdded(detection, charId, null);
    }

    private void assignCull(Marker detection, Integer cullId) {
        detection.setAssortmentId(null);
        detection.setClassId(cullId);
        notifyDetectionAdded(detection, null, cullId);
    }

    /* --------------------------------------
     * EDIT PANEL
     * -------------------------------------- */

    private void showMarkers(Marker detection) {
        sizeMarker.setVisibility(View.VISIBLE);
        pointMarker.setVisibility(View.VISIBLE);
        if (labelsVisible && rightLabel != null && leftLabel != null) {
            rightLabel.setVisibility(View.VISIBLE);
            leftLabel.setVisibility(View.VISIBLE);
        }
        // Runs last so the handles are placed around the detection's current position and size.
        positionMarkers(detection);
    }

    private void refreshSpinners(Marker detection) {
        // Rebuilds both spinner lists for the given detection, then selects the entries that match
        // its current class and assortment ids.
        boolean hasCull = detection.getClassId() != null;
        boolean hasChar = detection.getAssortmentId() != null;
        if (cullStore == null) {
            cullStore = BaseComponentHolder.getComponent().cullRepository();
        }
        Selection cull = hasCull ? cullStore.findCull(detection.getClassId()) : null;
        Choice assortment = hasChar ? charStore.get(detection.getAssortmentId()) : null;

        // Filtering spinner
        boolean inRange = selectedCull == null || isInCullRange(detection.getCmRadius(), selectedCull);
        List<Selection> cullList = cullStore.getAll();
        if (!inRange && !cullList.contains(selectedCull)) {
            cullList.add(selectedCull); // To allow selectedCull to continue to be shown for logs outside range
        }
        // Adds the detection's own cull so the spinner can still show it when the repository list
        // lacks it.
        if (cull != null && !cullList.contains(cull)) {
            cullList.add(cull);
        }
        cullAdapter.setItems(cullList);
        // Enabled unless a default cull is set, the detection is outside its range and has no
        // assortment. For example, an out-of-range detection that carries the cull stays locked to
        // it.
        boolean enableCull = selectedCull == null || inRange || hasChar;
        cullSpinner.setEnabled(enableCull);
        // With no class id the first entry is selected.
        cullIndex = hasCull ? cullAdapter.getPositionForBoxedId(detection.getClassId()) : 0;
        cullSpinner.setSelection(cullIndex);
        cullPanel.setVisibility(View.VISIBLE);

        // Assorting spinner
        List<Choice> charList;
        // Assortments are offered only when a default assortment exists; otherwise the spinner
        // gets an empty list and its panel is not shown.
        if (selectedChar != null) {
            charList = new ArrayList<>(charStore.getAssortments());
            if (!charList.contains(selectedChar)) {
                charList.add(selectedChar);
            }
            if (assortment != null && !charList.contains(assortment)) {
                charList.add(assortment);
            }
        } else {
            charList = new ArrayList<Choice>();
        }
        charAdapter.setItems(charList);
        // An assortment can be picked only while the detection carries a cull.
        charSpinner.setEnabled(hasCull);
        if (selectedChar != null) {
            charPanel.setVisibility(View.VISIBLE);
            charIndex = hasChar ? charAdapter.getPositionForBoxedId(detection.getAssortmentId()) : 0;
            charSpinner.setSelection(charIndex);
        }
        // Keeps the panel above the detection layer and markers in the RelativeLayout.
        editPanel.bringToFront();
    }

    private boolean isInCullRange(double cmRadius, Selection cull) {
        // A missing bound means "unbounded". Double.MIN_VALUE is the smallest positive double, not
        // a negative number, so with no minimum a radius of exactly 0 is still out of range.
        double min = cull.getLowerBound() == null ? Double.MIN_VALUE : cull.getLowerBound();
        double max = cull.getUpperBound() == null ? Double.MAX_VALUE : cull.getUpperBound();
        // The radius is doubled and rounded to one decimal before it is compared, so cull ranges
        // are stated as diameters. A stored radius of 12.34 is compared as 24.7.
        double diameter = GeometryUtilsKt.roundTo(cmRadius * 2, 1);
        return diameter >= min && diameter <= max;
    }

    /**
     * Applies the user's cull choice to the selected detection and redraws it.
     */
    private class CullSelectListener implements AdapterView.OnItemSelectedListener {

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            if (selectedDetection == null) {
                return;
            }
            // Also filters out the callback fired by refreshSpinners' own setSelection.
            if (cullIndex == position) {
                return;
            }
            // An item id of -1 becomes a null cull id, which clears the class.
            Integer cullId = id == -1L ? null : (int) id;
            assignCull(selectedDetection, cullId);
            overlay.invalidateDetection(selectedDetection);
            // Refreshing recomputes which spinner is enabled and the stored indices after the
            // change.
            refreshSpinners(selectedDetection);
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {

        }

    }

    /**
     * Mirror of the cull listener for the assortment spinner, using charIndex to skip repeats.
     */
    private class AssortmentSelectListener implements AdapterView.OnItemSelectedListener {

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            if (selectedDetection == null) {
                return;
            }
            if (charIndex == position) {
                return;
            }
            // An item id of -1 becomes a null assortment id.
            Integer charId = id == -1L ? null : (int) id;
            assignChar(selectedDetection, charId);
            overlay.invalidateDetection(selectedDetection);
            refreshSpinners(selectedDetection);
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {

        }

    }

    /**
     * The note is stored in the detection's QR code field; empty input is stored as null.
     */
    private class SaveNoteClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            if (selectedDetection == null) {
                return;
            }
            String text = noteInput.getText().toString();
            if (text.isEmpty()) {
                text = null;
            }
            // When the value is unchanged the panel stays open and nothing is redrawn.
            if (CompareUtils.areEqual(selectedDetection.getQrCode(), text)) {
                return;
            }
            selectedDetection.setQrCode(text);
            overlay.invalidateDetection(selectedDetection);
            notePanel.setVisibility(View.GONE);
        }
    }

    /**
     * Drops the current selection and hides handles, spinners and the note panel.
     */
    private class DeselectClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            if (selectedDetection == null) {
                return;
            }
            clearSelection();
        }
    }

    /**
     * The size is applied as given. The derived cm radius and cull are recomputed only when real
     * diameters exist.
     */
    private void resizeDetection(Marker circle, double size) {
        circle.setSize(size);
        if (hasRealDiameter()) {
            refreshDetection(circle);
        }
        if (overlay != null) {
            overlay.invalidateDetection(circle);
        }
    }

    /**
     * Horizontal drags on the size handle change the selected detection's size; the step size
     * depends on drag speed.
     */
    class SizeDragListener implements View.OnTouchListener {

        /**
         * lastTime is not set on ACTION_DOWN, so after any pause longer than half a second the
         * first move takes the fixed-step branch.
         */
        private float lastX;
        private long lastTime;

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (shouldBlock(2102)) {
                return true;
            }
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    lastX = event.getRawX();
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (selectedDetection == null) {
                        return true;
                    }
                    float dx = event.getRawX() - lastX;
                    float change;
                    float dpiX = getResources().getDisplayMetrics().xdpi;
                    // Speed in mm per second: pixels over xdpi gives inches, times 25.4 gives mm,
                    // over elapsed ms, times 1000. A 16 px move at 320 dpi in 50 ms is 1.27 mm in
                    // 50 ms, about 25.4 mm/s, so the coarsest branch applies.
                    float mmPerSec = (Math.abs(dx) / dpiX * 25.4f / (System.currentTimeMillis() - lastTime)) * 1000f;

                    // Half second since last update?
                    if (System.currentTimeMillis() - lastTime > 500 && hasRealDiameter()) {
                        // One step of 0.05 times the reference size changes the cm radius by 0.05,
                        // so the diameter moves by 0.1 cm, the unit diameters are rounded to, in
                        // the direction of dx.
                        change = (float) MeasureMath.multiply(0.05, host.getReferenceSize());
                        change = dx < 0 ? change * -1 : change;
                    }
                    // Slower drags resize in finer steps
                    else if (mmPerSec < 1) {
                        // Dividing by the converter scale turns screen pixels into image units; at
                        // scale 2 a 16 px slow drag adds 16 / 8 / 2 = 1 unit.
                        change = dx / 8 / map.getConverter().getScale();
                    } else if (mmPerSec < 2) {
                        change = dx / 4 / map.getConverter().getScale();
                    } else {
                        change = dx / 2 / map.getConverter().getScale();
                    }
                    double newSize = selectedDetection.getSize() + change;
                    // Size never drops below 5 image units.
                    newSize = Math.max(newSize, 5d);
                    resizeDetection(selectedDetection, newSize);
                    // The handle follows the finger by the raw pixel delta, not by the computed
                    // size change.
                    sizeMarker.setX(sizeMarker.getX() + dx); // Move the size handle with the drag
                    if (labelsVisible) {
                        layoutLabels();
                    }
                    // Both reference values are updated after each move so the next speed is
                    // measured from here.
                    lastTime = System.currentTimeMillis();
                    lastX = event.getRawX();
                    break;
                case MotionEvent.ACTION_UP:
                default:
                    break;
            }
            return true;
        }
    }

    /**
     * Drags on the point handle move the selected detection in image coordinates.
     */
    class PointDragListener implements View.OnTouchListener {

        private float lastX, lastY;

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (shouldBlock(2103)) {
                return true;
            }
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    lastX = event.getRawX();
                    lastY = event.getRawY();
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (selectedDetection == null) {
                        return true;
                    }
                    // Update position marker
                    float dx = event.getRawX() - lastX;
                    float dy = event.getRawY() - lastY;
                    // Screen deltas are converted to image lengths before being added to the
                    // position.
                    float dxp = (float) host.getConverter().viewToSourceLength(dx);
                    float dyp = (float) host.getConverter().viewToSourceLength(dy);
                    PointF pos = selectedDetection.getPosition();
                    Rect bounds = host.getImageBounds();
                    // The new centre is clamped into the image bounds on both axes.
                    float x = Math.min(bounds.right, Math.max(bounds.left, pos.x + dxp));
                    float y = Math.min(bounds.bottom, Math.max(bounds.top, pos.y + dyp));
                    PointF newPos = new PointF(x, y);
                    selectedDetection.setPosition(newPos);
                    overlay.invalidateDetection(selectedDetection);
                    // Handles are repositioned from the new centre, not moved by the raw delta.
                    positionMarkers(selectedDetection);
                    lastX = event.getRawX();
                    lastY = event.getRawY();
                    break;
                case MotionEvent.ACTION_UP:
                default:
                    break;
            }
            return true;
        }
    }

    /**
     * Recomputes the cm radius from the current size and, when filtering is on, re-evaluates the
     * default cull for detections the user has not overridden.
     */
    private void refreshDetection(Marker detection) {

        // Remember previous values to detect range changes
        Double previousCmRadius = detection.getCmRadius();
        // Compared after applyCull to tell whether the class actually changed.
        Integer previousClass = detection.getClassId();

        // The cm radius is the size rounded to two places divided by the diameter scale. Range checks
        // use this value, so it must be recomputed before the cull logic below.
        detection.setCmRadius(MeasureMath.divide(Rounding.roundTwoPlaces(detection.getSize()), host.getReferenceSize()));

        // Log was selected due to falling in range. Now maybe this falls outside of the range
        if (selectedCull != null && filterEnabled) {
            // A detection counts as edited when its cull differs from the default cull, or its
            // assortment differs from the default assortment; without a default assortment any
            // assortment differs.
            boolean wasEdited =
                    detection.getClassId() != null && !detection.getClassId().equals(selectedCull.getId()) ||
                            detection.getAssortmentId() != null && (selectedChar == null || !detection.getAssortmentId().equals(selectedChar.getId()));
            // Unedited detections follow the default cull automatically as their size crosses its
            // bounds.
            if (!wasEdited) {
                applyCull(detection, selectedCull);
                // Spinners are refreshed only for the selected detection and only when its class
                // changed.
                if (!CompareUtils.areEqual(previousClass, detection.getClassId()) && detection == selectedDetection) {
                    refreshSpinners(detection);
                }
            } else {
                // For edited detections the user's choice is kept. The spinners refresh only when
                // the detection crosses the range boundary, because that changes whether the cull
                // spinner is enabled and which entries it lists. A missing previous radius counts
                // as in range.
                boolean wasInRange = previousCmRadius == null || isInCullRange(previousCmRadius, selectedCull);
                boolean inRange = isInCullRange(detection.getCmRadius(), selectedCull);
                if (wasInRange != inRange && detection == selectedDetection) {
                    refreshSpinners(detection);
                }
            }
        }

        if (overlay != null) {
            overlay.invalidateDetection(detection);
        }

    }

    private void applyCull(Marker detection, Selection cull) {
        // Out of range: cull; back in range after a cull: default assortment
        boolean hasCull = detection.getClassId() != null;
        boolean inRange = isInCullRange(detection.getCmRadius(), cull);
        if (!inRange) {
            assignCull(detection, cull.getId());
        } else if (hasCull && inRange) {
            assignChar(detection, selectedChar == null ? null : selectedChar.getId());
        }
        if (overlay != null) {
            overlay.invalidateDetection(detection);
        }
    }

    @Override
    protected boolean isModeAllowed(Mode mode) {
        // Every mode is allowed for this fragment.
        return true;
    }

    // Hook for blocking gestures by event id; always allows them
    private boolean shouldBlock(int eventId, AnalyticsEvent... events) {
        return false;
    }

    /* --------------------------------------
     * HIDE / SHOW
     * -------------------------------------- */

    private void hideMarkers() {
        // Null checks let this run before the views exist, as clearSelection does from setCircles.
        if (sizeMarker != null && pointMarker != null) {
            sizeMarker.setVisibility(View.GONE);
            pointMarker.setVisibility(View.GONE);
        }
        if (labelsVisible && rightLabel != null && leftLabel != null) {
            rightLabel.setVisibility(View.INVISIBLE);
            leftLabel.setVisibility(View.INVISIBLE);
        }
    }

    private void hideSpinners() {
        // Panels exist only after the view has been created
        if (detectionLayout != null) {
            cullPanel.setVisibility(View.GONE);
            charPanel.setVisibility(View.GONE);
        }
    }

    /**
     * Hides every selection widget and forgets the selected detection.
     */
    private void clearSelection() {
        hideSpinners();
        if (notePanel != null) {
            notePanel.setVisibility(View.GONE);
        }
        hideMarkers();
        // The overlay is redrawn only when something was actually selected.
        if (selectedDetection != null) {
            selectedDetection = null;
            if (overlay != null) {
                overlay.invalidateViews();
            }
        }
    }

    /* --------------------------------------
     * DETECTIONS
     * -------------------------------------- */

    private void detectCircleAt(PointF point) {
        if (shouldBlock(2104, new AnalyticsEvent("location", point))) {
            return;
        }
        // The visible rect's right and bottom edges become image coordinates; points left of or
        // above the image origin are rejected too.
        Rect bounds = host.getVisibleImageRect();
        float maxX = map.getConverter().toImageX(bounds.right);
        float maxY = map.getConverter().toImageY(bounds.bottom);
        // Only detect inside the visible area
        if (point.x < 0 || point.x >= maxX || point.y < 0 || point.y >= maxY) {
            return;
        }
        // Short vibration confirms the long press was accepted.
        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        vibrator.vibrate(50);
        locating = true;
        // The size statistics are taken here, on the UI thread that changes the detections.
        DetectionParams sizeStats = computeSizeStats();
        // The search runs off the UI thread; the result is used only if the fragment is still in
        // EDIT_LOGS, and locating is reset in either case.
        new AsyncTask<Void, Void, Circle>() {
            @Override
            protected Circle doInBackground(Void... params) {
                return circleFinder.findCircle(point, sizeStats);
            }

            @Override
            protected void onPostExecute(Circle circle) {
                if (mode == Mode.EDIT_LOGS) {
                    // The new detection is added, gets its cull or assortment from the current
                    // defaults, then is selected and centred.
                    Marker detection = addDetection(circle);
                    updateAssignment(detection);
                    selectAndCenter(detection);
                }
                locating = false;
            }
        }.execute();
    }

    /**
     * Linear scan for the detection whose centre is closest to the point; null when there are
     * none, and the first one wins on ties.
     */
    private Marker findNearestDetection(PointF p) {
        if (detections.size() == 0) {
            return null;
        }
        Marker closest = detections.get(0);
        double shortestDistance = Double.MAX_VALUE;
        for (int i = 0; i < detections.size(); i++) {
            double distance = GeometryUtilsKt.euclideanDistance(detections.get(i).getPosition(), p);
            if (distance < shortestDistance) {
                shortestDistance = distance;
                closest = detections.get(i);
            }
        }
        return closest;
    }

    /**
     * Minimum, maximum and mean of all sizes, handed to the circle finder; sizes 10, 20 and 30
     * give 10, 30 and 20. With no detections all three are zero.
     */
    private DetectionParams computeSizeStats() {
        if (detections.size() == 0) {
            return new DetectionParams(0, 0, 0);
        }
        double min = Double.MAX_VALUE, max = Double.MIN_VALUE, total = 0;
        double size;
        for (Marker circle : detections) {
            size = circle.getSize();
            min = Math.min(min, size);
            max = Math.max(max, size);
            total += circle.getSize();
        }
        return new DetectionParams(min, max, total / detections.size());
    }

    /**
     * Recomputes the cull or assortment of every detection from the current defaults, overriding
     * any manual choice.
     */
    private void reapplyAll() {
        for (Marker detection : detections) {
            updateAssignment(detection);
        }
    }

    /**
     * Chooses between the default cull and the default assortment from the detection's diameter
     * alone, without looking at earlier manual edits.
     */
    private void updateAssignment(Marker detection) {
        Integer classId = null;
        if (selectedCull != null) {
            // Uses the same doubled, one-decimal diameter as isInCullRange, but compares against the
            // cached minSize and maxSize.
            double diameter = GeometryUtilsKt.roundTo(Rounding.roundTwoPlaces(detection.getSize()) * 2 / host.getReferenceSize(), 1);
            // Outside the cached bounds the detection gets the default cull's id.
            if (diameter < minSize || diameter > maxSize) {
                classId = selectedCull.getId();
            }
        }
        // Allows filtering to be disabled
        if (!filterEnabled) {
            assignChar(detection, null);
        }
        // Within cull range, assign the default assortment
        else if (classId == null) {
            assignChar(detection, selectedChar != null ? selectedChar.getId() : null);
        }
        // Outside cull range, assign the cull
        else {
            assignCull(detection, classId);
        }
        if (overlay != null) {
            overlay.invalidateDetection(detection);
        }
    }

    /**
     * Removes a detection after a long press on it, clearing the selection first so no handles
     * remain over it.
     */
    private void onLongPressDetection(Marker detection) {

        if (shouldBlock(2105, new AnalyticsEvent("location", detection.getPosition()))) {
            return;
        }

        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        vibrator.vibrate(50);
        clearSelection();
        removeDetection(detection);

    }

    /* --------------------------------------
     * LIFECYCLE
     * -------------------------------------- */

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Read once here; positionMarkers and selectDetection use it.
        markerOffset = getResources().getDimensionPixelSize(DimenRes.marker_offset_px);

        // Initialize gestures
        touchListener = new GestureTouchListener();
        gestureListener = new DetectionGestureListener();
        // The detector feeds both taps and long presses to gestureListener through touchListener.
        gestureDetector = new GestureDetectorCompat(context, gestureListener);

        Analytics.getInstance(context)
                .start();

        // restoreState also runs from onActivityCreated; a selection found before the layout
        // exists is kept in pendingDetection.
        if (savedInstanceState != null) {
            restoreState(savedInstanceState);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (savedInstanceState != null) {
            restoreState(savedInstanceState);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // The base layout must be a RelativeLayout for the panel rule below.
        RelativeLayout layout = (RelativeLayout) super.onCreateView(inflater, container, savedInstanceState);

        // -----------------------------------
        // EDIT PANEL
        // -----------------------------------

        editPanel = inflater.inflate(LayoutRes.detection_edit_panel, layout, false);
        layout.addView(editPanel);
        RelativeLayout.LayoutParams editPanelParams = (RelativeLayout.LayoutParams) editPanel.getLayoutParams();
        // -1 is RelativeLayout.TRUE, pinning the edit panel to the parent's right edge.
        editPanelParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, -1);
        editPanel.setLayoutParams(editPanelParams);
        cullPanel = editPanel.findViewById(IdRes.cull_panel);
        cullSpinner = editPanel.findViewById(IdRes.cull_spinner);
        charPanel = editPanel.findViewById(IdRes.char_panel);
        charSpinner = editPanel.findViewById(IdRes.char_spinner);
        notePanel = editPanel.findViewById(IdRes.note_panel);
        noteInput = editPanel.findViewById(IdRes.note_input);
        deselectButton = editPanel.findViewById(IdRes.deselect_button);
        saveButton = editPanel.findViewById(IdRes.save_button);

        // -----------------------------------
        // DIALOGS
        // -----------------------------------

        // Spinner adapters
        cullAdapter = new StableIdListAdapter<>(context, true, new ArrayList<Selection>());
        cullSpinner.setAdapter(cullAdapter);
        charAdapter = new StableIdListAdapter<>(context, true, new ArrayList<Choice>());
        charSpinner.setAdapter(charAdapter);

        // -----------------------------------
        // MARKERS
        // -----------------------------------

        pointMarker = new MarkerView(context, DrawableRes.marker_point);
        pointMarker.setId(IdRes.point_marker);
        pointMarker.setVisibility(View.GONE);
        // Handles live in the inherited detection layout and stay hidden until a detection is
        // selected.
        detectionLayout.addView(pointMarker);
        sizeMarker = new MarkerView(context, DrawableRes.marker_radius);
        sizeMarker.setId(IdRes.size_marker);
        sizeMarker.setVisibility(View.GONE);
        detectionLayout.addView(sizeMarker);

        // -----------------------------------
        // LISTENERS
        // -----------------------------------

        cullSpinner.setOnItemSelectedListener(new CullSelectListener());
        charSpinner.setOnItemSelectedListener(new AssortmentSelectListener());
        saveButton.setOnClickListener(new SaveNoteClickListener());
        deselectButton.setOnClickListener(new DeselectClickListener());
        pointMarker.setOnTouchListener(new PointDragListener());
        sizeMarker.setOnTouchListener(new SizeDragListener());
        // Selects the detection restored before the views existed, matched against the current
        // detections.
        if (pendingDetection != null) {
            selectClosest(pendingDetection);
        }
        overlay.invalidateViews();

        return layout;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (selectedDetection != null) {
            // The selected detection is saved as a parcel copy; restoreState matches it back to a
            // live detection.
            outState.putParcelable("activeDetection", Parcels.wrap(selectedDetection));
        }
        // Default ids are saved only while filtering is on, and each only when set.
        if (filterEnabled) {
            outState.putBoolean("allowLogCullAndAssortment", true);
            if (selectedCull != null) {
                outState.putInt("defCullId", selectedCull.getId());
            }
            if (selectedChar != null) {
                outState.putInt("defCharId", selectedChar.getId());
            }
        }
    }

    private void restoreState(Bundle savedInstanceState) {
        if (savedInstanceState.containsKey("activeDetection")) {
            Parcelable wrap = savedInstanceState.getParcelable("activeDetection");
            Marker detection = Parcels.unwrap(wrap);
            // detectionLayout being set means the views exist, so the selection can be matched
            // right away.
            if (detectionLayout != null) {
                selectClosest(detection);
            } else {
                pendingDetection = detection;
            }
        }
        // Uses the id overload with reapply off, so current assignments are kept; it throws when
        // no host is attached or detections lack real diameters.
        if (savedInstanceState.getBoolean("allowLogCullAndAssortment", false)) {
            setDefaultCullAndChar(
                    savedInstanceState.containsKey("defCullId")
                            ? savedInstanceState.getInt("defCullId") : null,
                    savedInstanceState.containsKey("defCharId")
                            ? savedInstanceState.getInt("defCharId") : null,
                    false
            );
        }
    }

    /* --------------------------------------
     * HELPERS
     * -------------------------------------- */

    private void selectClosest(Marker detection) {

        // See if coincidentally matches a log
        PointF p = new PointF(detection.getX(), detection.getY());
        // A detection counts as the restored one when both centre and size are within 2 units; the
        // first match is selected and no match selects nothing.
        boolean match;
        for (Marker d : detections) {
            match = GeometryUtilsKt.euclideanDistance(d.getPosition(), p) < 2;
            match = match && Math.abs(d.getSize() - detection.getSize()) < 2;
            if (match) {
                selectDetection(d, false);
                break;
            }
        }

    }

    private void selectAndCenter(Marker dtn) {
        selectDetection(dtn, true);
    }

    private void selectDetection(Marker dtn, boolean centerInDisplay) {
        // In EDIT_LOGS the detection is marked visited, gets handles, and gets spinners only while
        // filtering is on.
        if (mode == Mode.EDIT_LOGS) {
            clearSelection();
            selectedDetection = dtn;
            dtn.setVisited(true);
            if (filterEnabled) {
                refreshSpinners(dtn);
                charPanel.bringToFront();
            }
            showMarkers(dtn);
        } else if (mode == Mode.EDIT_QRS) {
            clearSelection();
            selectedDetection = dtn;
            boolean note = dtn.getQrCode() != null;
            notePanel.setVisibility(View.VISIBLE);
            if (note) {
                noteInput.setText(dtn.getQrCode());
            } else {
                noteInput.setText("");
            }
            editPanel.bringToFront();
        } else {
            // Other modes select nothing.
            return;
        }

        if (centerInDisplay) {
            if (!host.canZoom()) {
                return;
            }
            // Vertical room is the visible height minus space for the handles below the circle.
            float verticalOffset = host.getVisibleRect().height()
                    - (markerOffset * 2 + pointMarker.getSemanticPointOffsetLeft() * 3);
            float diameter = (float) (dtn.getSize() * 2);
            // Scale that fits the circle's diameter into that room, where size is taken as a
            // radius.
            float s1 = verticalOffset / diameter;
            float maxScale = TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_MM,
                    30,
                    getResources().getDisplayMetrics()
            );
            // 30 mm in screen pixels caps the on-screen diameter. With 900 px of room, size 50
            // gives diameter 100, s1 = 9; if 30 mm is 472 px then s2 = 4.72, and 4.72 is used.
            float s2 = maxScale / diameter;
            float scale = Math.min(s1, s2);

            PointF position = new PointF(dtn.getX(), dtn.getY());
            host.animateScale(position, scale, false);
        }

        if (overlay != null) {
            overlay.invalidateViews();
        }
    }

    /**
     * Places the left label beside the point handle and the right label beside the size handle.
     */
    private void layoutLabels() {

        // Measure widths if not laid out yet
        int heightSpecs = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        int margin = getResources().getDimensionPixelOffset(DimenRes.label_margin);
        int vMargin = getResources().getDimensionPixelOffset(DimenRes.label_vertical_margin);
        int lw = leftLabel.getWidth();
        if (lw == 0) {
            leftLabel.measure(heightSpecs, heightSpecs);
            lw = leftLabel.getMeasuredWidth();
        }
        int rw = sizeMarker.getWidth();
        if (rw == 0) {
            sizeMarker.measure(heightSpecs, heightSpecs);
            rw = sizeMarker.getMeasuredWidth();
        }

        // Position text to left of marker
        leftLabel.setX(pointMarker.getX() - lw - margin);
        leftLabel.setY(pointMarker.getY() - vMargin);

        // Position text to right of marker
        rightLabel.setX(sizeMarker.getX() + rw + margin);
        rightLabel.setY(sizeMarker.getY() - vMargin);
    }

    private void positionMarkers(Marker dtn) {
        Viewport v = host.getConverter();
        // Point handle sits below the centre by radius plus offset; the size handle sits on the
        // same row, further right by the same amount. Centre (200, 300), radius 50, offset 20
        // gives (200, 370) and (270, 370).
        float dx = v.toScreenX(dtn.getX());
        float dy = v.toScreenY(dtn.getY());
        float radius = (float) v.toScreenDistance(dtn.getSize());
        pointMarker.setXSemantic(dx);
        pointMarker.setYSemantic(dy + radius + markerOffset);
        sizeMarker.setXSemantic(pointMarker.getXSemantic() + radius + markerOffset);
        sizeMarker.setYSemantic(pointMarker.getYSemantic());
        if (labelsVisible) {
            layoutLabels();
        }
    }

    /* --------------------------------------
     * EVENT HANDLERS
     * -------------------------------------- */

    @Override
    public void setMode(Mode mode) {
        super.setMode(mode);
        // Leaving the edit modes drops the selection; spinners are hidden on every mode change.
        if (mode != Mode.EDIT_LOGS && mode != Mode.EDIT_QRS) {
            clearSelection();
        }
        hideSpinners();
    }

    @Override
    public void onConverterChanged(Viewport last, Viewport newVp) {
        super.onConverterChanged(last, newVp);
        // Handles follow pans and zooms; EDIT_QRS shows no handles.
        if (selectedDetection != null && mode != Mode.EDIT_QRS) {
            positionMarkers(selectedDetection);
        }
    }

    @Override
    public void onScaleChanged(double diameterScale) {
        // A new reference size changes every cm radius, so each detection is recomputed and may
        // change cull.
        if (!hasRealDiameter()) {
            return;
        }
        for (Marker detection : detections) {
            refreshDetection(detection);
        }
        if (overlay != null) {
            overlay.invalidateViews();
        }
    }

    @Override
    public void attachActivity(Activity host) {

        // Re-attaching the same activity does nothing, which keeps step listeners from being
        // registered twice.
        if (this.context == host) {
            return;
        }

        // Unregisters from the previous host before switching so it stops calling back into this
        // fragment.
        if (this.host != null) {
            this.host.removeStepListener(this);
        }

        super.attachActivity(host);
        this.host = (DiameterOverlayListener) host;
        // The host must implement both DiameterOverlayListener and CircleFinder.
        this.circleFinder = (CircleFinder) host;

        if (host != null) {
            this.host.addStepListener(this);
        }

    }

    public void toggleHidden() {
        // Only VIEW and HIDDEN toggle; any other mode throws.
        if (mode == Mode.HIDDEN) {
            setMode(Mode.VIEW);
        } else if (mode == Mode.VIEW) {
            setMode(Mode.HIDDEN);
        } else {
            throw new IllegalStateException("Most must be VIEW or HIDDEN");
        }
    }

    /**
     * Replaces all detections with the given circles, then applies the current defaults to each.
     */
    public void setCircles(List<Circle> circles) {
        clearSelection();
        detections.clear();
        for (int i = 0; i < circles.size(); i++) {
            addDetection(circles.get(i));
        }
        reapplyAll();
    }

    protected Marker addDetection(Circle circle) {
        // The cm radius is computed only when real diameters exist; the new detection is appended
        // and returned.
        Marker d = DetectionMapper.fromCircle(circle);
        if (hasRealDiameter()) {
            refreshDetection(d);
        }
        detections.add(d);
        if (overlay != null) {
            overlay.invalidateDetection(d);
        }
        return d;
    }

    @Override
    public void setDetections(List<Marker> detections) {
        // Clearing first keeps the selection and handles from pointing at a detection that is
        // about to be replaced.
        clearSelection();
        super.setDetections(detections);
    }

    @Override
    public void setDetectionsFromLogs(List<Summary> summaries) {
        clearSelection();
        super.setDetectionsFromLogs(summaries);
    }

    public void setNoteText(String text) {
        // Null leaves the input unchanged.
        if (text == null) {
            return;
        }
        noteInput.setText(text);
    }

    /* --------------------------------------
     * ASSORTMENTS
     * -------------------------------------- */

    public void setDefaultCullAndChar(Selection cull, Choice character, boolean allowReapply) {
        // Culls are chosen by diameter, which needs real diameters, so this throws without them.
        if (!hasRealDiameter()) {
            throw new IllegalStateException("Cannot set cull and assortment values if logs do not have real sizes");
        }
        // Filtering is turned on even when both defaults are null. A cull with lower bound 20 and
        // no upper bound gives minSize 20 and maxSize Double.MAX_VALUE.
        filterEnabled = true;
        selectedChar = character;
        selectedCull = cull;
        minSize = cull != null && cull.getLowerBound() != null
                ? selectedCull.getLowerBound() : Double.MIN_VALUE;
        maxSize = selectedCull != null && selectedCull.getUpperBound() != null
                ? selectedCull.getUpperBound() : Double.MAX_VALUE;
        // Without reapply the defaults are only stored; existing assignments change on the next
        // reapply or resize.
        if (allowReapply) {
            reapplyAll();
        }
    }

    public void setDefaultCullAndChar(Integer cullId, Integer charId, boolean allowReapply) {
        // Host is needed because the overload it calls checks real diameters through it.
        if (host == null) {
            throw new IllegalStateException("Must set activity or wait for fragment to be attached before settings views");
        }
        if (cullStore == null) {
            cullStore = BaseComponentHolder.getComponent().cullRepository();
        }
        Selection cull = cullId != null ? cullStore.findCull(cullId) : null;
        Choice character = charId != null ? charStore.get(charId) : null;
        setDefaultCullAndChar(cull, character, allowReapply);
    }


    /* --------------------------------------
     * GETTERS
     * -------------------------------------- */

    public List<PointF> getDetectionPoints() {
        // Points are derived from the same result list that getDetectionResults returns.
        return PointConverter.toPoints(DetectionMapper.toDetectionResults(detections));
    }

    public List<Summary> getDetectionResults() {
        return DetectionMapper.toDetectionResults(detections);
    }

    /* --------------------------------------
     * GESTURES
     * -------------------------------------- */

    class GestureTouchListener implements View.OnTouchListener {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Forwards every touch to the gesture detector created in onCreate.
            return gestureDetector.onTouchEvent(event);
        }
    }

    class DetectionGestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {

            // Find closest detection to tap
            PointF p = map.getConverter().viewToSource(e.getX(), e.getY());
            Marker closest = findNearestDetection(p);
            if (closest == null) {
                return false;
            }

            // If within certain number of pixels select it
            double distance = GeometryUtilsKt.euclideanDistance(p, closest.getPosition());
            // Selects when the tap lies within the circle's on-screen radius plus 10 px; with a 40
            // px radius a tap 45 px from the centre selects, one at 55 px clears.
            if (map.getConverter().toScreenDistance(distance) < map.getConverter().toScreenDistance(closest.getSize()) + 10) {
                if (shouldBlock(
                        2100,
                        new AnalyticsEvent("location", closest.getPosition()))
                ) {
                    return false;
                }
                selectAndCenter(closest);
            } else {
                if (shouldBlock(2101)) {
                    return false;
                }
                clearSelection();
            }

            // Always reports the tap as not consumed.
            return false;
        }

        @Override
        public void onLongPress(MotionEvent e) {

            // Ignore while a detection is running
            if (locating) {
                return;
            }

            // Allow hold for new detection; remove existing
            if (mode == Mode.EDIT_QRS) {
                return;
            }

            PointF eventPoint = new PointF(e.getX(), e.getY());
            PointF p = map.getConverter().viewToSource(eventPoint);
            Marker closest = findNearestDetection(p);

            // Determine if new detection or remove existing
            boolean isNewDetection;
            if (closest == null) {
                isNewDetection = true;
            } else {
                double distance = GeometryUtilsKt.euclideanDistance(p, closest.getPosition());
                double pixelDistance = map.getConverter().toScreenDistance(distance);
                // Same threshold as a tap but strict: a press exactly at radius plus 10 px removes
                // the detection rather than adding one.
                isNewDetection = pixelDistance > map.getConverter().toScreenDistance(closest.getSize()) + 10;
            }

            // Add or remove
            if (isNewDetection) {
                detectCircleAt(p);
            } else {
                onLongPressDetection(closest);
            }

        }

    }

    /* --------------------------------------
     * OTHER
     * -------------------------------------- */

    public View.OnTouchListener getTouchListener() {
        // Null until onCreate has built it.
        return touchListener;
    }

    public interface CircleFinder {
        /**
         * Called on a background thread from detectCircleAt with the tap point in image
         * coordinates and the current size statistics.
         */
        Circle findCircle(PointF point, DetectionParams params);
    }

}

package app.detection;

import android.app.Activity;
import android.content.Context;
import android.graphics.PointF;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;

import ee.almeMexContainer.R;

import app.geometry.Measurement;

import overlay.DiameterOverlayListener;
import overlay.ImageViewHost;

import app.math.Viewport;

import app.timber.MeasureMath;

import app.util.DragTouchListener;
import app.util.GeometryUtilsKt;

import overlay.MarkerView;
import overlay.LineView;

/**
 * Places two draggable handles over the image, with a reference line between them and a short
 * perpendicular tick at each end. firstPoint and secondPoint hold image coordinates. Handle and
 * line positions are view coordinates derived from them through the host viewport.
 */
public class ReferenceFragment extends Fragment implements ImageViewHost.ConverterChangeListener {

    private Context context;
    private ImageViewHost host;
    private DiameterOverlayListener callback;

    private RelativeLayout container;

    private MarkerView firstHandle;
    private MarkerView secondHandle;

    private LineView centerLine;
    private LineView leftLine;
    private LineView rightLine;

    private PointF firstPoint;
    private PointF secondPoint;

    private ReferenceMode mode = ReferenceMode.VIEW;

    private float tickHalfLength;

    public enum ReferenceMode {
        HIDDEN,
        MOVE,
        VIEW
    }

    /**
     * Sets position of the reference handles according to the current
     * display matrix. Only in screen pixel coordinate space values change.
     * Semantic pixel coordinates stay the same.
     */
    @Override
    public void onConverterChanged(Viewport fromViewport, Viewport toViewport) {
        // Nothing can be placed until both points exist; onCreate or onResume creates them.
        if (firstPoint != null && secondPoint != null) {
            PointF p1 = toViewport.sourceToView(firstPoint);
            PointF p2 = toViewport.sourceToView(secondPoint);

            firstHandle.setLocationSemantic(p1);
            secondHandle.setLocationSemantic(p2);
            updateLines();
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        attachHost(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On a fresh start, both points sit on the vertical center line at a quarter and three
        // quarters of the image height, e.g. 800x600 gives (400, 150) and (400, 450).
        if (savedInstanceState == null) {
            if (this.firstPoint == null && this.getArguments() != null) {
                int width = this.getArguments().getInt("im_width");
                int height = this.getArguments().getInt("im_height");

                this.firstPoint = new PointF(width * 0.5F, height * 0.25F);
                this.secondPoint = new PointF(width * 0.5F, height * 0.75F);
            }
        } else {
            // This runs before onCreateView, so setPointCoordinates only stores the points because
            // container is still null. It needs host, which onAttach has already set.
            restoreState(savedInstanceState);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.container = new RelativeLayout(this.context);
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        this.container.setLayoutParams(params);

        firstHandle = new MarkerView(context);
        secondHandle = new MarkerView(context);

        firstHandle.setId(R.id.reference_view_1);
        secondHandle.setId(R.id.reference_view_2);

        // The listeners read the handle fields in their constructors, so the handles must be
        // created before this.
        firstHandle.setOnTouchListener(new FirstHandleTouchListener());
        secondHandle.setOnTouchListener(new SecondHandleTouchListener());

        centerLine = new LineView(context);
        centerLine.setPaint(6);

        leftLine = new LineView(context);
        leftLine.setPaint(6);

        rightLine = new LineView(context);
        rightLine.setPaint(6);

        // Add handle views into the container.
        this.container.addView(this.firstHandle);
        this.container.addView(this.secondHandle);
        // The lines are added after the handles, so they draw on top of them.
        this.container.addView(this.centerLine);
        this.container.addView(this.leftLine);
        this.container.addView(this.rightLine);

        // The views exist now, so this also places the handles and lines for the stored points;
        // without arguments there are none yet, and onResume sets them. Visibility is applied here
        // because setMode skips it while the views are missing.
        if (firstPoint != null && secondPoint != null) {
            setPoints(firstPoint, secondPoint);
        }
        updateVisibility();

        return this.container;
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Remove handle views from the container.
        this.container.removeView(this.firstHandle);
        this.container.removeView(this.secondHandle);
        this.container.removeView(this.centerLine);
        this.container.removeView(this.leftLine);
        this.container.removeView(this.rightLine);
        // With container cleared, setPointCoordinates still updates the points but leaves the
        // released views alone.
        this.container = null;
    }

    @Override
    public void onDetach() {
        // Passing null unregisters the listener and clears context, host and callback.
        this.attachHost(null);
        super.onDetach();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Fallback for when onCreate had no arguments: the same quarter and three-quarter layout,
        // sized from the host's image rect.
        if (this.firstPoint == null || this.secondPoint == null) {
            Rect size = this.host.getImageBounds();

            this.firstPoint = new PointF(size.width() * 0.5F, size.height() * 0.25F);
            this.secondPoint = new PointF(size.width() * 0.5F, size.height() * 0.75F);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // These keys must match the ones read in restoreState.
        outState.putParcelable("p1", this.firstPoint);
        outState.putParcelable("p2", this.secondPoint);
        outState.putSerializable("mode", this.mode);
        super.onSaveInstanceState(outState);
    }

    private void restoreState(Bundle savedInstanceState) {
        PointF p1 = savedInstanceState.getParcelable("p1");
        PointF p2 = savedInstanceState.getParcelable("p2");

        setPoints(p1, p2);
        setMode((ReferenceMode) savedInstanceState.getSerializable("mode"));
    }

    /**
     * Sets the reference points and moves the handles accordingly.
     */
    public void setPoints(PointF p1, PointF p2) {
        setPointCoordinates(p1.x, p1.y, p2.x, p2.y);
    }

    /**
     * Resets the semantic p1 & p2 points, as well as the screen handles.
     */
    public void setPointCoordinates(float x1, float y1, float x2, float y2) {
        this.firstPoint = new PointF(x1, y1);
        this.secondPoint = new PointF(x2, y2);

        // update relative to original image
        Viewport viewport = this.host.getConverter();

        float xHandle1 = viewport.toScreenX(x1);
        float yHandle1 = viewport.toScreenY(y1);
        float xHandle2 = viewport.toScreenX(x2);
        float yHandle2 = viewport.toScreenY(y2);

        if (this.container != null) { // Make sure the container is not destroyed
            this.firstHandle.moveToSemantic(xHandle1, yHandle1);
            this.secondHandle.moveToSemantic(xHandle2, yHandle2);

            updateLines();
        }
    }

    /**
     * Returns the scale computed from the distance between the rounded
     * reference points and the given length.
     */
    public double getScaleForDistance(double metres) {
        // Rounding to whole pixels makes the distance match the coordinates that
        // writeToMeasurement stores, e.g. (400.4, 150.6) becomes (400, 151).
        double p1x = Math.round(this.firstPoint.x);
        double p1y = Math.round(this.firstPoint.y);

        double p2x = Math.round(this.secondPoint.x);
        double p2y = Math.round(this.secondPoint.y);

        PointF start = new PointF((float) p1x, (float) p1y);
        PointF end = new PointF((float) p2x, (float) p2y);

        double length = GeometryUtilsKt.distance(start, end);

        return MeasureMath.pixelsPerCm(length, metres);
    }

    /**
     * Writes the rounded reference point locations to the measurement.
     */
    public void writeToMeasurement(Measurement measurement) {
        measurement.setReferenceX1((double) Math.round(this.firstPoint.x));
        measurement.setReferenceY1((double) Math.round(this.firstPoint.y));
        measurement.setReferenceX2((double) Math.round(this.secondPoint.x));
        measurement.setReferenceY2((double) Math.round(this.secondPoint.y));
    }

    public void attachHost(Activity activity) {
        // Getting the same activity again returns early, so the listener is not registered twice.
        if (this.context == activity) {
            return;
        }
        if (this.host != null) {
            this.host.removeConverterListener(this);
        }
        this.context = activity;
        // This cast is unchecked; a non-null activity must implement ImageViewHost.
        this.host = (ImageViewHost) activity;

        // A non-null activity that is not a DiameterOverlayListener leaves the previous callback
        // in place.
        if (activity == null || activity instanceof DiameterOverlayListener) {
            this.callback = (DiameterOverlayListener) activity;
        }

        if (activity != null) {
            // There is an activity!
            this.host.addConverterListener(this);
            // This is the pixel size of R.dimen.xxl, which updateLines uses as the half length of
            // each end tick.
            this.tickHalfLength = activity.getResources().getDimensionPixelSize(R.dimen.xxl);
        }
    }

    /**
     * This can run before onCreateView (from restoreState); visibility is then applied when the
     * views are created.
     */
    public void setMode(ReferenceMode mode) {
        this.mode = mode;

        // Views are already created.
        if (this.firstHandle != null) {
            updateVisibility();
        }
    }

    private boolean isMoveMode() {
        return (mode == ReferenceMode.MOVE);
    }

    private boolean isEditable() {
        return (mode == ReferenceMode.MOVE || mode == ReferenceMode.VIEW);
    }

    /**
     * When X1 is missing, default X values are written back into the measurement before the points
     * are read from it.
     */
    public void loadPointsFrom(Measurement measurement) {
        // If the measurement doesn't have reference points,
        // set them at the horizontal center of the image.
        if (measurement.getReferenceX1() == null) {
            int width = this.getArguments().getInt("im_width");
            double center = width / 2.0;
            measurement.setReferenceX1(center);
            measurement.setReferenceX2(center);
        }

        float newX1 = measurement.getReferenceX1().floatValue();

        // Use the stored Y coordinates if present, else points above and below the image's center.
        float newY1;
        float newY2;
        if (measurement.getReferenceY1() != null) {
            newY1 = measurement.getReferenceY1().floatValue();
            // A stored Y1 is taken to mean that Y2 is stored as well.
            newY2 = measurement.getReferenceY2().floatValue();
        } else {
            // A quarter and three quarters of the image height, as a fresh start places them.
            newY1 = getArguments().getInt("im_height") * 0.25F;
            newY2 = getArguments().getInt("im_height") * 0.75F;
        }
        // The second point uses the stored X2, which equals X1 when the defaults above were
        // written.
        float newX2 = measurement.getReferenceX2().floatValue();

        setPointCoordinates(newX1, newY1, newX2, newY2);
    }

    /**
     * Updates the line graphics for the reference lines.
     * <p>
     * Center line uses the handle positions as they are.
     * Side lines are drawn perpendicular to the reference line through each
     * end point, extending the base width to both sides.
     */
    private void updateLines() {
        float firstX = this.firstHandle.getXSemantic();
        float secondX = this.secondHandle.getXSemantic();
        float firstY = this.firstHandle.getYSemantic();
        float secondY = this.secondHandle.getYSemantic();

        // The direction from the first to the second handle is scaled to length tickHalfLength, and
        // (pm.y, -pm.x) is its perpendicular. E.g. handles (100,100) and (100,300) with
        // tickHalfLength 20 give pm = (0, 20) and a left tick from (120,100) to (80,100).
        PointF pm = new PointF(secondX - firstX, secondY - firstY);
        float length = (float) Math.sqrt(pm.x * pm.x + pm.y * pm.y);

        pm.x = pm.x / length;
        pm.y = pm.y / length;
        pm.x = pm.x * tickHalfLength;
        pm.y = pm.y * tickHalfLength;

        this.centerLine.setEndpoints(firstX, firstY, secondX, secondY);
        this.leftLine.setEndpoints(firstX + pm.y, firstY - pm.x, firstX - pm.y, firstY + pm.x);
        this.rightLine.setEndpoints(secondX + pm.y, secondY - pm.x, secondX - pm.y, secondY + pm.x);

        // Redraw lines
        this.centerLine.invalidate();
        this.leftLine.invalidate();
        this.rightLine.invalidate();
    }

    private void updateVisibility() {
        // MOVE shows handles and lines, VIEW shows only the lines, HIDDEN shows neither. INVISIBLE
        // keeps the views in the layout.
        int handleVisibility = (this.isMoveMode() ? View.VISIBLE : View.INVISIBLE);
        int lineVisibility = (this.isEditable() ? View.VISIBLE : View.INVISIBLE);

        this.firstHandle.setVisibility(handleVisibility);
        this.secondHandle.setVisibility(handleVisibility);
        this.centerLine.setVisibility(lineVisibility);
        this.leftLine.setVisibility(lineVisibility);
        this.rightLine.setVisibility(lineVisibility);
    }

    class HandleTouchListener extends DragTouchListener {

        protected MarkerView handle;

        public HandleTouchListener(MarkerView handle) {
            super(DragTouchListener.DragAxis.XY, (int) handle.getSemanticPointOffsetLeft());
            this.handle = handle;
        }

        @Override
        public Rect getBounds() {
            // Drag limits come from the callback, so dragging needs an activity that implements
            // DiameterOverlayListener.
            return callback.getVisibleRect();
        }

        /**
         * Reports the handle position and the angle perpendicular to the reference line.
         */
        private void updateRotation() {
            double deltaX = (secondPoint.x - firstPoint.x);
            double deltaY = (secondPoint.y - firstPoint.y);

            // The angle of the reference line plus 90 degrees, in radians. A line pointing
            // straight down (dx 0, dy > 0) gives atan2 = pi/2 and an angle of pi.
            double rad = Math.atan2(deltaY, deltaX);
            double offset = Math.PI / 2.0D; // 90 deg offset
            double angle = rad + offset;

            callback.showLoupe(this.handle.getXSemantic(), this.handle.getYSemantic(), angle);
        }

        @Override
        public void onDragStart(View view, MotionEvent event) {
            updateRotation();
            callback.setImageLoaded(true);
        }

        @Override
        public void onDragEnd(View view, MotionEvent event) {
            callback.hideLoupe();
            callback.setImageLoaded(false);
        }

        @Override
        public void onDragMove(View view, MotionEvent event, float dx, float dy) {
            updateRotation();
        }

    }

    class FirstHandleTouchListener extends HandleTouchListener {

        public FirstHandleTouchListener() {
            super(ReferenceFragment.this.firstHandle);
        }

        @Override
        public void onDragMove(View view, MotionEvent event, float dx, float dy) {
            super.onDragMove(view, event, dx, dy);
            // The dragged handle's view location is converted back so that firstPoint stays in
            // image coordinates.
            firstPoint = callback.getConverter().viewToSource(handle.getLocationSemantic());
            updateLines();
        }

    }

    class SecondHandleTouchListener extends HandleTouchListener {

        public SecondHandleTouchListener() {
            super(ReferenceFragment.this.secondHandle);
        }

        @Override
        public void onDragMove(View view, MotionEvent event, float dx, float dy) {
            super.onDragMove(view, event, dx, dy);
            // The same conversion as for the first handle keeps secondPoint in image coordinates.
            secondPoint = callback.getConverter().viewToSource(handle.getLocationSemantic());
            updateLines();
        }

    }

}

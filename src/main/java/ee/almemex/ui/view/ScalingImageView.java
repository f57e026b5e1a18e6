/*
 * Wraps the library's subsampling image view to report viewport changes and image events. After
 * each draw and each size change, dispatchStateChange reads the current scale and centre and tells
 * the ZoomPanListener only when they differ from the last reported state by more than a small
 * tolerance. A NaN scale is repaired by moving back to the last reported state, or to the image
 * centre at scale 1. An inner handler, installed in the constructor, forwards load and ready
 * events to the ReadyListener and sends every load error to CrashReporter.
 */
package ee.almemex.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.util.AttributeSet;

import com.davemorrissey.labs.subscaleview.ImageViewState;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;

import app.util.CompareUtils;
import app.util.CrashReporter;
import app.util.GeometryUtilsKt;

public class ScalingImageView extends SubsamplingScaleImageView {

    private ReadyListener readyListener;
    private ZoomPanListener zoomPanListener;
    /**
     * The last state passed to the listener; it is used both to suppress repeats and to recover
     * from a NaN scale.
     */
    private ImageViewState lastState = null;

    public ScalingImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        installEventListener();
    }

    private boolean isSameState(ImageViewState a, ImageViewState b) {
        // Scale and centre must both lie within 0.00001 of each other to count as unchanged.
        float tolerance = 0.00001f;
        return CompareUtils.isWithinTolerance(a.getScale(), b.getScale(), tolerance)
                && GeometryUtilsKt.euclideanDistance(a.getCenter(), b.getCenter()) < tolerance;
    }

    private void dispatchStateChange() {
        ImageViewState state = getState();
        // getState is null until the image is ready, so nothing is reported before then.
        if (state == null) {
            return;
        } else if (Float.isNaN(state.getScale())) {
            // Fall back to the last known state, or to the image centre at scale 1.
            float scale = 1f;
            PointF center = new PointF(getSWidth() * 0.5f, getSHeight() * 0.5f);
            if (lastState != null) {
                scale = lastState.getScale();
                center = lastState.getCenter();
            }
            // This branch neither stores the state nor notifies. The reset redraws, and the next
            // onDraw reports the corrected state.
            setScaleAndCenter(scale, center);
            return;
        } else if (lastState != null && isSameState(state, lastState)) {
            return;
        }
        lastState = state;

        if (zoomPanListener != null) {
            zoomPanListener.onStateChanged(state);
        }
    }

    private void installEventListener() {
        ImageEventHandler handler = new ImageEventHandler();
        super.setOnImageEventListener(handler);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Every frame passes through here, so a pan or zoom is reported once per redraw in which
        // it moved past the tolerance.
        dispatchStateChange();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        dispatchStateChange();
    }

    public void setOnImageReadyListener(ReadyListener listener) {
        readyListener = listener;
    }

    public void setOnZoomPanListener(ZoomPanListener listener) {
        zoomPanListener = listener;
    }

    public interface ReadyListener {

        void onImageLoaded();

        void onReady();
    }

    public interface ZoomPanListener {

        void onStateChanged(ImageViewState state);
    }

    private class ImageEventHandler
            implements SubsamplingScaleImageView.OnImageEventListener {

        @Override
        public void onImageLoadError(Exception ex) {
            CrashReporter.reportThrowable(ex);
        }

        @Override
        public void onImageLoaded() {
            if (readyListener != null) {
                readyListener.onImageLoaded();
            }
        }

        @Override
        public void onPreviewLoadError(Exception ex) {
            CrashReporter.reportThrowable(ex);
        }

        @Override
        public void onPreviewReleased() { }

        @Override
        public void onReady() {
            if (readyListener != null) {
                readyListener.onReady();
            }
        }

        @Override
        public void onTileLoadError(Exception ex) {
            CrashReporter.reportThrowable(ex);
        }

    }

}

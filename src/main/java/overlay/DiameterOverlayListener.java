package overlay;

import android.graphics.PointF;
import android.graphics.Rect;

/**
 * The measuring screen as the overlay fragments use it: zoom, loupe, the reference scale and the
 * step listeners.
 */
public interface DiameterOverlayListener extends ImageViewHost {

    /**
     * Told when the reference scale (pixels per cm) is set.
     */
    interface DiameterStepListener {
        /**
         * diameterScale is in pixels per cm.
         */
        void onScaleChanged(double diameterScale);
    }

    /**
     * The visible part of the view, in view pixels.
     */
    Rect getVisibleImageRect();

    float getAngleOffset();

    void openQrScanner();

    void showLoupe(float x, float y, double angle);

    void showLoupeAt(float x, float y);

    void hideLoupe();

    boolean canZoom();

    void animateScale(PointF center, float scale, boolean interruptible);

    /**
     * Pixels per cm of the reference.
     */
    Double getReferenceSize();

    void addStepListener(DiameterStepListener listener);

    void removeStepListener(DiameterStepListener listener);

    /**
     * Whether a reference handle is being dragged.
     */
    void setImageLoaded(boolean isLoaded);
}

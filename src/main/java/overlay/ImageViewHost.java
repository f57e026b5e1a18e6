package overlay;

import android.graphics.Rect;

import app.math.Viewport;

/**
 * The screen that shows the zoomable picture under the overlay fragments.
 */
public interface ImageViewHost {

    /**
     * Told after each zoom or pan of the picture.
     */
    interface ConverterChangeListener {
        /**
         * Both viewports are passed, so a listener can map positions from the old view onto the
         * new one.
         */
        void onConverterChanged(Viewport oldConverter, Viewport newConverter);
    }

    boolean isReady();

    Viewport getConverter();

    /**
     * The whole image, in image pixels.
     */
    Rect getImageBounds();

    /**
     * The whole image, in view pixels.
     */
    Rect getVisibleRect();

    float getMinZoom();

    void addConverterListener(ConverterChangeListener listener);

    void removeConverterListener(ConverterChangeListener listener);
}

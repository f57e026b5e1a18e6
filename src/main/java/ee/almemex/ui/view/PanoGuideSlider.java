package ee.almemex.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * The horizontal guide line of the panorama capture; dragged up and down by the capture view.
 */
public class PanoGuideSlider extends View {

    /**
     * Only the inflation constructor exists, so this view can only be created from a layout.
     */
    public PanoGuideSlider(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}

package ee.almemex.ui.view;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The capture screen's tilt indicator: a VerticalAngleView no wider than its guide.
 */
public class VerticalAngleViewWithText extends VerticalAngleView {

    /**
     * Unlimited until setMaxWidth is called.
     */
    private int maxWidth = Integer.MAX_VALUE;

    public VerticalAngleViewWithText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * angle is the shown tilt in degrees; ready tells whether a picture may be taken at it.
     */
    public void showAngle(double angle, boolean ready) {
        setAngle(angle, ready);
    }

    public void setMaxWidth(int maxWidth) {
        this.maxWidth = maxWidth;
        // The cap is applied only in onMeasure, so a new layout pass is needed for it to take
        // effect.
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Only the width is capped; the height stays as VerticalAngleView measured it.
        if (getMeasuredWidth() > maxWidth) {
            setMeasuredDimension(maxWidth, getMeasuredHeight());
        }
    }
}

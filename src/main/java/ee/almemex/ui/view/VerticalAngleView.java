/*
 * Draws a centred drawable with a four-sided outline around it that flattens as the angle grows.
 * setAngle stores the angle in radians and picks the on or off drawable and paint from the
 * phoneFlat flag. At 0 degrees the outline is a rectangle from one-eighth to seven-eighths of the
 * width; at 90 degrees it collapses onto the horizontal centre line. The view always asks for a
 * size based on the on drawable, and centres both drawables in it.
 */
package ee.almemex.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import app.res.ColorRes;
import app.res.DimenRes;
import app.res.DrawableRes;

import androidx.core.content.ContextCompat;

public class VerticalAngleView extends View {

    private Paint onPaint;
    private Paint offPaint;
    private Paint currentPaint;
    private float strokeWidth;
    private Drawable onDrawable;
    private Drawable offDrawable;
    private Drawable currentDrawable;
    private double angle;

    public VerticalAngleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaintsAndDrawables(context);
    }

    private void initPaintsAndDrawables(Context context) {
        strokeWidth = getResources().getDimension(DimenRes.angleStrokeWidth);
        onDrawable = ContextCompat.getDrawable(context, DrawableRes.angleOn);
        offDrawable = ContextCompat.getDrawable(context, DrawableRes.angleOff);

        onPaint = new Paint();
        onPaint.setColor(getResources().getColor(ColorRes.angleOn));
        onPaint.setAntiAlias(true);
        onPaint.setStrokeWidth(strokeWidth);
        onPaint.setStrokeCap(Paint.Cap.ROUND);

        offPaint = new Paint();
        offPaint.setColor(getResources().getColor(ColorRes.angleOff));
        offPaint.setAntiAlias(true);
        offPaint.setStrokeWidth(strokeWidth);
        offPaint.setStrokeCap(Paint.Cap.ROUND);
        setAngle(0d, true);
    }

    /**
     * Uses postInvalidate, so the redraw is scheduled through the view's message queue rather than
     * drawn at once.
     */
    public void setAngle(double degrees, boolean phoneFlat) {
        angle = degreesToRadians(degrees);
        if (phoneFlat) {
            currentDrawable = onDrawable;
            currentPaint = onPaint;
        } else {
            currentDrawable = offDrawable;
            currentPaint = offPaint;
        }
        postInvalidate();
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The drawable's bounds come from onSizeChanged; before that it draws with whatever bounds
        // it already has.
        currentDrawable.draw(canvas);
        final int w = (getWidth() == 0 ? getMeasuredWidth() : getWidth());
        final int h = (getHeight() == 0 ? getMeasuredHeight() : getHeight());
        // Example: h = 100 and a stroke of 4 give a half height of 46. At 30 degrees, dx = 23 and
        // dy ≈ 39.8, so the top edge widens by 23 on each side and the bottom edge narrows by 23.
        float dx = (float) (Math.sin(angle) * (h * 0.5 - strokeWidth));
        float dy = (float) (Math.cos(angle) * (h * 0.5 - strokeWidth));
        float centerY = h * 0.5f;
        float leftQ = 0.125f * w;
        float rightQ = w * 0.875f;
        float x1 = leftQ - dx;
        float y1 = centerY - dy;
        float x2 = rightQ + dx;
        float y2 = centerY + dy;
        float x3 = rightQ - dx;
        float x4 = dx + leftQ;


        // Top edge, right side, bottom edge, left side: a trapezoid symmetric about the vertical
        // centre line.
        canvas.drawLine(x1, y1, x2, y1, currentPaint);
        canvas.drawLine(x2, y1, x3, y2, currentPaint);
        canvas.drawLine(x3, y2, x4, y2, currentPaint);
        canvas.drawLine(x4, y2, x1, y1, currentPaint);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The measure specs are ignored, so the view always requests twice the on drawable's width
        // and 1.5 times its height plus one stroke width.
        int w = onDrawable.getIntrinsicWidth() * 2;
        int h = (int) (onDrawable.getIntrinsicHeight() * 1.5 + strokeWidth);
        setMeasuredDimension(w, h);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Both drawables get bounds sized from the current drawable, which is correct only while
        // the two have the same intrinsic size.
        int left = (int) ((w - currentDrawable.getIntrinsicWidth()) * 0.5);
        int top = (int) ((h - currentDrawable.getIntrinsicHeight()) * 0.5);
        int right = (int) ((w + currentDrawable.getIntrinsicWidth()) * 0.5);
        int bottom = (int) ((h + currentDrawable.getIntrinsicHeight()) * 0.5);
        onDrawable.setBounds(left, top, right, bottom);
        offDrawable.setBounds(left, top, right, bottom);

        invalidate();
    }

    private double degreesToRadians(double degrees) {
        return degrees / 180.0 * Math.PI;
    }

}

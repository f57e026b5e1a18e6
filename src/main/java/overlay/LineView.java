/*
 * Custom view that draws one straight line between two stored points, optionally over a wider
 * outline line and with a text label below it. setPaint picks one of seven colour and stroke
 * styles from a numeric code and triggers a redraw. The constructors always apply style 1, so a
 * line paint exists before the first draw. The endpoint and text setters only store values,
 * leaving the redraw to the next invalidation. onDraw reads this state on every draw, drawing the
 * outline first, then the line, then any text.
 */
package overlay;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.view.View;

import java.io.Serializable;

import app.res.ColorRes;
import app.res.DimenRes;

/**
 * A line between two provided points.
 * origin point is top left of canvas
 */
@SuppressLint("ViewConstructor")
public class LineView extends View implements Serializable {
    /**
     * Public and read by onDraw on every draw; writing them directly, like the setters, does not
     * request a redraw.
     */
    public float startX, stopX, startY, stopY;
    private Paint linePaint;
    /**
     * Null for styles 1, 5, 6 and 7, in which case onDraw skips the outline pass.
     */
    private Paint outlinePaint;
    /**
     * Created lazily on the first draw that has text and then reused; it is red whatever style is
     * selected.
     */
    private Paint textPaint;
    private String text;

    public LineView(Context context) {
        this(context, 0, 0, 0, 0);
    }

    public LineView(Context c, float startX, float startY, float stopX, float stopY) {
        super(c);
        this.startX = startX;
        this.startY = startY;
        this.stopX = stopX;
        this.stopY = stopY;

        this.setPaint(1);
    }

    /**
     * Does not call invalidate(), so the moved line appears only at the next redraw; setStart and
     * setStop behave the same.
     */
    public void setEndpoints(float startX, float startY, float stopX, float stopY) {
        this.startX = startX;
        this.startY = startY;
        this.stopX = stopX;
        this.stopY = stopY;
    }

    /**
     * Returns a new PointF on each call, so changing it does not move the line.
     */
    public PointF getStart() {
        return new PointF(this.startX, this.startY);
    }

    public PointF getStop() {
        return new PointF(this.stopX, this.stopY);
    }

    @Override
    public void onDraw(Canvas canvas) {
        // The outline is drawn first with a wider stroke, so the line drawn over it leaves a black
        // border on each side.
        if (outlinePaint != null) {
            canvas.drawLine(this.startX, this.startY, this.stopX, this.stopY, this.outlinePaint);
        }
        canvas.drawLine(this.startX, this.startY, this.stopX, this.stopY, this.linePaint);

        if (text != null) {
            if (textPaint == null) {
                textPaint = new Paint();
                textPaint.setColor(Color.RED);
                textPaint.setAntiAlias(true);
                textPaint.setTextAlign(Paint.Align.CENTER);
                textPaint.setTextSize(getResources().getDimensionPixelSize(DimenRes.line_label_text_size));
            }

            // Puts the text baseline below the lower endpoint (larger y): startY 100, stopY 150
            // and text size 30 give 150 + 30 + 20 = 200. The text is centred on startX.
            float textYPos = Math.max(startY, stopY) + textPaint.getTextSize() + 20;
            canvas.drawText(text, startX, textYPos, textPaint);
        }
    }

    /**
     * Codes 1 to 7 each build fresh Paint objects and replace both the line and outline paints;
     * any other code throws IllegalArgumentException before either field changes.
     */
    public void setPaint(int paintCode) {
        switch (paintCode) {
            case 1:
                Paint standardPaint = new Paint();
                standardPaint.setColor(Color.GREEN);
                standardPaint.setStrokeWidth(getResources().getDimensionPixelSize(DimenRes.line_stroke_width));
                standardPaint.setAntiAlias(true);

                this.linePaint = standardPaint;
                this.outlinePaint = null;
                break;
            case 2:
                Paint standardTextPaint = new Paint();
                standardTextPaint.setColor(Color.GREEN);
                standardTextPaint.setStrokeWidth(getResources().getDimensionPixelSize(DimenRes.line_text_stroke_width));
                standardTextPaint.setAntiAlias(true);

                Paint standardTextShadowPaint = new Paint();
                standardTextShadowPaint.setColor(Color.BLACK);
                standardTextShadowPaint.setStrokeWidth(standardTextPaint.getStrokeWidth() + getResources().getDimensionPixelSize(DimenRes.line_text_outline_width));
                standardTextShadowPaint.setAntiAlias(true);

                this.linePaint = standardTextPaint;
                this.outlinePaint = standardTextShadowPaint;
                break;
            case 3:
                Paint standardSecondaryPaint = new Paint();
                standardSecondaryPaint.setColor(Color.YELLOW);
                standardSecondaryPaint.setStrokeWidth(getResources().getDimensionPixelSize(DimenRes.line_stroke_width));
                standardSecondaryPaint.setAntiAlias(true);

                Paint standardSecondaryShadowPaint = new Paint();
                standardSecondaryShadowPaint.setColor(Color.BLACK);
                // Unlike codes 2 and 4, the extra width here comes from line_outline_width rather
                // than line_text_outline_width.
                standardSecondaryShadowPaint.setStrokeWidth(standardSecondaryPaint.getStrokeWidth() + getResources().getDimensionPixelSize(DimenRes.line_outline_width));
                standardSecondaryShadowPaint.setAntiAlias(true);

                this.linePaint = standardSecondaryPaint;
                this.outlinePaint = standardSecondaryShadowPaint;
                break;
            case 4:
                Paint standardSecondaryTextPaint = new Paint();
                standardSecondaryTextPaint.setColor(Color.YELLOW);
                standardSecondaryTextPaint.setStrokeWidth(getResources().getDimensionPixelSize(DimenRes.line_text_stroke_width));
                standardSecondaryTextPaint.setAntiAlias(true);

                Paint standardSecondaryTextShadowPaint = new Paint();
                standardSecondaryTextShadowPaint.setColor(Color.BLACK);
                standardSecondaryTextShadowPaint.setStrokeWidth(standardSecondaryTextPaint.getStrokeWidth() + getResources().getDimensionPixelSize(DimenRes.line_text_outline_width));
                standardSecondaryTextShadowPaint.setAntiAlias(true);

                this.linePaint = standardSecondaryTextPaint;
                this.outlinePaint = standardSecondaryTextShadowPaint;
                break;
            case 5:
                Paint quietZonePaint = new Paint();
                quietZonePaint.setColor(Color.WHITE);
                quietZonePaint.setStrokeWidth(getResources().getDimensionPixelSize(DimenRes.quiet_zone_stroke_width));
                quietZonePaint.setAntiAlias(true);

                this.linePaint = quietZonePaint;
                this.outlinePaint = null;
                break;
            case 6:
                Paint errorPaint = new Paint();
                errorPaint.setColor(Color.RED);
                errorPaint.setStrokeWidth(getResources().getDimensionPixelSize(DimenRes.line_stroke_width));
                errorPaint.setAntiAlias(true);

                this.linePaint = errorPaint;
                this.outlinePaint = null;
                break;
            case 7:
                Paint circleAimPaint = new Paint();
                // The only style whose colour comes from a colour resource rather than a Color
                // constant.
                circleAimPaint.setColor(getResources().getColor(ColorRes.circle_aim_color));
                circleAimPaint.setStrokeWidth(getResources().getDimensionPixelSize(DimenRes.line_stroke_width));
                circleAimPaint.setAntiAlias(true);

                this.linePaint = circleAimPaint;
                this.outlinePaint = null;
                break;
            default:
                throw new IllegalArgumentException("Invalid paintCode: " + paintCode);
        }
        // Requests a redraw so the new style shows without any further call.
        invalidate();
    }

    public void setStart(PointF start) {
        this.startX = start.x;
        this.startY = start.y;
    }

    public void setStop(PointF stop) {
        this.stopX = stop.x;
        this.stopY = stop.y;
    }

    /**
     * Null turns the label off; like the endpoint setters, this does not invalidate.
     */
    public void setText(String text) {
        this.text = text;
    }
}

/*
 * Horizontal range selector drawn on an ImageView. Two thumb bitmaps, or one in single-thumb mode,
 * slide along a track. Their positions are kept as fractions from 0 to 1 of the usable track
 * width, in normalizedMin and normalizedMax. Touch events pick the thumb under the finger, convert
 * the finger's x to a fraction with pixelToNormalized, and clamp it so min never passes max. The
 * selected-value getters map those fractions onto the absolute range, round them, and box them as
 * the absolute minimum's type. onDraw recomputes thumbInset, which both pixel conversions depend
 * on. Listeners are told on finger up and, if enabled, on each move while a thumb is held.
 */
package ee.almemex.ui.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.ImageView;

import java.math.BigDecimal;

import app.res.ColorRes;
import app.res.DrawableRes;
import app.res.StyleableIds;

import app.util.ArrayJoiner;
import app.util.GeometryUtilsKt;

/**
 * T must be a boxed type that NumberType.forValue accepts, because the type of the absolute
 * minimum decides what the selected-value getters return.
 */
public class RangeSeekBar<T extends Number> extends ImageView {

    public static final Integer DEFAULT_MIN = 0;
    public static final Integer DEFAULT_MAX = 100;

    static {
        Color.argb(255, 51, 181, 229);
    }

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Bitmap thumbBitmap = BitmapFactory.decodeResource(getResources(), DrawableRes.rangeThumb);
    private final Bitmap thumbPressedBitmap = BitmapFactory.decodeResource(getResources(), DrawableRes.rangeThumbPressed);
    // Number of decimal places to round to
    private int roundingPrecision;
    /**
     * Thumb size comes from the unpressed bitmap only, and it is used for hit testing, centring
     * and the track's vertical position.
     */
    private final float thumbWidth;
    private final float thumbHalfWidth;
    private final float thumbHalfHeight;
    private int labelOffset;
    /**
     * Id of the pointer whose x is followed; trackTouch looks it up with findPointerIndex on every
     * event.
     */
    private int activePointerId;
    private float lastTouchX;
    private int textSize;
    private int touchSlop;
    /**
     * Which thumb the finger holds, or null. It selects the fraction trackTouch updates and which
     * thumb onDraw shows pressed.
     */
    private Thumb thumbAt;
    /**
     * rangeMin and rangeMax are double copies of the absolute bounds, refreshed only by
     * updateRangeValues.
     */
    private double rangeMin;
    private double rangeMax;
    /**
     * Selection as fractions of the track; the two setters keep 0 <= normalizedMin <=
     * normalizedMax <= 1.
     */
    private double normalizedMin;
    private double normalizedMax;
    private String minLabel;
    private String maxLabel;
    private float leftPadding;
    private RectF trackRect;
    private boolean singleThumb;
    /**
     * Pixel distance from each view edge to a thumb centre at fraction 0 or 1. It stays 0 until
     * the first onDraw sets it.
     */
    private float thumbInset;
    private boolean notifyWhileDragging;
    private OnRangeSeekBarChangeListener<T> rangeListener;
    private boolean dragging;
    /**
     * Top of the thumb bitmaps in pixels, below the value text drawn above them.
     */
    private int thumbY;
    private T absoluteMinValue;
    private T absoluteMaxValue;
    /**
     * Chosen from the absolute minimum's class; it converts rounded doubles back to T.
     */
    private NumberType numberType;

    public RangeSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);

        BitmapFactory.decodeResource(getResources(), DrawableRes.rangeThumbAlt);

        // These finals are set before init, because init uses thumbHalfHeight to place the track.
        thumbWidth = thumbBitmap.getWidth();
        thumbHalfWidth = thumbWidth * 0.5f;
        thumbHalfHeight = thumbBitmap.getHeight() * 0.5f;

        normalizedMin = 0d;
        normalizedMax = 1d;

        thumbAt = null;
        notifyWhileDragging = false;
        // no active pointer yet
        activePointerId = 255;
        roundingPrecision = 1;

        init(context, attrs);
    }

    private void disallowParentIntercept() {
        if (getParent() != null) {
            getParent().requestDisallowInterceptTouchEvent(true);
        }
    }

    private static int dpToPx(Context context, int dp) {
        return Math.round(dp * getDensity(context));
    }

    private void drawThumb(float xPos,
                           boolean pressed,
                           Canvas canvas,
                           boolean areSelectedValuesDefault) {
        Bitmap bitmap;
        bitmap = pressed ? thumbPressedBitmap : thumbBitmap;

        canvas.drawBitmap(
                bitmap,
                xPos - thumbHalfWidth,
                thumbY,
                paint);
    }

    private Thumb thumbAt(float touchX) {
        boolean minThumbPressed = isTouchNearThumb(touchX, normalizedMin);
        boolean maxThumbPressed = isTouchNearThumb(touchX, normalizedMax);

        if (minThumbPressed && maxThumbPressed) {
            // When both thumbs are within reach, the half of the view decides. For example, with a
            // width of 400, a touch at 300 gives 0.75 > 0.5, so MIN is chosen; a touch at 100
            // picks MAX.
            return (touchX / getWidth() > 0.5f) ? Thumb.MIN : Thumb.MAX;
        } else if (minThumbPressed) {
            return Thumb.MIN;
        } else if (maxThumbPressed) {
            return Thumb.MAX;
        }
        return null;
    }

    /**
     * A missing attribute yields the Integer default. A float attribute is read as Float, and
     * anything else as Integer. The unchecked cast means T is really whichever of those two boxes
     * was produced.
     */
    private T readNumberAttr(TypedArray typedArray, int attribute, int defaultValue) {
        Number result;
        TypedValue peek = typedArray.peekValue(attribute);

        if (peek == null) {
            return (T) (Integer) defaultValue;
        }
        int type = peek.type;
        if (type == TypedValue.TYPE_FLOAT) {
            result = typedArray.getFloat(attribute, defaultValue);
        } else {
            result = typedArray.getInteger(attribute, defaultValue);
        }
        return (T) result;
    }

    private static float getDensity(Context context) {
        return context.getResources().getDisplayMetrics().density;
    }

    private void init(Context context, AttributeSet attributeSet) {
        if (attributeSet == null) {
            // Without XML attributes the range falls back to 0..100 as Integers; resetRange
            // already calls updateRangeValues, and the call after this branch repeats it
            // harmlessly.
            resetRange();
        } else {
            TypedArray ta = getContext().obtainStyledAttributes(attributeSet, StyleableIds.rangeSeekBar, 0, 0);

            T min = readNumberAttr(ta, StyleableIds.rangeSeekBarMinValue, DEFAULT_MIN);
            T max = readNumberAttr(ta, StyleableIds.rangeSeekBarMaxValue, DEFAULT_MAX);

            // Min and max are read independently, so one may be Float and the other Integer;
            // numberType follows the minimum only.
            setAbsoluteRange(min, max);
            singleThumb = ta.getBoolean(StyleableIds.rangeSeekBarSingleThumb, false);

            ta.recycle();
        }
        updateRangeValues();
        leftPadding = dpToPx(context, 0);
        textSize = dpToPx(context, 14);
        labelOffset = dpToPx(context, 8);

        // Example: at density 2, textSize is 28 px and labelOffset is 16 px, so thumbY = 28 + 16 +
        // 16 = 60 px, leaving room for the value text above the thumbs.
        thumbY = textSize + dpToPx(context, 8) + labelOffset;
        float lineHeight = dpToPx(context, 1);
        float halfLineHeight = lineHeight / 2.0f;
        // The track is a 1 dp strip centred on the thumbs' vertical middle. Its left and right
        // edges are overwritten in every onDraw, so the width used here does not matter later.
        trackRect = new RectF(
                thumbInset,
                thumbY + thumbHalfHeight - halfLineHeight,
                getWidth() - thumbInset,
                thumbY + thumbHalfHeight + halfLineHeight
        );

        setFocusable(true);
        setFocusableInTouchMode(true);
        // Pixel distance a move must exceed before ACTION_MOVE starts a drag when none is in
        // progress.
        touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
    }

    private boolean isTouchNearThumb(float screenCoord, double normalized) {
        // A hit means the touch lies within half a thumb width of that thumb's centre, measured
        // horizontally only.
        return Math.abs(screenCoord - normalizedToPixel(normalized)) <= thumbHalfWidth;
    }

    private float normalizedToPixel(double normalized) {
        float left = thumbInset;
        double track = getWidth() - thumbInset * 2f;
        // Example: width 400 and thumbInset 20 give a track of 360 px, so fraction 0.5 maps to 20
        // + 180 = 200.
        return (float) (left + normalized * track);
    }

    private String formatValue(double normalized) {
        // The text is built from the unrounded value; ArrayJoiner.join receives roundingPrecision
        // to format it.
        double value = rangeMin + normalized * (rangeMax - rangeMin);
        return ArrayJoiner.join(value, roundingPrecision);
    }

    private T valueFromNormalized(double normalized) {
        // Example: range 0..100, fraction 0.257 and precision 1 give 25.7 after roundTo. An
        // INTEGER numberType then truncates that to 25.
        double value = rangeMin + normalized * (rangeMax - rangeMin);
        double rounded = GeometryUtilsKt.roundTo(value, roundingPrecision);
        return (T) numberType.convert(rounded);
    }

    private final void handlePointerUp(MotionEvent event) {
        // The masked and shifted action gives the index of the pointer that went up.
        final int pointerIndex = (event.getAction() &
                MotionEvent.ACTION_POINTER_INDEX_MASK)
                >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        final int pointerId = event.getPointerId(pointerIndex);
        if (pointerId == activePointerId) {
            // This was our active pointer going up. Choose a new
            // active pointer and adjust accordingly.
            final int newPointerIndex = pointerIndex == 0 ? 1 : 0;
            lastTouchX = event.getX(newPointerIndex);
            activePointerId = event.getPointerId(newPointerIndex);
        }
    }

    private double pixelToNormalized(float screenCoord) {
        float width = getWidth();
        if (width <= thumbInset * 2f) {
            // prevent division by zero, simply return 0.
            return 0d;
        } else {
            // Example: width 400 and thumbInset 20: x = 120 gives 100 / 360 ≈ 0.278. Touches
            // beyond either end clamp to 0 or 1.
            double x = (screenCoord - thumbInset) / (width - thumbInset * 2f);
            return Math.min(1d, Math.max(0d, x));
        }
    }

    private void resetRange() {
        absoluteMinValue = (T) RangeSeekBar.DEFAULT_MIN;
        absoluteMaxValue = (T) RangeSeekBar.DEFAULT_MAX;
        updateRangeValues();
    }

    private void updateRangeValues() {
        // Must run after every change to the absolute bounds, since the value conversions read
        // only these cached doubles and numberType.
        rangeMin = absoluteMinValue.doubleValue();
        rangeMax = absoluteMaxValue.doubleValue();
        numberType = NumberType.forValue(absoluteMinValue);
    }

    private final void trackTouch(MotionEvent event) {
        int pointerIndex = event.findPointerIndex(activePointerId);
        // Uses the active pointer, which ACTION_DOWN, ACTION_POINTER_DOWN and handlePointerUp keep
        // current. In single-thumb mode a held MIN thumb is ignored.
        float x = event.getX(pointerIndex);
        if (Thumb.MIN.equals(thumbAt)
                && !singleThumb) {
            setNormalizedMinValue(pixelToNormalized(x));
        } else if (Thumb.MAX.equals(thumbAt)) {
            setNormalizedMaxValue(pixelToNormalized(x));
        }
    }

    private void setNormalizedMaxValue(double value) {
        // The value is first raised to at least normalizedMin and then limited to 1, so the max
        // thumb cannot cross the min thumb.
        normalizedMax = Math.max(0d, Math.min(1d, Math.max(value, normalizedMin)));
        invalidate();
    }

    private void setNormalizedMinValue(double value) {
        // The mirror case: the value is capped at normalizedMax, then floored at 0.
        normalizedMin = Math.max(0d, Math.min(1d, Math.min(value, normalizedMax)));
        invalidate();
    }

    private double valueToNormalized(T value) {
        // An empty range maps every value to 0 instead of dividing by zero.
        if (0 == rangeMax - rangeMin) {
            // prevent division by zero, simply return 0.
            return 0d;
        }
        double dValue = value.doubleValue();
        // The result is not clamped here; the setNormalized* methods clamp it. Example: range
        // 10..20 and value 15 give 0.5.
        return (dValue - rangeMin) / (rangeMax - rangeMin);
    }

    public T getAbsoluteMaxValue() {
        return absoluteMaxValue;
    }

    public T getAbsoluteMinValue() {
        return absoluteMinValue;
    }

    public T getSelectedMaxValue() {
        // Computed on each call from the fraction, so a changed range or rounding precision
        // changes the returned value.
        return valueFromNormalized(normalizedMax);
    }

    public T getSelectedMinValue() {
        return valueFromNormalized(normalizedMin);
    }

    void startDrag() {
        dragging = true;
    }

    void stopDrag() {
        dragging = false;
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        paint.setTextSize(textSize);

        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.GRAY);
        paint.setAntiAlias(true);

        minLabel = "";
        maxLabel = "";
        // The label widths feed thumbInset below, reserving space at both ends of the track.
        float maxLabelWidth = Math.max(
                paint.measureText(minLabel),
                paint.measureText(maxLabel)
        );
        float y = thumbY + thumbHalfHeight + textSize / 3;

        canvas.drawText(minLabel, 0, y, paint);

        canvas.drawText(maxLabel, getWidth() - maxLabelWidth, y, paint);


        // Every later normalizedToPixel and pixelToNormalized call uses this value, so a touch
        // handled before the first draw maps with an inset of 0.
        thumbInset = leftPadding + maxLabelWidth + thumbHalfWidth;


        // The first rectangle spans the whole usable track in gray. It is then narrowed to the
        // selected span and redrawn in the selection colour.
        trackRect.left = thumbInset;
        trackRect.right = getWidth() - thumbInset;

        canvas.drawRect(trackRect, paint);

        // Both selected values are recomputed and compared with equals, so they must be of the
        // same boxed type as the absolute bounds to match.
        boolean areSelectedValuesDefault = (
                getSelectedMinValue().equals(getAbsoluteMinValue())
                        && getSelectedMaxValue().equals(getAbsoluteMaxValue())
        );
        int color = getResources().getColor(ColorRes.rangeSelected);
        trackRect.left = normalizedToPixel(normalizedMin);
        trackRect.right = normalizedToPixel(normalizedMax);

        paint.setColor(color);

        canvas.drawRect(trackRect, paint);

        // draw minimum thumb
        if (!singleThumb) {
            // The min thumb is drawn before the max thumb, so the max thumb is on top where they
            // overlap.
            drawThumb(normalizedToPixel(normalizedMin), Thumb.MIN.equals(thumbAt),
                    canvas, areSelectedValuesDefault
            );
        }

        // draw maximum thumb
        drawThumb(normalizedToPixel(normalizedMax), Thumb.MAX.equals(thumbAt),
                canvas, areSelectedValuesDefault);

        // draw the selected values above the thumbs
        paint.setTextSize(textSize);
        paint.setColor(Color.BLACK);
        int width = dpToPx(getContext(), 3);
        // get min and max text and adjust size
        String minText = formatValue(normalizedMin);
        String maxText = formatValue(normalizedMax);
        // Text is shifted left by half of its width adjusted by 3 dp. Example: with min text 40 px
        // wide and a 6 px margin, it starts 17 px left of the thumb centre; the max text starts 23
        // px left of its thumb centre.
        float adjust = paint.measureText(minText) - width;
        float adjust2 = paint.measureText(maxText) + width;

        if (!singleThumb) {
            canvas.drawText(
                    minText,
                    normalizedToPixel(normalizedMin) - adjust * 0.5f,
                    labelOffset + textSize,
                    paint
            );
        }
        canvas.drawText(
                maxText,
                normalizedToPixel(normalizedMax) - adjust2 * 0.5f,
                labelOffset + textSize,
                paint
        );
    }

    @Override
    protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // With no width constraint the view asks for 200 px; otherwise it takes the offered size
        // whatever the mode.
        int width = 200;
        if (MeasureSpec.UNSPECIFIED != MeasureSpec.getMode(widthMeasureSpec)) {
            width = MeasureSpec.getSize(widthMeasureSpec);
        }

        // The preferred height is the thumb bitmap plus 30 dp. It shrinks to fit an AT_MOST or
        // EXACTLY limit but never grows beyond the preferred size.
        int height = thumbBitmap.getHeight() + dpToPx(getContext(), 30);
        if (MeasureSpec.UNSPECIFIED != MeasureSpec.getMode(heightMeasureSpec)) {
            height = Math.min(height, MeasureSpec.getSize(heightMeasureSpec));
        }
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onRestoreInstanceState(Parcelable parcel) {
        // Expects the Bundle written by onSaveInstanceState below, with the keys "SUPER", "MIN"
        // and "MAX".
        Bundle bundle = (Bundle) parcel;
        super.onRestoreInstanceState(bundle.getParcelable("SUPER"));
        normalizedMin = bundle.getDouble("MIN");
        normalizedMax = bundle.getDouble("MAX");
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        Bundle bundle = new Bundle();
        bundle.putParcelable("SUPER", super.onSaveInstanceState());
        // Only the fractions are saved, so the absolute range must be set again before they mean
        // the same values.
        bundle.putDouble("MIN", normalizedMin);
        bundle.putDouble("MAX", normalizedMax);
        return bundle;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }

        int pointerIndex;

        final int action = event.getAction();
        // The action is masked so that multi-touch actions carrying a pointer index in their high
        // bits still match these cases.
        switch (action & MotionEvent.ACTION_MASK) {

            case MotionEvent.ACTION_DOWN:
                // Remember where the motion event started
                activePointerId = event.getPointerId(event.getPointerCount() - 1);
                pointerIndex = event.findPointerIndex(activePointerId);
                lastTouchX = event.getX(pointerIndex);

                thumbAt = thumbAt(lastTouchX);

                if (thumbAt == null) {
                    // A touch away from both thumbs goes to ImageView and leaves thumbAt null, so
                    // later moves change nothing.
                    return super.onTouchEvent(event);
                }

                setPressed(true);
                invalidate();

                startDrag();

                // Tracking immediately makes the thumb jump to the finger's exact x on touch down.
                trackTouch(event);

                // Stops scrolling parents from taking the gesture while a thumb is held.
                disallowParentIntercept();
                break;
            case MotionEvent.ACTION_MOVE:
                if (thumbAt != null) {
                    if (dragging) {
                        trackTouch(event);
                    } else {
                        // Start dragging once the touch slop is exceeded
                        final int pointerIndex2 = event.findPointerIndex(activePointerId);
                        final float x = event.getX(pointerIndex2);

                        // Only x is tested against touchSlop, which fits a horizontal control.
                        if (Math.abs(x - lastTouchX) > touchSlop) {
                            setPressed(true);
                            invalidate();
                            startDrag();
                            trackTouch(event);
                            disallowParentIntercept();
                        }
                    }

                    // Listener values are read through the getters, so they are rounded and
                    // converted like any other read.
                    if (notifyWhileDragging && rangeListener != null) {
                        rangeListener.onRangeSeekBarValuesChanged(this, getSelectedMinValue(), getSelectedMaxValue());
                    }
                }
                break;

            case MotionEvent.ACTION_UP:
                if (dragging) {
                    trackTouch(event);
                    stopDrag();
                    setPressed(false);
                } else {
                    // Touch up when we never crossed the touch slop threshold
                    // should be interpreted as a tap-seek to that location.
                    startDrag();
                    trackTouch(event);
                    stopDrag();
                }

                thumbAt = null;
                invalidate();

                // The listener is told on each ACTION_UP that reaches this method, whether or not
                // a value moved.
                if (rangeListener != null) {
                    rangeListener.onRangeSeekBarValuesChanged(this, getSelectedMinValue(), getSelectedMaxValue());
                }
                break;

            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    stopDrag();
                    setPressed(false);
                }

                invalidate();
                break;

            case MotionEvent.ACTION_POINTER_DOWN:
                // A newly added finger takes over as the active pointer, and lastTouchX restarts
                // from its position.
                final int index = event.getPointerCount() - 1;

                lastTouchX = event.getX(index);
                activePointerId = event.getPointerId(index);
                invalidate();
                break;
            case MotionEvent.ACTION_POINTER_UP:
                handlePointerUp(event);
                invalidate();
                break;
        }
        return true;
    }

    /**
     * The selection fractions are kept, so the selected values rescale to the new bounds.
     * numberType is reset from minValue, so forValue throws for an unsupported class.
     */
    public void setAbsoluteRange(T minValue, T maxValue) {
        absoluteMinValue = minValue;
        absoluteMaxValue = maxValue;
        updateRangeValues();
    }

    public void setIsSingleThumb(boolean singleThumb) {
        // No redraw is requested here; the change shows on the next draw.
        this.singleThumb = singleThumb;
    }

    public void setNotifyWhileDragging(boolean flag) {
        notifyWhileDragging = flag;
    }

    public void setOnRangeSeekBarChangeListener(OnRangeSeekBarChangeListener<T> listener) {
        rangeListener = listener;
    }

    public void setRoundingPrecision(int precision) {
        this.roundingPrecision = precision;
    }

    public void setSelectedMaxValue(T value) {
        // With an empty range the selection is pinned to the full track, max at 1 here and min at
        // 0 in setSelectedMinValue.
        if (0 == rangeMax - rangeMin) {
            setNormalizedMaxValue(1d);
        } else {
            setNormalizedMaxValue(valueToNormalized(value));
        }
    }

    public void setSelectedMinValue(T value) {
        if (0 == rangeMax - rangeMin) {
            setNormalizedMinValue(0d);
        } else {
            setNormalizedMinValue(valueToNormalized(value));
        }
    }

    private enum Thumb {
        MIN, MAX
    }

    public interface OnRangeSeekBarChangeListener<T> {

        void onRangeSeekBarValuesChanged(RangeSeekBar<?> bar,
                                         T minValue,
                                         T maxValue);
    }

    private enum NumberType {
        LONG, DOUBLE, INTEGER, FLOAT, SHORT, BYTE, BIG_DECIMAL;

        public static <E extends Number> NumberType forValue(E value)
                throws IllegalArgumentException {

            // The checks run in a fixed order, and only these seven classes are accepted; any
            // other Number subclass reaches the exception.
            if (value instanceof Long) {
                return LONG;
            } else if (value instanceof Double) {
                return DOUBLE;
            } else if (value instanceof Integer) {
                return INTEGER;
            } else if (value instanceof Float) {
                return FLOAT;
            } else if (value instanceof Short) {
                return SHORT;
            } else if (value instanceof Byte) {
                return BYTE;
            } else if (value instanceof BigDecimal) {
                return BIG_DECIMAL;
            }
            throw new IllegalArgumentException(
                    "Number class '" + value.getClass().getName() + "' is not supported"
            );
        }

        public Number convert(double value) {
            switch (this) {
                case LONG:
                    // The primitive casts truncate toward zero, so -2.7 becomes -2 for INTEGER,
                    // LONG, SHORT and BYTE. SHORT and BYTE also wrap when the value is out of
                    // range.
                    return (long) value;
                case DOUBLE:
                    return value;
                case INTEGER:
                    return (int) value;
                case FLOAT:
                    return (float) value;
                case SHORT:
                    return (short) value;
                case BYTE:
                    return (byte) value;
                case BIG_DECIMAL:
                    return BigDecimal.valueOf(value);
            }
            throw new InstantiationError("can't convert " + this + " to a Number object");
        }
    }
}

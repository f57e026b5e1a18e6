/*
 * Image view that shows one drawable and can be placed either by its top left corner through setX
 * and setY, or by its centre, called the semantic point. The centre offset is half the drawable's
 * intrinsic width and height, so conversions depend on the drawable rather than on the view's
 * laid-out size.
 */
package overlay;

import android.content.Context;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import app.res.DrawableRes;
import app.res.IdRes;

/**
 * A marker image.
 * origin is top left corner
 */
public class MarkerView extends ImageView {
    /**
     * Kept so its intrinsic size can be read for the semantic offsets.
     */
    private Drawable d;

    public MarkerView(Context c) {
        this(c, DrawableRes.default_marker);
    }

    public MarkerView(Context c, int resourceId) {
        super(c);

        this.d = this.getResources().getDrawable(resourceId);
        this.setImageDrawable(this.d);
        // Every instance gets the same id, IdRes.marker_view.
        this.setId(IdRes.marker_view);
    }

    public void moveTo(float x, float y) {
        this.setX(x);
        this.setY(y);
    }

    /**
     * Example: a 40x60 drawable moved to (100, 200) gets its top left at (80, 170).
     */
    public void moveToSemantic(float x, float y) {
        this.setX(x - getSemanticPointOffsetLeft());
        this.setY(y - getSemanticPointOffsetTop());
    }

    public int getIntrinsicHeight() {
        return d.getIntrinsicHeight();
    }

    public int getIntrinsicWidth() {
        return d.getIntrinsicWidth();
    }

    public PointF getLocation() {
        return new PointF(this.getX(), this.getY());
    }

    public PointF getLocationSemantic() {
        return new PointF(getXSemantic(), getYSemantic());
    }

    public float getSemanticPointOffsetLeft() {
        return this.getIntrinsicWidth() / 2.0f;
    }

    public float getSemanticPointOffsetTop() {
        return this.getIntrinsicHeight() / 2.0f;
    }

    /**
     * Inverse of moveToSemantic: a top left at (80, 170) on a 40x60 drawable reads back as (100,
     * 200).
     */
    public float getXSemantic() {
        return this.getX() + getSemanticPointOffsetLeft();
    }

    public float getYSemantic() {
        return this.getY() + getSemanticPointOffsetTop();
    }

    public void setLocation(PointF location) {
        this.moveTo(location.x, location.y);
    }

    public void setLocationSemantic(PointF location) {
        this.moveToSemantic(location.x, location.y);
    }

    // positions the marker so that its center lies at the given coordinate
    public void setXSemantic(float semanticX) {
        this.setX(semanticX - getSemanticPointOffsetLeft());
    }

    public void setYSemantic(float semanticY) {
        this.setY(semanticY - getSemanticPointOffsetTop());
    }

}

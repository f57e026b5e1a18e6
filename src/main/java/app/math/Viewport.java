package app.math;

import android.graphics.PointF;
import android.graphics.Rect;
import android.view.View;

import java.io.Serializable;

/**
 * The transform between image (source) pixels and view (screen) pixels of the zoomable picture:
 * view = image * scale + translation.
 */
public class Viewport implements Serializable {
    /**
     * Immutable: a different pan or zoom needs a new instance.
     */
    private final float scale;
    private final float tx;
    private final float ty;

    public Viewport(float scale, float tx, float ty) {
        this.scale = scale;
        this.tx = tx;
        this.ty = ty;
    }

    /**
     * The viewport that shows the image point sourceCenter in the middle of the view.
     */
    public static Viewport of(float scale, PointF sourceCenter, View view) {
        // Solves viewCenter = source·scale + t for t. A 1000 px wide view, x = 300 and scale 2
        // give tx = 500 − 600 = −100.
        return new Viewport(scale, view.getWidth() / 2f - sourceCenter.x * scale,
                view.getHeight() / 2f - sourceCenter.y * scale);
    }

    /**
     * The image point in the middle of the view.
     */
    public PointF getCenter(View view) {
        return viewToSource(view.getWidth() / 2f, view.getHeight() / 2f);
    }

    public float getScale() {
        return scale;
    }

    public float toScreenX(float imageX) {
        return imageX * scale + tx;
    }

    public float toScreenY(float imageY) {
        return imageY * scale + ty;
    }

    public PointF sourceToView(PointF imagePoint) {
        return new PointF(toScreenX(imagePoint.x), toScreenY(imagePoint.y));
    }

    public double toScreenDistance(double imageLength) {
        return imageLength * scale;
    }

    public float toImageX(float viewX) {
        // The inverse of toScreenX. A scale of 0 gives infinity or NaN.
        return (viewX - tx) / scale;
    }

    public float toImageY(float viewY) {
        return (viewY - ty) / scale;
    }

    public PointF viewToSource(float viewX, float viewY) {
        return new PointF(toImageX(viewX), toImageY(viewY));
    }

    public PointF viewToSource(PointF viewPoint) {
        return viewToSource(viewPoint.x, viewPoint.y);
    }

    /**
     * A length only scales. The translation does not apply to distances.
     */
    public double viewToSourceLength(float viewLength) {
        return viewLength / scale;
    }

    /**
     * An image rectangle in view pixels.
     */
    public Rect mapRect(Rect imageRect) {
        // Each edge is mapped and rounded on its own, so the width may be a pixel off the scaled
        // width.
        return new Rect(Math.round(toScreenX(imageRect.left)), Math.round(toScreenY(imageRect.top)),
                Math.round(toScreenX(imageRect.right)), Math.round(toScreenY(imageRect.bottom)));
    }
}

/*
 * Turns a touch sequence into a drag of the view it is attached to. ACTION_DOWN records the
 * finger's raw screen position, and each ACTION_MOVE shifts the view by the raw delta since then,
 * clamped per axis against getBounds() and the margins. Subclasses supply the bounds and get
 * start, move and end callbacks; onDragMove fires only after the view has actually been
 * repositioned.
 */
package app.util;

import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;

import math.MathUtils;

/**
 * Moves the view by raw finger deltas, clamped inside getBounds() minus the per-side margins held
 * in the margins field.
 */
public abstract class DragTouchListener implements View.OnTouchListener {
    private Rect margins;
    private float lastRawX, lastRawY;
    /**
     * A true flag means that axis may move; the constructor sets them from DragAxis, so XY enables
     * both, and an axis left false keeps its coordinate.
     */
    private boolean lockX, lockY;

    public DragTouchListener(DragAxis dragAxis, int borderSize) {
        // Uses the same margin on all four sides.
        this(dragAxis, new Rect(borderSize, borderSize, borderSize, borderSize));
    }

    public DragTouchListener(DragAxis dragAxis, Rect margins) {
        this.margins = margins;
        if (dragAxis == DragAxis.X || dragAxis == DragAxis.XY) {
            lockX = true;
        }
        if (dragAxis == DragAxis.Y || dragAxis == DragAxis.XY) {
            lockY = true;
        }
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastRawX = event.getRawX();
                lastRawY = event.getRawY();
                onDragStart(view, event);
                break;

            case MotionEvent.ACTION_MOVE:
                Rect bounds = getBounds();
                float x = view.getX();
                float y = view.getY();
                float newX = x;
                float newY = y;
                if (lockX) {
                    // Example: lastRawX 100, raw X now 130, view x 50, bounds.left 0, bounds.right
                    // 200 and margins of 10 give clamp(-10, 80, 190) = 80, so dx is 30.
                    float deltaX = lockX ? (event.getRawX() - lastRawX) : 0;
                    // keep the view inside the bounds, inset by the margins
                    newX = MathUtils.clamp(bounds.left - margins.left, x + deltaX, bounds.right - margins.right);
                }
                if (lockY) {
                    float deltaY = lockY ? (event.getRawY() - lastRawY) : 0;
                    // keep the view inside the bounds, inset by the margins
                    newY = MathUtils.clamp(bounds.top - margins.top, y + deltaY, bounds.bottom - margins.bottom);
                }
                float dx = newX - x;
                float dy = newY - y;
                // The last raw position is updated only when the view moves more than 0.1 px, so
                // tiny deltas build up until they pass that threshold, and while the view is
                // pinned at a clamp edge the delta is still measured from where it last moved.
                boolean moved = Math.abs(dx) > 0.1f || Math.abs(dy) > 0.1f;
                if (moved) {
                    view.setX(newX);
                    view.setY(newY);
                    onDragMove(view, event, dx, dy);
                    lastRawX = event.getRawX();
                    lastRawY = event.getRawY();
                }
                break;

            case MotionEvent.ACTION_UP:
                onDragEnd(view, event);
                break;
        }
        // Returning true for every event, ACTION_DOWN included, consumes the gesture, so the
        // following MOVE and UP events keep coming to this listener.
        return true;
    }

    public abstract void onDragStart(View view, MotionEvent event);

    public abstract void onDragEnd(View view, MotionEvent event);

    public abstract void onDragMove(View view, MotionEvent event, float deltaX, float deltaY);

    public abstract Rect getBounds();

    public enum DragAxis {
        X, Y, XY;
    }
}

package app.util;

import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.TouchDelegate;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Fans a single touch event out to several TouchDelegates, because a View holds only one.
 */
public class MultiTouchDelegate extends TouchDelegate {
    // We set the delegate bounds to zero since we override onTouchEvent
    // anyway.
    private static final Rect TEMP_RECT = new Rect();
    private final List<TouchDelegate> delegates = new ArrayList<TouchDelegate>();

    public MultiTouchDelegate(final View view) {
        super(TEMP_RECT, view);
    }

    public void addDelegate(TouchDelegate delegate) {
        if (delegate != null) {
            delegates.add(delegate);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        final float x = event.getX();
        final float y = event.getY();

        // Feed the event, reset to its original location, to each of our
        // delegates, returning true if any of them return true.
        boolean returnValue = false;
        for (final TouchDelegate delegate : delegates) {
            // Delegates may offset the event's coordinates, so each one must get the original
            // location back.
            event.setLocation(x, y);
            // Every delegate sees every event, even after an earlier one has returned true.
            if (delegate.onTouchEvent(event) || returnValue) {
                returnValue = true;
            }
        }
        return returnValue;
    }
}

/*
 * Spinner that tracks whether its dropdown is open and tells a listener about opening and closing.
 * A click marks it open before the normal spinner click runs. Regaining window focus while marked
 * open is taken as the dropdown closing.
 */
package ee.almemex.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Spinner;

public class Spinner2 extends Spinner {

    private boolean spinnerOpen = false;
    private SpinnerEventsListener listener;

    public Spinner2(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public boolean isSpinnerOpen() {
        return spinnerOpen;
    }

    public void dismissSpinner() {
        spinnerOpen = false;

        if (this.listener != null) {
            listener.onSpinnerClosed();
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
        // The dropdown takes window focus while shown, so focus coming back with the flag set is
        // read as a close. dismissSpinner clears the flag, so this fires once per opening.
        if (isSpinnerOpen() && hasWindowFocus) {
            dismissSpinner();
        }
    }

    @Override
    public boolean performClick() {
        // The flag is set and the listener told before super.performClick opens the dropdown.
        spinnerOpen = true;

        if (listener != null) {
            listener.onSpinnerOpened();
        }
        return super.performClick();
    }

    public void setSpinnerEventsListener(SpinnerEventsListener mListener) {
        listener = mListener;
    }

    public interface SpinnerEventsListener {

        void onSpinnerClosed();

        void onSpinnerOpened();
    }
}

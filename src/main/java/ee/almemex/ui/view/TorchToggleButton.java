/*
 * Image button that acts as an on/off switch for a torch. A click toggles the checked flag, swaps
 * the icon between the on and off drawables, and then tells the listener. The flag is saved in
 * SavedState so that it survives view state restoration.
 */
package ee.almemex.ui.view;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Checkable;
import android.widget.ImageButton;

import app.res.DrawableRes;

public class TorchToggleButton extends ImageButton implements Checkable {

    private boolean checked;
    private OnCheckedChangeListener checkedListener;

    public TorchToggleButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        // Starts unchecked with the off icon, and routes clicks to the toggle listener.
        setChecked(false);
        setOnClickListener(new ToggleClickListener());
    }

    private void updateIcon() {
        if (checked) {
            setImageResource(DrawableRes.torchOn);
        } else {
            setImageResource(DrawableRes.torchOff);
        }
    }

    @Override
    public boolean isChecked() {
        return checked;
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        // The state must be the SavedState produced by onSaveInstanceState; the icon is restored
        // along with the flag.
        SavedState ss = (SavedState) state;
        setChecked(ss.checked);

        super.onRestoreInstanceState(ss.getSuperState());
        requestLayout();
    }

    @Override
    public Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();
        SavedState ss = new SavedState(superState);
        ss.checked = isChecked();
        return ss;
    }

    @Override
    public void setChecked(boolean value) {
        // The icon is updated, but the listener is not called; only a click notifies it.
        checked = value;
        updateIcon();
    }

    public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
        checkedListener = listener;
    }

    @Override
    public void toggle() {
        setChecked(!isChecked());
    }

    /**
     * Parcels the superclass state first and then the flag as 1 or 0. The CREATOR reads them back
     * in the same order.
     */
    static class SavedState extends BaseSavedState {
        public static final Parcelable.Creator<SavedState> CREATOR
                = new Parcelable.Creator<SavedState>() {
            @Override
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            @Override
            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
        boolean checked;

        private SavedState(Parcel in) {
            super(in);
            checked = in.readInt() != 0;
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeInt(checked ? 1 : 0);
        }

        public SavedState(Parcelable superState) {
            super(superState);
        }
    }

    class ToggleClickListener implements OnClickListener {

        @Override
        public void onClick(View view) {
            // The listener receives the flag after toggling, so it sees the new state.
            toggle();
            if (checkedListener != null) {
                checkedListener.onCheckedChanged(TorchToggleButton.this, checked);
            }
        }
    }

    public interface OnCheckedChangeListener {

        public abstract void onCheckedChanged(TorchToggleButton button, boolean isChecked);

    }
}

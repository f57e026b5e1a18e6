/*
 * Builds its two buttons in code inside this LinearLayout and forwards each click to a single
 * listener, passing the toggle itself. The view keeps no record of which mode was chosen, so the
 * listener must track it.
 */
package ee.almemex.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;
import android.widget.LinearLayout;

import app.res.StringRes;

/**
 * Two buttons choosing a single picture or a panorama.
 */
public class CaptureModeToggle extends LinearLayout {

    /**
     * Null until setOnModeClickListener is called, so clicks before then do nothing; a later call
     * replaces the earlier listener.
     */
    private CaptureModeListener listener;

    public CaptureModeToggle(Context context, AttributeSet attrs) {
        super(context, attrs);

        Button single = new Button(context);
        single.setText(StringRes.capture_mode_single);
        single.setOnClickListener(v -> {
            if (listener != null) listener.onSingleSelected(this);
        });
        addView(single);

        Button pano = new Button(context);
        pano.setText(StringRes.capture_mode_pano);
        pano.setOnClickListener(v -> {
            if (listener != null) listener.onPanoSelected(this);
        });
        addView(pano);
    }

    public void setOnModeClickListener(CaptureModeListener listener) {
        this.listener = listener;
    }

    public interface CaptureModeListener {
        void onSingleSelected(CaptureModeToggle view);

        void onPanoSelected(CaptureModeToggle view);
    }
}

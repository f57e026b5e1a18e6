/*
 * Resizes an activity's content view to the visible window area on each global layout, so the
 * content stays above the soft keyboard. attach wires a layout listener to the first child of the
 * content frame; that listener is the only holder of the helper instance.
 */
package app.util;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

public class WindowResizeHelper {
    private View contentView;
    private FrameLayout.LayoutParams contentParams;

    private WindowResizeHelper(Activity activity) {
        FrameLayout content = (FrameLayout) activity.findViewById(android.R.id.content);
        // Works on the first child of the content frame; its layout params are FrameLayout params
        // because that frame is its parent.
        contentView = content.getChildAt(0);

        contentView.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        resizeForKeyboard();
                    }
                });
        contentParams = (FrameLayout.LayoutParams) contentView.getLayoutParams();
    }

    public static void attach(Activity activity) {
        new WindowResizeHelper(activity);
    }

    private int visibleHeight() {
        Rect frame = new Rect();
        contentView.getWindowVisibleDisplayFrame(frame);
        return frame.bottom - frame.top;
    }

    /**
     * Starts at 0, so the first layout pass always applies a height.
     */
    private int previousHeight;
    /** Fits the content height to the visible window frame whenever that frame changes, e.g. when the soft keyboard opens. */
    private void resizeForKeyboard() {
        int visible = visibleHeight();
        if (visible != previousHeight) {
            int frame = contentView.getRootView().getHeight();
            int keyboard = frame - visible;

            // E.g. a root height of 2000 and a visible height of 1200 give a keyboard of 800,
            // which is above 2000/4 = 500, so the height becomes 2000 - 800 = 1200.
            if (keyboard > frame / 4) {
                 contentParams.height = frame - keyboard;
            } else {
                contentParams.height = visible;
            }
            contentView.requestLayout();
            // Remembering the height stops the layout pass triggered by requestLayout from
            // resizing again to the same value.
            previousHeight = visible;
        }
    }
}

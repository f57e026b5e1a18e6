/*
 * Static helpers build dialogs and popups for the UI. Each dialog helper creates a DialogBuilder,
 * whose constructor builds a SafeDialog with the root_alert layout at once. The builder's setters
 * then reveal and fill views inside that dialog, and build hands back the same instance. The
 * message, titled, simple, confirm and HTML helpers return that dialog without calling show, so
 * the caller must show it, while showActionDialog shows its dialog directly. Buttons share one
 * listener type that can dismiss before running a DialogCallback. Popups close either on any touch
 * or after a posted delay.
 */
package app.ui2;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import app.res.DrawableRes;
import app.res.IdRes;
import app.res.LayoutRes;
import app.res.StringRes;
import app.res.StyleRes;
import app.util.DeviceUtils;

public class DialogUtils {
    /**
     * Takes the message as a string resource id, which setMessage(int) resolves with
     * Context.getString. The neutral OK button dismisses the dialog and runs no callback.
     */
    public static SafeDialog showMessageDialog(Context context, int message, boolean cancellable) {
        return new DialogBuilder(context)
                .setMessage(message)
                .setNeutralButton(StringRes.OK, true, null)
                .setCancelable(cancellable)
                .build();
    }

    public static SafeDialog showTitledDialog(Context context, String title, String message, boolean cancellable) {
        return new DialogBuilder(context)
                .setTitle(title)
                .setMessage(message)
                .setNeutralButton(StringRes.OK, true, null)
                .setCancelable(cancellable)
                .build();
    }

    /**
     * Same flow as showMessageDialog, but the message is a string that is already resolved.
     */
    public static SafeDialog showSimpleDialog(Context context, String message, boolean cancellable) {
        return new DialogBuilder(context)
                .setMessage(message)
                .setNeutralButton(StringRes.OK, true, null)
                .setCancelable(cancellable)
                .build();
    }

    /**
     * OK sits in the neutral slot and carries the callback, which runs after the dialog has been
     * dismissed. The HIDE negative button only dismisses. Cancelability is left at the dialog's
     * default.
     */
    public static SafeDialog showConfirmDialog(Context context, String message, DialogCallback callback) {
        return new DialogBuilder(context)
                .setMessage(message)
                .setNeutralButton(StringRes.OK, true, callback)
                .setNegativeButton(StringRes.HIDE, true, null)
                .build();
    }

    /**
     * setMessage is not called here, so the HTML goes straight into the alertMessage view of the
     * built dialog.
     */
    public static SafeDialog showHtmlDialog(Context context, String html, boolean cancellable) {
        SafeDialog dialog = new DialogBuilder(context)
                .setNeutralButton(StringRes.OK, true, null)
                .setCancelable(cancellable)
                .build();
        TextView textView = dialog.findViewById(IdRes.alertMessage);
        textView.setText(Html.fromHtml(html));
        // LinkMovementMethod makes the links in the parsed HTML respond to taps. Without it the
        // link spans render but do nothing.
        textView.setMovementMethod(LinkMovementMethod.getInstance());

        return dialog;
    }

    /**
     * Builds the popup but does not show it, so the caller decides where it appears.
     */
    public static PopupWindow createPopup(Context context, String text) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View layout = inflater.inflate(LayoutRes.loupe_popup, null);

        // WRAP_CONTENT in both directions sizes the popup to fit the inflated label.
        final PopupWindow popup = new PopupWindow(layout, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        TextView labelTv = layout.findViewById(IdRes.labelTv);
        labelTv.setText(text);

        popup.setBackgroundDrawable(context.getResources().getDrawable(DrawableRes.roundedBackground));

        // Touches outside the popup are also delivered to it, so the interceptor below sees them
        // as well.
        popup.setOutsideTouchable(true);

        // Any touch dismisses the popup
        popup.setTouchInterceptor((v, event) -> onPopupTouch(popup, v, event));

        return popup;
    }

    /**
     * A null dialog is ignored, and dismiss runs only while the dialog is showing.
     */
    public static void dismissSafely(Dialog dialog) {
        if(dialog == null) return;

        // An IllegalArgumentException from isShowing or dismiss is swallowed, so closing a dialog
        // whose window is already gone does not crash the caller.
        try {
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
        } catch (IllegalArgumentException e) {
            // Do nothing
        }
    }

    /**
     * Dismisses on every event and returns true, which consumes the touch so it goes no further.
     */
    private static boolean onPopupTouch(PopupWindow popup, View v, MotionEvent event) {
        popup.dismiss();
        return true;
    }

    /**
     * Fluent builder. Each setter changes the single SafeDialog created in the constructor and
     * returns this, so calls chain in any order before build. Views are looked up by id inside the
     * dialog, so each setter relies on the current layout containing that id.
     */
    public static class DialogBuilder {
        private final Context context;
        private SafeDialog dialog;
        private FrameLayout contentFrame;

        /**
         * Shared by every button setter. Each button gets its own instance, bound to the dialog
         * and that button's options.
         */
        private static class ButtonClickListener implements View.OnClickListener {
            private SafeDialog dialog;
            private boolean dismissOnClick;
            private DialogCallback callback;

            ButtonClickListener(SafeDialog dialog, boolean dismissOnClick, DialogCallback callback) {
                this.dialog = dialog;
                this.dismissOnClick = dismissOnClick;
                this.callback = callback;
            }

            @Override
            public void onClick(View view) {
                // Dismissal comes first, so the callback runs after this dialog has already been
                // asked to close.
                if(dismissOnClick) {
                    dialog.dismiss();
                }

                // With a null callback the button only dismisses, and it does nothing when
                // dismissOnClick is also false.
                if(callback != null) {
                    callback.onAction(dialog);
                }
            }
        }

        public DialogBuilder(Context context) {
            this.context = context;

            dialog = new SafeDialog(context, StyleRes.dialog);
            // Must come before setContentView, because requesting a window feature after content
            // has been set throws.
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

            LayoutInflater inflater = LayoutInflater.from(context);
            View rootLayout = inflater.inflate(LayoutRes.root_alert, null);
            dialog.setContentView(rootLayout);

            // Looked up only after setContentView, because findViewById searches the content that
            // was just attached. The two constructors that replace the layout rely on this frame.
            contentFrame = (FrameLayout) findView(IdRes.alertMessageLayout);
        }

        /**
         * Returns the dialog the builder has been editing, without showing it, so calling build
         * twice gives the same instance.
         */
        public SafeDialog build() {
            return dialog;
        }

        /**
         * Returns null when the dialog has no view with resId, and the setters that cast the
         * result then fail.
         */
        public View findView(int resId) {
            return dialog.findViewById(resId);
        }

        public Button getNeutralButton(){
            return (Button) findView(IdRes.alertNeutralButton);
        }

        /**
         * Passing false stops the back key from closing the dialog.
         */
        public DialogBuilder setCancelable(boolean cancelable) {
            dialog.setCancelable(cancelable);
            return this;
        }

        /**
         * The overloads that take a resource id resolve it with Context.getString and hand it to
         * the CharSequence version. Calling a button setter again replaces that button's text and
         * listener.
         */
        public DialogBuilder setNegativeButton(int textId, boolean dismissOnClick, DialogCallback callback) {
            return setNegativeButton(context.getString(textId), dismissOnClick, callback);
        }

        public DialogBuilder setNegativeButton(CharSequence text, boolean dismissOnClick, DialogCallback callback) {
            Button button = (Button) findView(IdRes.alertNegativeButton);

            button.setVisibility(View.VISIBLE);
            button.setText(text);
            button.setOnClickListener(new ButtonClickListener(dialog, dismissOnClick, callback));

            return this;
        }

        public DialogBuilder setPositiveButton(int textId, boolean dismissOnClick, DialogCallback callback) {
            return setPositiveButton(context.getString(textId), dismissOnClick, callback);
        }

        public DialogBuilder setPositiveButton(CharSequence text, boolean dismissOnClick, DialogCallback callback) {
            Button button = (Button) findView(IdRes.alertPositiveButton);

            button.setVisibility(View.VISIBLE);
            button.setText(text);
            button.setOnClickListener(new ButtonClickListener(dialog, dismissOnClick, callback));

            return this;
        }

        public DialogBuilder setOnDismissListener(DialogInterface.OnDismissListener listener) {
            dialog.setOnDismissListener(listener);
            return this;
        }

        public DialogBuilder setNeutralButton(int textId, boolean dismissOnClick, DialogCallback callback) {
            return setNeutralButton(context.getString(textId), dismissOnClick, callback);
        }

        public DialogBuilder setNeutralButton(CharSequence text, boolean dismissOnClick, DialogCallback callback) {
            Button button = getNeutralButton();

            button.setVisibility(View.VISIBLE);
            button.setText(text);
            button.setOnClickListener(new ButtonClickListener(dialog, dismissOnClick, callback));

            return this;
        }

        public DialogBuilder setActionButton(int textId, boolean dismissOnClick, DialogCallback callback) {
            return setActionButton(context.getString(textId), dismissOnClick, callback);
        }

        /**
         * Switches to a single action button. The regular button row is hidden as a whole, so any
         * neutral, positive or negative button set on this builder is not shown.
         */
        public DialogBuilder setActionButton(CharSequence text, boolean dismissOnClick, DialogCallback callback) {
            findView(IdRes.alertButtons).setVisibility(View.GONE);
            findView(IdRes.alertActionButton).setVisibility(View.VISIBLE);

            Button button = (Button) dialog.findViewById(IdRes.alertActionButtonButton);
            button.setVisibility(View.VISIBLE);
            button.setText(text);
            button.setOnClickListener(new ButtonClickListener(dialog, dismissOnClick, callback));

            return this;
        }

        public DialogBuilder setMessage(int messageId) {
            return setMessage(context.getString(messageId));
        }

        /**
         * Unlike setMessage and setTitle, this leaves visibility unchanged, and textViewId must
         * name a TextView inside the dialog.
         */
        public DialogBuilder setTextById(int textViewId, CharSequence message) {
            TextView view = (TextView)findView(textViewId);
            view.setText(message);
            return this;
        }

        public DialogBuilder setMessage(CharSequence message) {
            TextView view = (TextView) findView(IdRes.alertMessage);

            view.setVisibility(View.VISIBLE);
            view.setText(message);

            return this;
        }

        public DialogBuilder setTitle(int titleId) {
            return setTitle(context.getString(titleId));
        }

        public DialogBuilder setTitle(CharSequence title) {
            TextView view = (TextView) findView(IdRes.alertTitle);

            view.setVisibility(View.VISIBLE);
            view.setText(title);

            return this;
        }

        /**
         * Replaces the default content of the message frame with layoutId, inflated and attached
         * into the frame. A later setMessage works only if the new layout has its own view with
         * the alertMessage id.
         */
        public DialogBuilder(Context context, int layoutId) {
            this(context);
            contentFrame.removeAllViews();

            // Inflate content to view
            LayoutInflater inflater = LayoutInflater.from(context);
            inflater.inflate(layoutId, contentFrame, true);
        }

        /**
         * Same replacement, but with a view that already exists. That view must not already have a
         * parent, since addView rejects a view attached elsewhere.
         */
        public DialogBuilder(Context context, View contentFrameview) {
            this(context);
            contentFrame.removeAllViews();

            contentFrame.addView(contentFrameview);
        }


    }

    /**
     * Shows the dialog at once. The content comes from base_action_layout. When action is true, a
     * SETTINGS positive button is added that closes the dialog and then opens the app's settings.
     */
    public static void showActionDialog(Context context, int messageRes, boolean action) {
        DialogBuilder dialogBuilder = new DialogBuilder(context, LayoutRes.base_action_layout)
                .setMessage(messageRes)
                .setNeutralButton(StringRes.OK, true, null);

        if(action) {
            dialogBuilder.setPositiveButton(StringRes.SETTINGS, true, dialog -> onConfirmAction(context, dialog));
        }

        dialogBuilder.build()
                .show();
    }

    /**
     * The dialog argument is unused and is there only to match DialogCallback.
     */
    private static void onConfirmAction(Context context, SafeDialog dialog) {
        DeviceUtils.openAppSettings(context);
    }

    /**
     * Shows the popup below anchor and schedules it to close after miliSecondDismissTime
     * milliseconds; for example, 2000 closes it two seconds after this call.
     */
    public static void showPopupAutoDismiss(PopupWindow popupWindow, View anchor, int miliSecondDismissTime ){
        popupWindow.setOutsideTouchable(true);
        popupWindow.setTouchable(true);
        // Swallows every touch without dismissing and replaces any earlier interceptor, such as
        // the one set by createPopup, so only the timer closes the popup.
        popupWindow.setTouchInterceptor(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event){
                return true;
            }
        });

        // new Handler() binds to the calling thread's Looper, so this must run on a thread that
        // has one, normally the UI thread, where the delayed dismiss then also runs.
        Handler h = new Handler();
        Runnable r = new Runnable() {
            @Override
            public void run() {
                // Skips the dismiss if the popup was already closed before the delay ran out.
                if(popupWindow.isShowing()) popupWindow.dismiss();
            }
        };

        // The delay starts before showAsDropDown, so it also covers the time taken to show the
        // popup.
        h.postDelayed(r,miliSecondDismissTime );

        popupWindow.showAsDropDown(anchor);
    }

    /**
     * Called by the button listeners with the dialog that owns the button.
     */
    public interface DialogCallback {
        void onAction(SafeDialog dialog);
    }
}

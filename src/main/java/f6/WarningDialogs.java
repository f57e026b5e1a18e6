package f6;

import android.app.Dialog;
import android.content.Context;

import app.res.StringRes;
import app.ui2.DialogUtils;
import app.ui2.SafeDialog;

/**
 * Warnings that stop a measurement from being made or saved.
 */
public class WarningDialogs {

    /**
     * Too few logs with a QR code to take the scale from: change the settings or take a new
     * picture (offered only right after capturing).
     */
    public static Dialog createLowLogCountDialog(Context context, boolean isAfterCapture, final WarningCallback callback) {
        // The dialog is built but not shown; the caller shows the returned dialog.
        DialogUtils.DialogBuilder builder = new DialogUtils.DialogBuilder(context)
                .setMessage(StringRes.too_few_logs_with_qr_code)
                .setNeutralButton(StringRes.SETTINGS, true, new DialogUtils.DialogCallback() {
                    @Override
                    public void onAction(SafeDialog dialog) {
                        callback.onSettings();
                    }
                });
        if (isAfterCapture) {
            builder.setPositiveButton(StringRes.new_picture, true, new DialogUtils.DialogCallback() {
                @Override
                public void onAction(SafeDialog dialog) {
                    callback.onNewPicture();
                }
            });
        }
        return builder.build();
    }

    public static Dialog createLastOnlineDisabledAlert(Context context) {
        // The returned dialog is not shown yet; other callers call show() on this helper's result.
        return DialogUtils.showMessageDialog(context, StringRes.measuring_disabled_go_online, true);
    }

    public static Dialog createApiErrorAlert(Context context, int errorCode) {
        // errorCode becomes the format argument of the message.
        return DialogUtils.showSimpleDialog(context, context.getString(StringRes.measuring_disabled_api_error, errorCode), true);
    }

    public static Dialog createImageTamperedAlert(Context context) {
        return DialogUtils.showMessageDialog(context, StringRes.image_file_changed, true);
    }
}

package f6;

import android.content.Context;

import app.res.StringRes;
import app.ui2.DialogUtils;
import app.util.DeviceUtils;

/**
 * "About" of the main menu's overflow: the app's name, version and this device's id.
 */
public class AboutDialog {
    public static void showAbout(Context context) {
        // about_text takes three format arguments in this order: app name, version code, device
        // id.
        String text = context.getString(StringRes.about_text, context.getString(StringRes.app_name),
                DeviceUtils.getVersionCode(context), DeviceUtils.getDeviceId(context));
        DialogUtils.showSimpleDialog(context, text, true).show();
    }
}

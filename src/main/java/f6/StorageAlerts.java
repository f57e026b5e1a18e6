package f6;

import android.content.Context;

import app.dialog.StorageDialog;
import app.res.StringRes;
import app.ui2.DialogUtils;
import kotlin.Unit;

/**
 * Alerts shown when the file storage is critically full (under 25 MB free).
 */
public class StorageAlerts {

    /**
     * Nothing can be captured until space is freed.
     */
    public static void showStorageCriticalAlert(Context context) {
        DialogUtils.showMessageDialog(context, StringRes.storage_space_critical, true).show();
    }

    /**
     * Shows the message and offers to switch to another of the device's storages.
     */
    public static void showStorageAlert(Context context, int messageRes) {
        // OK only closes the dialog; change storage opens the list of the device's storages.
        new DialogUtils.DialogBuilder(context)
                .setMessage(messageRes)
                .setNeutralButton(StringRes.OK, true, null)
                .setPositiveButton(StringRes.change_storage, true, dialog -> showStorageOptions(context))
                .build()
                .show();
    }

    private static void showStorageOptions(Context context) {
        // The chosen storage is not used here; the lambda returns Unit because Java must satisfy a
        // Kotlin function type.
        new StorageDialog(context, (index, which) -> Unit.INSTANCE).show();
    }
}

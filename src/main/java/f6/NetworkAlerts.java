package f6;

import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import app.res.IdRes;
import app.res.LayoutRes;
import app.res.StringRes;
import app.ui2.DialogUtils;
import app.ui2.SafeDialog;
import app.util.StorageHelperKt;
import app.util.StorageOption;

/**
 * Alerts shown when the file storage is critically full (under 25 MB free).
 */
public class NetworkAlerts {

    /**
     * Nothing can be captured until space is freed.
     */
    public static void showNetworkAlert(Context context) {
        DialogUtils.showMessageDialog(context, StringRes.storage_space_critical, true).show();
    }

    /**
     * Shows the message and offers to switch to another of the device's storages.
     */
    public static void showStorageAlert(Context context, int messageRes) {
        new DialogUtils.DialogBuilder(context)
                .setMessage(messageRes)
                .setNeutralButton(StringRes.OK, true, null)
                .setPositiveButton(StringRes.change_storage, true, dialog -> showStorageOptions(context))
                .build()
                .show();
    }

    private static void showStorageOptions(Context context) {
        List<StorageOption> options = StorageHelperKt.listStorageOptions(context);
        List<String> descriptions = new ArrayList<>();
        for (StorageOption option : options) {
            descriptions.add(option.getDescription());
        }

        ListView list = new ListView(context);
        list.setAdapter(new ArrayAdapter<>(context, LayoutRes.list_item, IdRes.label, descriptions));

        SafeDialog dialog = new DialogUtils.DialogBuilder(context, list)
                .setNegativeButton(StringRes.cancel, true, null)
                .build();
        list.setOnItemClickListener((parent, view, position, id) -> {
            StorageHelperKt.setAccessibleStorage(context, options.get(position).getPath());
            dialog.dismiss();
        });
        dialog.show();
    }
}

/*
 * Each call to start queries the container store afresh for visible containers, most recently
 * measured first. With none, it shows a message; otherwise it fills a list dialog with them.
 * Tapping a row closes the dialog and hands that row's id to the callback as the container id.
 */
package f6;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;

import java.util.List;

import app.content.AppComponentHolder;
import app.geometry.TimedReading;
import app.res.IdRes;
import app.res.LayoutRes;
import app.res.StringRes;
import app.ui2.DialogUtils;
import app.ui2.SafeDialog;
import app.util.StableIdListAdapter;
import ee.almemex.db.ContainerStore;

/**
 * Lets the user choose the container to measure: the visible containers of the database, the
 * most recently measured first. Cancelling chooses nothing.
 */
public class ContainerSelector {

    private final Activity activity;
    private final ContainerSelectionCallback callback;

    public ContainerSelector(Activity activity, ContainerSelectionCallback callback) {
        this.activity = activity;
        this.callback = callback;
    }

    public void start() {
        List<TimedReading> containers = AppComponentHolder.getComponent().getContainerStore().getContainersSorted(
                ContainerStore.ContainerVisibilityFilter.IS_VISIBLE,
                ContainerStore.ContainerSortKey.MOST_RECENT_MEASUREMENT);

        // With no containers, no list dialog opens and the callback is never called.
        if (containers.isEmpty()) {
            DialogUtils.showMessageDialog(activity, StringRes.no_containers_to_measure, true).show();
            return;
        }

        View content = LayoutInflater.from(activity).inflate(LayoutRes.container_selector, null);
        ListView list = content.findViewById(IdRes.container_selector_list);

        // The adapter's item ids are what the click listener below receives as its id argument.
        StableIdListAdapter<TimedReading> adapter = new StableIdListAdapter<>(activity, false, containers);
        list.setAdapter(adapter);

        // The cancel button's action is null, so cancelling only closes the dialog and the
        // callback hears nothing.
        SafeDialog dialog = new DialogUtils.DialogBuilder(activity, content)
                .setTitle(StringRes.choose_container)
                .setNegativeButton(StringRes.cancel, true, null)
                .build();

        // The item id is the container id (stable ids).
        list.setOnItemClickListener((parent, view, position, id) -> {
            // The dialog is closed before the callback runs, so it is gone whatever the callback
            // goes on to do.
            dialog.dismiss();
            callback.onContainerSelected((int) id);
        });

        dialog.show();
    }
}

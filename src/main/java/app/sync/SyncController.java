/*
 * Drives one full sync run. It checks that the sync network policy allows a connection, optionally
 * shows a cancellable progress dialog, and queues every sync step on a freshly created default
 * executor so they run one after another. HelloSyncTask's result, posted through
 * SyncResultHandler, decides the end: success calls onFinished at once, and any other result shows
 * an error dialog whose dismissal calls onFinished. The finished flag lets either the cancel
 * button or the first result end the run, not both.
 */
package app.sync;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.TextView;

import ee.almeMexContainer.R;
import ee.almemex.api.upload.UploadService;

import java.util.concurrent.ExecutorService;

import app.ui2.DialogUtils;
import app.ui2.SafeDialog;

import app.util.SyncNetworkPolicy;

/**
 * Controls the process of syncing with the server.
 */
public class SyncController {
    private Context context;
    private boolean showProgress;
    private boolean showErrorDialog;
    private SafeDialog progressDialog;
    private Runnable onFinished;
    /**
     * Set only through markFinished; read under the same lock.
     */
    private boolean finished = false;

    public SyncController(Context context, boolean showProgress, boolean showErrorDialog) {
        this(context, showProgress, showErrorDialog, null);
    }

    public SyncController(Context context, boolean showProgress, boolean showErrorDialog, Runnable onFinished) {
        this.context = context;
        this.showProgress = showProgress;
        this.showErrorDialog = showErrorDialog;
        this.onFinished = onFinished;
    }

    /*
        Entry point
     */
    public void start() {
        // If the network is not allowed, nothing is queued; onFinished then runs only through the
        // error dialog's dismissal, and never when showErrorDialog is false.
        if (!checkConnectivity(showErrorDialog)) return;

        if (showProgress) {
            showProgressDialog(context);
        }

        startSync();
    }

    private void attachDismissListener(Dialog dialog) {
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                notifyFinished();
            }
        });
    }

    private boolean checkConnectivity(boolean showError) {
        boolean wifiOnly = SyncNetworkPolicy.isWifiOnlyFor(context, HttpRequests.NetworkMode.SYNC);
        // The Wi-Fi-only setting also chooses the message: a Wi-Fi warning versus a plain
        // no-internet one.
        boolean allowed = SyncNetworkPolicy.isNetworkAllowed(context, wifiOnly);

        if (!allowed && showError) {
            int textId = wifiOnly ? R.string.warning_not_connected_wifi : R.string.you_currently_have_no_internet_connection;
            Dialog dialog = DialogUtils.showMessageDialog(context, textId, true);
            attachDismissListener(dialog);
            dialog.show();
        }

        return allowed;
    }

    private void startSync() {
        // Tasks run one after another on a fresh single-thread executor
        ExecutorService executor = ExecutorProvider.getDefaultExecutor(true);
        // The steps run strictly in this order. The run's end is driven by HelloSyncTask, so the
        // steps queued after it keep running in the background after the run counts as finished.
        executor.execute(new BillOfLadingUploader(context));
        // executeOnExecutor must be called on the main thread, so start() must be called there
        // too.
        new BillOfLadingFetchTask(context).executeOnExecutor(executor);
        executor.execute(new ContainerUploader(context));
        new ContainerFetchTask(context).executeOnExecutor(executor);
        executor.execute(new HelloSyncTask(context, new SyncResultHandler()));
        new DeviceInfoTask(context).executeOnExecutor(executor);
        new EmptySyncTask(context).executeOnExecutor(executor);
        new WoodCharacteristicsTask(context).executeOnExecutor(executor);
        // The upload service is launched from the executor thread only after all earlier steps
        // have run.
        executor.execute(this::startUploadService);
    }

    private void startUploadService() {
        UploadService.launcher.start(context);
    }

    private void onCancel(SafeDialog dialog) {
        // Cancel only ends the run locally; queued tasks keep running and their later result is
        // ignored by markFinished.
        if (markFinished()) {
            notifyFinished();
        }
    }

    private void showProgressDialog(Context context) {
        progressDialog = new DialogUtils.DialogBuilder(context, R.layout.fragment_progress_dialog)
                .setCancelable(false)
                .setNegativeButton(R.string.cancel, true, (SafeDialog dialog) -> onCancel(dialog))
                .build();

        TextView text = (TextView) progressDialog.findViewById(R.id.progressMessageView);
        text.setText(context.getString(R.string.syncing));

        progressDialog.show();
    }

    private void notifyFinished() {
        if (onFinished != null) {
            onFinished.run();
        }
    }

    /**
     * Test-and-set: returns true only for the first caller.
     */
    private synchronized boolean markFinished() {
        if (finished) return false;

        finished = true;
        return true;
    }

    class SyncResultHandler implements HelloSyncTask.SyncListener {

        @Override
        public void onResult(int resultCode, int apiErrorCode) {
            // Ignored once the user has cancelled.
            if (!markFinished()) return;

            if (progressDialog != null) {
                DialogUtils.dismissSafely(progressDialog);
            }

            if (resultCode == HelloSyncTask.RESULT_SUCCESS) {
                notifyFinished();
            } else {
                Dialog dialog;
                if (resultCode == HelloSyncTask.RESULT_FAILED) {
                    dialog = DialogUtils.showMessageDialog(context, R.string.error_occured_request_not_completed, false);
                } else if (resultCode == HelloSyncTask.RESULT_ACCOUNT_ERROR) {
                    String text = context.getString(R.string.account_error_warning, apiErrorCode);
                    dialog = DialogUtils.showSimpleDialog(context, text, false);
                } else if (resultCode == HelloSyncTask.RESULT_NO_CONNECTION) {
                    dialog = DialogUtils.showMessageDialog(context, R.string.error_check_connection, false);
                } else if (resultCode == HelloSyncTask.RESULT_PAYMENT_DUE) {
                    String text = context.getString(R.string.payment_due_warning);
                    dialog = DialogUtils.showHtmlDialog(context, text, true);
                } else {
                    throw new IllegalStateException("Invalid resultCode: " + resultCode);
                }

                // onFinished waits until the user dismisses the error dialog.
                attachDismissListener(dialog);

                // show is only called for an Activity context that is not finishing.
                if (context instanceof Activity && !((Activity) context).isFinishing()) {
                    dialog.show();
                }
            }
        }
    }
}

/*
 * Runs the user registration on AsyncTask's worker thread, then continues on the main thread.
 * There it either reports failure at once or chains a device registration with the returned key,
 * whose listener makes the final report. Every outcome reaches the same RegisterCallback: success
 * carries the token and account names with a null message, and failure carries empty strings with
 * a message. As an AsyncTask, each instance can be executed only once.
 */
package f6;

import android.content.Context;
import android.os.AsyncTask;

import app.res.StringRes;
import app.sync.RegisterDeviceTask;
import app.sync.RegisterUserTask;

/**
 * Creates a new company account: RegisterUserTask (POST /register/user) gives a signup key, which
 * RegisterDeviceTask (POST /register) exchanges for this device's token. On failure the callback
 * gets the server's message, or one of the app's own.
 */
public class RegisterTask extends AsyncTask<Void, Void, RegisterUserTask.RegisterUserResult> {

    public interface RegisterCallback {
        void onRegistered(boolean success, String token, String userEmail, String userName, String organizationName, String message);
    }

    private final Context context;
    private final String companyName;
    private final String userName;
    private final String phone;
    private final String email;
    private final String password;
    private final String promotionCode;
    private final RegisterCallback callback;

    public RegisterTask(Context context, String companyName, String userName, String phone, String email, String password, String promotionCode, RegisterCallback callback) {
        this.context = context;
        this.companyName = companyName;
        this.userName = userName;
        this.phone = phone;
        this.email = email;
        this.password = password;
        this.promotionCode = promotionCode;
        this.callback = callback;
    }

    @Override
    protected RegisterUserTask.RegisterUserResult doInBackground(Void... params) {
        // call() runs synchronously on the worker thread, so its result is what onPostExecute
        // receives.
        return new RegisterUserTask(context, companyName, userName, phone, email, password, promotionCode).call();
    }

    @Override
    protected void onPostExecute(RegisterUserTask.RegisterUserResult result) {
        // Status 1: the account exists and the key registers this device; 3: no reply.
        if (result.getStatus() != 1) {
            // An error text from the server wins. Only when it is null is a local message chosen:
            // status 3 gives the check-connection text, and any other status but 1 gives the
            // generic one.
            String message = result.getError();
            if (message == null) {
                message = context.getString(result.getStatus() == 3 ? StringRes.error_check_connection : StringRes.error_occured_request_not_completed);
            }
            callback.onRegistered(false, "", "", "", "", message);
            return;
        }
        // The second request starts only after the first succeeded, passing the returned key where
        // the device registration otherwise takes a passphrase.
        new RegisterDeviceTask(context, true, userName, email, result.getKey(), new RegisterDeviceTask.RegisterListener() {
            @Override
            public void onRegistered(int resultCode, String token, String userEmail, String userName, String organizationName) {
                if (resultCode == 0) {
                    callback.onRegistered(true, token, userEmail, userName, organizationName, null);
                } else {
                    // Device-registration codes differ from the first step's: here 4 means no
                    // connection, and every other nonzero code gets the generic message.
                    callback.onRegistered(false, "", "", "", "", context.getString(resultCode == 4 ? StringRes.error_check_connection : StringRes.error_occured_request_not_completed));
                }
            }
        }).execute();
    }
}

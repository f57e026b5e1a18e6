package f6;

import android.content.Context;

import app.res.StringRes;
import app.sync.RegisterDeviceTask;
import app.ui2.DialogUtils;

/**
 * Connects this device to a company account by its passphrase (POST /register through
 * RegisterDeviceTask); the request starts when the helper is made. The result types are those of
 * RegisterDeviceTask: 0 registered, 1 bad reply, 2 unknown passphrase, 3 passphrase refused,
 * 4 no connection. For 1 and 4 the helper shows the error itself.
 */
public class ServerRequestHelper {

    public interface ResultCallback {
        void onResult(int type, String token, String userEmail, String userName, String organizationName, String passphrase);
    }

    /**
     * Making the helper starts the request; the result arrives through the callback whether or not
     * the helper is kept.
     */
    public ServerRequestHelper(final Context context, final String passphrase, String name, String email, final ResultCallback callback) {
        new RegisterDeviceTask(context, true, name, email, passphrase, new RegisterDeviceTask.RegisterListener() {
            @Override
            public void onRegistered(int resultCode, String token, String userEmail, String userName, String organizationName) {
                if (resultCode == 1) {
                    DialogUtils.showMessageDialog(context, StringRes.error_occured_request_not_completed, true).show();
                } else if (resultCode == 4) {
                    DialogUtils.showMessageDialog(context, StringRes.error_check_connection, true).show();
                }
                // The callback runs for every result type, also after an error dialog, and gets ""
                // in place of any null field.
                callback.onResult(resultCode, orEmpty(token), orEmpty(userEmail), orEmpty(userName), orEmpty(organizationName), passphrase);
            }
        }).execute();
    }

    static String orEmpty(String value) {
        return value != null ? value : "";
    }
}

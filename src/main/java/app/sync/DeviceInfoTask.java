/*
 * Background task that runs only when an account auth token is stored. It requests /device_info
 * with that token in sync network mode and copies the returned name and email into the account
 * preferences as company_name and email. Nothing is written unless a reply with status 200
 * arrives. A malformed body is reported to the crash reporter, and the task then ends without a
 * result.
 */
package app.sync;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import org.json.JSONException;
import org.json.JSONObject;

import app.content.BaseComponentHolder;
import app.util.CrashReporter;
import app.util.SharedPrefs;

/**
 * Fetches devices info from the cloud API and
 * saves it in shared preferences.
 */
public class DeviceInfoTask extends AsyncTask<Void, Void, Void> {
    private Context context;

    public DeviceInfoTask(Context context) {
        this.context = context;
    }

    @Override
    protected Void doInBackground(Void... params) {
        try {
            SharedPreferences prefs = SharedPrefs.getAccountPrefs(context);

            String authToken = prefs.getString("auth_token", null);
            // A missing or empty token ends the task before any network call.
            if (authToken == null || authToken.equals("")) {
                return null;
            }

            String host = BaseComponentHolder.getComponent().getApiHost();
            HttpResponse response = new HttpRequests().requestWithToken(context, host, "/device_info", HttpRequests.HttpMethod.GET, HttpRequests.NetworkMode.SYNC, null, true, authToken);
            // isSuccess is false when no reply was obtained or the network policy blocked the
            // call; getCode is only meaningful after it is true.
            if (response.isSuccess() && response.getCode() == 200) {
                JSONObject json = new JSONObject(response.getBody());
                String companyName = json.getString("name");
                String email = json.getString("email");

                // Both fields are read before the editor opens, so a missing name or email key
                // throws before anything is saved, leaving the earlier values intact.
                SharedPreferences.Editor sp = prefs.edit();
                sp.putString("company_name", companyName);
                sp.putString("email", email);
                sp.apply();
            }
        } catch (JSONException e) {
            e.printStackTrace();
            CrashReporter.reportThrowable(e);
        }
        return null;
    }
}

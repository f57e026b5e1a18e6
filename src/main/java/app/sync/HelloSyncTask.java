/*
 * Runnable that calls /hello, and on a 200 reply clears any stored API error, records that the app
 * was online, and saves the personal-account flag and the feature list from the body. A received
 * reply with another status may store 401, 402 or 403 under api_error. The outcome is then mapped
 * to one of the RESULT_ codes and, if a listener was given, delivered with the raw status code.
 */
package app.sync;

import android.content.Context;
import android.os.Handler;

import com.bugsnag.android.Bugsnag;

import java.util.ArrayList;
import java.util.List;

import app.content.BaseComponentHolder;
import app.feature.SharedPrefsFeatures;
import app.ui.LastOnlineChecker;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.util.SharedPrefs;

public class HelloSyncTask implements Runnable {
    /**
     * Values chosen by postResult and compared by SyncListener implementations.
     */
    public static int RESULT_SUCCESS = 1;
    public static int RESULT_FAILED = 2;
    public static int RESULT_PAYMENT_DUE = 3;
    public static int RESULT_ACCOUNT_ERROR = 4;
    public static int RESULT_NO_CONNECTION = 5;

    public interface SyncListener {
        void onResult(int resultCode, int apiErrorCode);
    }

    private Context context;
    private SyncListener listener;

    public HelloSyncTask(Context context) {
        this.context = context;
    }

    @Override
    public void run() {
        String host = BaseComponentHolder.getComponent().getApiHost();
        // Blocking call on the current thread, so run() must execute off the main thread, e.g. on
        // an executor.
        HttpResponse response = new HttpRequests().request(context, host, "/hello", HttpRequests.HttpMethod.GET, HttpRequests.NetworkMode.SYNC, null, true);

        try {
            // A request that got no reply skips straight to postResult and leaves any stored
            // api_error untouched.
            if (response.isSuccess()) {
                if (response.getCode() == 200) {
                    JSONObject body = new JSONObject(response.getBody());
                    // The error is cleared and online time recorded before the body fields are
                    // read, so a missing remaining_measurements key still leaves those two done
                    // while the flag and features are skipped.
                    clearApiError();
                    runPostSync();
                    savePersonalFlag(body);
                    saveFeatures(body);
                } else {
                    storeApiError(response);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            Bugsnag.notify(e);
        }

        // Also reached after a JSONException, so a 200 reply with a bad body is still reported as
        // RESULT_SUCCESS.
        postResult(response.isSuccess(), response.getCode());
    }

    private void clearApiError() {
        SharedPrefs.getAccountPrefs(context).edit().remove("api_error").apply();
    }

    private void notifyResult(int result, int code) {
        listener.onResult(result, code);
    }

    private void postResult(final boolean success, final int code) {
        // Without a listener nothing is computed or posted.
        if (listener == null) return;
        int result;

        // Examples: 402 gives RESULT_PAYMENT_DUE, 500 gives RESULT_FAILED, and a call with no
        // reply gives RESULT_NO_CONNECTION with code 0.
        if(!success){
            result = RESULT_NO_CONNECTION;
        }else if(code == 200){
            result = RESULT_SUCCESS;
        }else if (code == 402){
            result = RESULT_PAYMENT_DUE;
        }else if(code == 401 || code == 403){
            result = RESULT_ACCOUNT_ERROR;
        }else {
            result = RESULT_FAILED;
        }

        final int resultCode = result;

        // The listener is always notified on the main thread
        new Handler(context.getMainLooper()).post(()->notifyResult(resultCode, code));
    }

    public HelloSyncTask(Context context, SyncListener listener) {
        this(context);
        this.listener = listener;
    }

    private void storeApiError(HttpResponse response) {
        // This registers the code for later
        if(response.matchesCode(401, 402, 403)) {
            // Other statuses leave any earlier api_error value in place.
            SharedPrefs.getAccountPrefs(context).edit().putInt("api_error", response.getCode()).apply();
        }
    }

    private void saveFeatures(JSONObject body) throws JSONException {
        JSONArray array = body.getJSONArray("features");
        List<String> features = new ArrayList<>();

        // Each element is read as a string and the full list is handed over in one call.
        for(int i = 0; i < array.length(); i++) {
            features.add(array.getString(i));
        }

        SharedPrefsFeatures.INSTANCE.applyFeatureKeys(features);
    }

    private void savePersonalFlag(JSONObject body) throws JSONException {
        // getString returns a JSON null as the text "null" rather than Java null, hence the string
        // test; a missing key throws JSONException.
        String remainingMeasurements = body.getString("remaining_measurements");

        if (remainingMeasurements != null && !remainingMeasurements.equals("null")) {
            SharedPrefs.getAccountPrefs(context).edit().putBoolean("is_personal", true).apply();
        } else {
            SharedPrefs.getAccountPrefs(context).edit().putBoolean("is_personal", false).apply();
        }
    }

    private void runPostSync() {
        new LastOnlineChecker(context, null).recordOnline();
    }
}

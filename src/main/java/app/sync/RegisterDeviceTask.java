/*
 * AsyncTask that registers this device with the API. It posts the name, user email, device id and
 * signup key to /register without an auth header, and on a 200 reply reads the issued token and
 * account details. doInBackground stores the outcome in fields, which onPostExecute hands to the
 * listener on the main thread after dismissing the progress dialog that onPreExecute may have
 * shown. Result codes: 0 success, 1 other status or bad body, 2 for 404, 3 for 422, 4 no reply.
 */
package app.sync;

import android.content.Context;
import android.os.AsyncTask;

import org.json.JSONException;
import org.json.JSONObject;

import app.content.BaseComponentHolder;
import app.res.IdRes;
import app.res.LayoutRes;
import app.res.StringRes;
import app.ui2.DialogUtils;
import app.ui2.SafeDialog;
import app.util.CrashReporter;
import app.util.DeviceUtils;

public class RegisterDeviceTask extends AsyncTask<Void, Void, Void> {
    private Context context;
    private RegisterListener listener;
    private boolean showProgress;
    private SafeDialog progressDialog;

    private String deviceNameKey = "device_name";
    private String userEmailKey = "user_email";
    private String deviceIdKey = "device_id";
    private String signupKeyKey = "signup_key";
    private String newsletterKey = "newsletter_allowed";
    /**
     * The only constructor sets this to false, so the newsletter flag is never sent by it.
     */
    private boolean isSignupFlow = true;

    private String name;
    private String email;
    private String deviceId;
    private String signupKey;
    private boolean newsletterAllowed;

    private int resultCode;
    private String token;
    private String userEmail;
    private String userName;
    private String organizationName;

    public RegisterDeviceTask(Context context, boolean showProgress, String name, String email, String signupKey, RegisterListener listener) {
        this.context = context;
        this.showProgress = showProgress;
        isSignupFlow = false;
        this.name = name;
        this.email = email;
        deviceId = DeviceUtils.getDeviceId(context);
        this.signupKey = signupKey;
        this.listener = listener;
    }

    @Override
    protected Void doInBackground(Void... params) {

        // If building the JSON fails, the body stays an empty string and the request is still
        // sent.
        String requestBody = "";
        try {
            JSONObject jsonObject = new JSONObject();
            if (name != null) {
                jsonObject.put(deviceNameKey, name);
            }
            if (email != null) {
                jsonObject.put(userEmailKey, email);
            }
            // Device id and signup key are always put; org.json drops a key whose value is null
            // instead of sending it.
            jsonObject.put(deviceIdKey, deviceId);
            jsonObject.put(signupKeyKey, signupKey);
            if (isSignupFlow) {
                jsonObject.put(newsletterKey, newsletterAllowed);
            }

            requestBody = jsonObject.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String host = BaseComponentHolder.getComponent().getApiHost();
        // withAuth is false, so no Authentication header is sent.
        HttpResponse response = new HttpRequests().request(context, host, "/register", HttpRequests.HttpMethod.POST, HttpRequests.NetworkMode.GENERIC, requestBody, false);

        try {
            // Starts at 1, so an unexpected status or a JSON error after a 200 reports 1; fields
            // read before the error, such as token, keep their values.
            resultCode = 1;
            if (response.isSuccess()) {
                if (response.getCode() == 200) {
                    JSONObject result = new JSONObject(response.getBody());
                    JSONObject device = result.getJSONObject("device");
                    token = device.getString("token");
                    userEmail = device.getString("user_email");
                    userName = device.getString("name");
                    organizationName = result.getString("organization_name");
                    resultCode = 0;
                } else if (response.getCode() == 404) {
                    resultCode = 2;
                } else if (response.getCode() == 422) {
                    resultCode = 3;
                }
            } else {
                resultCode = 4;
            }
        } catch (JSONException e) {
            CrashReporter.reportException(e);
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        // progressDialog is still null when showProgress was false.
        DialogUtils.dismissSafely(progressDialog);
        if (listener != null) {
            listener.onRegistered(resultCode, token, userEmail, userName, organizationName);
        }
    }

    @Override
    protected void onPreExecute() {
        // Runs on the main thread before doInBackground; the dialog cannot be cancelled by the
        // user.
        if (showProgress) {
            progressDialog = new DialogUtils.DialogBuilder(context, LayoutRes.progressDialog)
                    .setCancelable(false)
                    .setTextById(IdRes.progressMessageView, context.getString(StringRes.registeringMessage) + "...")
                    .build();
            progressDialog.show();
        }
    }

    /**
     * The strings are all set only when resultCode is 0.
     */
    public interface RegisterListener {
        void onRegistered(int resultCode, String token, String userEmail, String userName, String organizationName);
    }
}

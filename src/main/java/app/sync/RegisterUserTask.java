/*
 * Callable that registers a new account. It posts a registration object (name, contact person,
 * optional phone, admin email and password, optional promotion code) to /register/user without
 * auth and maps the reply to a RegisterUserResult. The request runs on the calling thread. Status
 * 1 carries the key from a 200 reply and 3 means no reply was obtained. Status 2 covers every
 * other case, with error set to the first server message on a 422.
 */
package app.sync;

import android.content.Context;

import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.content.BaseComponentHolder;
import app.util.CrashReporter;

public class RegisterUserTask implements Callable<RegisterUserTask.RegisterUserResult> {
    /**
     * Returned by call(); key is only set with status 1, and error only after a 422 reply.
     */
    public static class RegisterUserResult {
        public RegisterUserResult(int status, String key, String error) {
            this.status = status;
            this.key = key;
            this.error = error;
        }

        public String getError() {
            return error;
        }

        public int getStatus() {
            return status;
        }

        public String getKey() {
            return key;
        }

        private final int status;
        private final String key;
        private final String error;
    }

    private Context context;
    private final String name;
    private final String contactPerson;
    private final String phone;
    private final String adminEmail;
    private final String adminPassword;
    private final String promotionCode;

    public RegisterUserTask(Context context, String name, String contactPerson, String phone, String adminEmail, String adminPassword, String promotionCode) {
        this.context = context;
        this.name = name;
        this.contactPerson = contactPerson;
        this.phone = phone;
        this.adminEmail = adminEmail;
        this.adminPassword = adminPassword;
        this.promotionCode = promotionCode;
    }

    @Override
    public RegisterUserResult call() {
        // If building fails, the body stays null and the POST then goes out with an empty body.
        String requestBody = null;
        try {
            JSONObject jsonObject = new JSONObject();
            JSONObject userObject = new JSONObject();

            userObject.put("name", name);
            userObject.put("contact_person", contactPerson);

            // phone is omitted only when null, while the promotion code is also omitted when
            // empty.
            if (phone != null) {
                userObject.put("phone", phone);
            }

            userObject.put("admin_email", adminEmail);
            userObject.put("admin_password", adminPassword);

            if (promotionCode != null && !promotionCode.isEmpty()) {
                userObject.put("promotion_code", promotionCode);
            }

            jsonObject.put("registration", userObject);
            requestBody = jsonObject.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String host = BaseComponentHolder.getComponent().getApiHost();
        HttpResponse response = new HttpRequests().request(context, host, "/register/user", HttpRequests.HttpMethod.POST, HttpRequests.NetworkMode.GENERIC, requestBody, false);

        JSONObject json;
        // Starts at 2, so a reply other than 200 or 422, or a JSON error, reports a failure
        // without a key.
        int status = 2;
        String key = null;
        String error = null;

        try {
            if (response.isSuccess() && response.getCode() == 200) {
                json = new JSONObject(response.getBody());
                key = json.getString("key");
                status = 1;
            } else if (response.isSuccess() && response.getCode() == 422) {
                json = new JSONObject(response.getBody());
                JSONArray jsonArray = json.getJSONArray("error");
                // Only the first message is kept; an empty array throws JSONException, caught
                // below, leaving error null.
                error = (String) jsonArray.get(0);
            } else if (!response.isSuccess()) {
                status = 3;
            }
        } catch (JSONException e) {
            CrashReporter.reportException(e);
        }

        return new RegisterUserResult(status, key, error);
    }
}

/*
 * Builds and runs blocking OkHttp calls against the API and turns each outcome into an
 * HttpResponse. requestWithToken sends JSON-style requests and upload sends a measurement as
 * multipart form data. Both first ask SyncNetworkPolicy whether the given network mode may be
 * used, then add headers (locale, app type and optionally a token), choose the verb, and pass the
 * request to execute. execute runs the call on the calling thread, so callers must be off the main
 * thread.
 */
package app.sync;

import android.content.Context;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import com.bugsnag.android.Bugsnag;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

import app.util.Logger;
import app.util.SharedPrefs;
import app.util.SyncNetworkPolicy;

import app.content.BaseComponentHolder;
import app.locale.LocaleManager;

public class HttpRequests {
    public enum HttpMethod {
        GET, POST, DELETE, PUT, PATCH
    }

    public enum NetworkMode {
        GENERIC, SYNC, UPLOAD
    }

    public static MediaType JSON_MEDIA_TYPE = MediaType.get("application/json; charset=utf-8");
    public static MediaType JPEG_MEDIA_TYPE = MediaType.get("image/jpeg");

    private HttpResponse execute(Request request, String logIdentifier) {
        // A new client with 10 s connect, 240 s read and 250 s write timeouts is built for every
        // call, so nothing is pooled between requests.
        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(10, java.util.concurrent.TimeUnit.SECONDS)
                .readTimeout(240, java.util.concurrent.TimeUnit.SECONDS)
                .writeTimeout(250, java.util.concurrent.TimeUnit.SECONDS)
                .build();
        Response response = null;

        try {
            // An IOException such as a timeout leaves response null, which parseResponse turns
            // into a failure.
            response = client.newCall(request).execute();
        } catch (IOException e) {
            e.printStackTrace();
        }

        HttpResponse result = parseResponse(response);

        logResult(logIdentifier, result);

        return result;
    }

    public HttpResponse upload(Context context, String apiRoot, String endpoint, HttpMethod method, String measurementData, String photoPath, String photoName, String id, String authToken) throws JSONException {
        // The policy check comes before any parsing, so a blocked network returns a failure
        // instead of throwing on bad measurement data.
        if (!SyncNetworkPolicy.isNetworkAllowedFor(context, NetworkMode.UPLOAD)) {
            Logger.logTrace("Request to " + apiRoot + " failed - no internet");
            return HttpResponse.failure();
        }

        MultipartBody.Builder multipartBuilder = new MultipartBody.Builder();
        // FORM type sends the parts as multipart/form-data.
        multipartBuilder.setType(MultipartBody.FORM);

        // Each key of the measurement becomes a separate form field, measurement[key], with the
        // value as it is; a null value becomes an empty field.
        JSONObject fields = new JSONObject(measurementData);
        for (Iterator<String> keys = fields.keys(); keys.hasNext(); ) {
            String key = keys.next();
            multipartBuilder.addFormDataPart("measurement[" + key + "]", fields.isNull(key) ? "" : String.valueOf(fields.get(key)));
        }

        Request request;
        switch (method) {
            case POST:
                // A photo path that does not exist is skipped, and the POST still goes out with
                // only the measurement fields.
                File file = new File(photoPath);
                logRequest(method, endpoint + " - " + photoName, measurementData);

                if (file.exists()) {
                    // The photo travels as the field measurement[photo] with the file name
                    // photoName plus ".jpeg".
                    multipartBuilder.addFormDataPart("measurement[photo]", photoName + ".jpeg", RequestBody.create(JPEG_MEDIA_TYPE, file));
                }

                request = buildHeaders(context, true, authToken)
                        .url(apiRoot + endpoint)
                        .post(multipartBuilder.build()).build();
                break;
            case PATCH:
                // PATCH targets the existing record at endpoint/id and never attaches a photo.
                logRequest(method, endpoint + "/" + id, measurementData);
                request = buildHeaders(context, true, authToken)
                        .url(apiRoot + endpoint + "/" + id)
                        .patch(multipartBuilder.build()).build();
                break;
            default:
                // Only POST and PATCH are allowed here; anything else throws after the policy
                // check and field parsing.
                throw new IllegalArgumentException("Invalid request method: " + method);
        }

        return execute(request, endpoint);
    }

    public HttpResponse request(Context context, String apiRoot, String endpoint, HttpMethod method, NetworkMode networkMode, String body, boolean withAuth) {
        // A null token makes buildHeaders read the stored one when auth is requested.
        return requestWithToken(context, apiRoot, endpoint, method, networkMode, body, withAuth, null);
    }

    private HttpResponse parseResponse(Response response) {
        // A null response means the call threw.
        if (response == null) return HttpResponse.failure();

        HttpResponse parsedResponse = null;

        if (response.body() != null) {
            try {
                // string() reads the whole body into memory and closes it; a read error becomes a
                // failure and is reported.
                String responseText = response.body().string();
                parsedResponse = new HttpResponse(response.code(), responseText);
            } catch (IOException e) {
                e.printStackTrace();
                Bugsnag.notify(e);
                parsedResponse = HttpResponse.failure();
            }
        }

        return parsedResponse;
    }

    private Request.Builder buildHeaders(Context context, boolean includeAuth, String authToken) {
        Request.Builder headerBuilder = new Request.Builder();
        // Every request carries the current locale's language code and the app type, whether or
        // not auth is included.
        headerBuilder.addHeader("Locale", LocaleManager.getCurrentLocale(context).getLanguageCode());
        headerBuilder.addHeader("app_type", BaseComponentHolder.getComponent().getAppType());

        if (includeAuth) {
            // An explicit token wins; otherwise the auth_token saved in account preferences is
            // used.
            if (authToken == null) {
                authToken = SharedPrefs.getAccountPrefs(context).getString("auth_token", "");
            }
            headerBuilder.addHeader("Authentication", "Token " + authToken);
        }

        return headerBuilder;
    }

    private void logResult(String identifier, HttpResponse response) {
        // Only the endpoint is logged, without host or id.
        if (response.isSuccess()) {
            logResponse(identifier, response.getCode(), response.getBody());
        } else {
            logFailure(identifier);
        }
    }

    private void logRequest(HttpMethod method, String fullUrl, String requestBody) {
        Logger.logTrace("HttpRequests " + method.toString() + " " + fullUrl + " request: " + requestBody);
    }

    private void logResponse(String identifier, int statusCode, String responseBody) {
        Logger.logTrace("HttpRequests " + identifier + " response code: " + statusCode + "  body: " + responseBody);
    }

    private void logFailure(String identifier) {
        Logger.logTrace("HttpRequests " + identifier + " request failed");
    }

    public HttpResponse requestWithToken(Context context, String apiRoot, String endpoint, HttpMethod method, NetworkMode networkMode, String body, boolean withAuth, String authToken) {
        // Logging happens before the policy check, so blocked requests still show in the trace.
        logRequest(method, endpoint, body);

        if (!SyncNetworkPolicy.isNetworkAllowedFor(context, networkMode)) {
            Logger.logTrace("Request to " + apiRoot + " failed - no internet");
            return HttpResponse.failure();
        }

        Request.Builder headers = buildHeaders(context, withAuth, authToken);
        String fullUrl = apiRoot + endpoint;
        Request request;

        switch (method) {
            case POST:
                // OkHttp requires a body for POST, so a null body is sent as an empty one without
                // a content type.
                RequestBody postBody = body == null ? RequestBody.create(null, new byte[0]) : RequestBody.create(JSON_MEDIA_TYPE, body);
                request = headers.url(fullUrl).post(postBody).build();
                break;
            case GET:
                // GET and DELETE ignore the body argument.
                request = headers.url(fullUrl).build();
                break;
            case DELETE:
                request = headers.url(fullUrl).delete().build();
                break;
            case PUT:
                // body must be non-null for PUT.
                RequestBody data = RequestBody.create(JSON_MEDIA_TYPE, body);
                request = headers.url(fullUrl).put(data).build();
                break;
            default :
                // PATCH and any other verb are rejected on this path; only upload sends PATCH.
                throw new IllegalArgumentException("Invalid request method: " + method);
        }

        return execute(request, endpoint);
    }
}

package app.sync;

import android.content.Context;

import b9.a0_2;
import b9.t_2;
import b9.u_2;
import b9.v_2;
import b9.y_2;
import b9.z_2;

import com.bugsnag.android.Bugsnag;

import java.io.File;
import java.io.IOException;

import org.json.JSONException;

import app.util.ArrayJoiner;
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

    public static t_2 JSON_MEDIA_TYPE = t_2.d("application/json; charset=utf-8");
    public static t_2 JPEG_MEDIA_TYPE = t_2.d("image/jpeg");

    /**
     * A new client per request with 10 s, 240 s and 250 s timeouts.
     */
    private HttpResponse execute2(y_2 request, String logIdentifier) {
        v_2 client = new v_2.b_2()
                .b(10, java.util.concurrent.TimeUnit.SECONDS)
                .d(240, java.util.concurrent.TimeUnit.SECONDS)
                .c(250, java.util.concurrent.TimeUnit.SECONDS)
                .a();
        a0_2 response = null;

        try {
            response = client.s(request).execute();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // An IOException leaves response null, which parseResponse turns into a failure.
        HttpResponse result = parseResponse(response);

        logResult(logIdentifier, result);

        return result;
    }

    public HttpResponse upload(Context context, String apiRoot, String evenType, HttpMethod method, String measurementData, String photoPath, String photoName, String id, String authToken) throws JSONException {
        if (!SyncNetworkPolicy.isNetworkAllowedFor(context, NetworkMode.UPLOAD)) {
            Logger.logTrace("Request to " + apiRoot + " failed - no internet");
            return HttpResponse.failure();
        }

        u_2.a_2 multipartBuilder = new u_2.a_2();
        multipartBuilder.e(u_2.f);

        // Fields are split on & and then on =, so a value containing either character is cut
        // apart.
        String text = ArrayJoiner.join(measurementData, "measurement").toString();
        String[] chunks = text.split("&");

        // Each key=value pair becomes a separate form field
        for (String pair : chunks) {
            String[] kv = pair.split("=");
            // Only the first = matters; a pair without a value becomes an empty field.
            if (kv.length > 1) multipartBuilder.a(kv[0], kv[1]);
            else multipartBuilder.a(kv[0], "");
        }

        y_2 request;
        switch (method) {
            case POST:
                File file = new File(photoPath);
                logRequest(method, evenType + " - " + photoName, measurementData);

                // A missing photo file is silently skipped and the form is sent without it.
                if (file.exists()) {
                    multipartBuilder.b("measurement[photo]", photoName + ".jpeg", z_2.c(JPEG_MEDIA_TYPE, file));
                }

                request = buildHeaders(context, true, authToken)
                        .l(apiRoot + evenType)
                        .h(multipartBuilder.d()).a();
                break;
            case PATCH:
                logRequest(method, evenType + "/" + id, measurementData);
                request = buildHeaders(context, true, authToken)
                        .l(apiRoot + evenType + "/" + id)
                        .g(multipartBuilder.d()).a();
                break;
            default:
                // Only POST and PATCH are supported for uploads.
                throw new IllegalArgumentException("Invalid request method: " + method);
        }

        return execute2(request, evenType);
    }

    public HttpResponse request(Context context, String apiRoot, String evenType, HttpMethod method, NetworkMode networkMode, String body, boolean withAuth) {
        return requestWithToken(context, apiRoot, evenType, method, networkMode, body, withAuth, null);
    }

    private HttpResponse parseResponse(a0_2 response) {
        if (response == null) return HttpResponse.failure();

        HttpResponse parsedResponse = null;

        // When the body is null, parsedResponse stays null and callers receive null.
        if (response.e() != null) {
            try {
                String responseText = response.e().f0();
                parsedResponse = new HttpResponse(response.u(), responseText);
            } catch (IOException e) {
                e.printStackTrace();
                Bugsnag.notify(e);
                parsedResponse = HttpResponse.failure();
            }
        }

        return parsedResponse;
    }

    private y_2.a_2 buildHeaders(Context context, boolean includeAuth, String authToken) {
        y_2.a_2 headerBuilder = new y_2.a_2();
        headerBuilder.d("Locale", LocaleManager.getCurrentLocale(context).getCode());
        headerBuilder.d("app_type", BaseComponentHolder.getComponent().getAppType());

        if (includeAuth) {
            // With no token given the stored one is used, defaulting to empty, so the header is
            // still sent.
            if (authToken == null) {
                authToken = SharedPrefs.getAccountPrefs(context).getString("auth_token", "");
            }
            headerBuilder.d("Authentication", "Token " + authToken);
        }

        return headerBuilder;
    }

    private void logResult(String identifier, HttpResponse response) {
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

    public HttpResponse requestWithToken(Context context, String apiRoot, String evenType, HttpMethod method, NetworkMode networkMode, String body, boolean withAuth, String authToken) {
        // Logged before the network check, so the body appears in the log even when the request is
        // not sent.
        logRequest(method, evenType, body);

        if (!SyncNetworkPolicy.isNetworkAllowedFor(context, networkMode)) {
            Logger.logTrace("Request to " + apiRoot + " failed - no internet");
            return HttpResponse.failure();
        }

        y_2.a_2 headers = buildHeaders(context, withAuth, authToken);
        String fullUrl = apiRoot + evenType;
        y_2 request;

        switch (method) {
            case POST:
                // A null body is sent as an empty payload with no media type.
                z_2 postBody = body == null ? z_2.e(null, new byte[0]) : z_2.d(JSON_MEDIA_TYPE, body);
                request = headers.l(fullUrl).h(postBody).a();
                break;
            case GET:
                request = headers.l(fullUrl).a();
                break;
            case DELETE:
                request = headers.l(fullUrl).b().a();
                break;
            case PUT:
                // PUT passes the body as given, with no null handling.
                z_2 data = z_2.d(JSON_MEDIA_TYPE, body);
                request = headers.l(fullUrl).i(data).a();
                break;
            default :
                throw new IllegalArgumentException("Invalid request method: " + method);
        }

        return execute2(request, evenType);
    }
}

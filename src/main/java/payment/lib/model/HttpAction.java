/*
 * Describes one configurable HTTP request step of a payment flow and runs it on top of HttpTask.
 * Parameters are registered with addParam, or restored from a Bundle that toBundle produced. act()
 * then fills empty parameters from the Message, the ServiceConfig and the device, drops values
 * that are still empty, optionally appends a hash signature, and executes the request. For
 * response types 1 and 3 the body is run through ResponseParser, and its payment code, next
 * action, redirect URL and message stay readable through the getters afterwards. The running flag,
 * set around execute, decides whether cancel() reaches the underlying task.
 */
package payment.lib.model;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import mp.Analytics;
import mobilepay.lib.ServiceException;
import mobilepay.lib.HttpTask;
import mobilepay.lib.Log2;
import mobilepay.lib.HashUtil;
import mobilepay.lib.ResponseParser;
import mobilepay.lib.MsisdnProvider;

public class HttpAction extends HttpTask implements Action {

    private String name;

    private String url;
    private String method;
    private int responseType;

    /**
     * Set by a "sig" parameter in addParam or restored from the bundle; the "sig" parameter itself
     * is never stored in params, so this flag is the only record of it.
     */
    private boolean signatureRequired = false;
    private String redirectUrl = null;
    private String responseMessage = null;
    /**
     * Filled only after a parsed response in act(); stays null for other response types or before
     * act() runs.
     */
    private Action nextAction = null;

    private Context context;

    /**
     * Case-insensitive keys mean "Device_ID" and "device_id" are the same entry, and a later
     * addParam with either spelling replaces the earlier one. Iteration follows this
     * case-insensitive order, which fixes the order of fields in computeSignature.
     */
    private TreeMap<String, ActionParam> params = new TreeMap<String, ActionParam>(String.CASE_INSENSITIVE_ORDER);

    public Action.ActionParam getParam(final String key) {
        return params.get(key);
    }

    @Override
    public String getName() {
        return name;
    }

    public String getRedirectUrl() {
        return redirectUrl;
    }

    public String getResponseMessage() {
        return responseMessage;
    }

    public Action getNextAction() {
        return nextAction;
    }

    /**
     * Adds a request parameter. A "sig" parameter is not stored; it only marks
     * that the request has to be signed.
     *
     * @param param parameter to add
     */
    @Override
    public final void addParam(ActionParam param) {
        Log2.Debug.log("trying to add param " + param.getName() + " = " + param.getValue());
        if ("sig".equalsIgnoreCase(param.getName())) {
            Log2.Debug.log("For this action should be computed signature.");
            signatureRequired = true;
        } else {
            Log2.Debug.log("Added param " + param.getName() + " = " + param.getValue());
            params.put(param.getName(), param);
        }
    }

    /**
     * For response type 3, device_id and payment_code are seeded with null values so that act()
     * fills them through setParamIfEmpty; setParamIfEmpty cannot create parameters that were not
     * registered.
     */
    public HttpAction(Context context, ServiceConfig apiResponse, String url, String method, String name, int responseType) {
        super(context);
        Log2.Debug.log("New httpAction[" + method + ", " + url + "]");
        this.url = url;
        this.method = method;
        this.context = context;
        this.name = name;
        this.responseType = responseType;

        if (responseType == 3) {
            addParam(new ActionParam("device_id", null, true, null));
            addParam(new ActionParam("payment_code", null, false, null));
        }
    }

    /**
     * Reads the keys written by toBundle, with response type defaulting to 1 and signing to false.
     * The PARAMS entry must be present, because its key set is iterated without a null check.
     * Entries are put straight into params, bypassing addParam's "sig" handling.
     */
    public HttpAction(final Context mContext, ServiceConfig resp, final Bundle bundle) {
        this(mContext, //context
                resp, //apiResponse
                bundle.getString("com.fortumo.android.bundle.URL"), //url
                bundle.getString("com.fortumo.android.bundle.METHOD"), //method
                bundle.getString("com.fortumo.android.bundle.NAME"), //name
                bundle.getInt("com.fortumo.android.bundle.RESPONSE_TYPE", 1)); //responseType
        signatureRequired = bundle.getBoolean("com.fortumo.android.bundle.SIGNATURE", false);
        HashMap<String, Object> paramset = (HashMap<String, Object>) bundle.getSerializable("com.fortumo.android.bundle.PARAMS");

        for (String key : paramset.keySet()) {
            ActionParam param = (ActionParam) paramset.get(key);
            params.put(key, param);
        }
    }

    @Override
    public Bundle toBundle() {
        // The TYPE entry is written for whoever dispatches on the bundle; the bundle constructor
        // here does not read it back.
        Bundle bundle = new Bundle();
        bundle.putString("com.fortumo.android.bundle.URL", url);
        bundle.putString("com.fortumo.android.bundle.METHOD", method);
        bundle.putString("com.fortumo.android.bundle.NAME", name);
        bundle.putString("com.fortumo.android.bundle.TYPE", "http_request");
        bundle.putInt("com.fortumo.android.bundle.RESPONSE_TYPE", responseType);
        bundle.putBoolean("com.fortumo.android.bundle.SIGNATURE", signatureRequired);
        // Parameters are copied by key into a HashMap so the bundle constructor can cast the
        // serializable back to HashMap.
        HashMap<String, Object> paramset = new HashMap<String, Object>(params.size());
        for (String key : params.keySet()) {
            ActionParam param = params.get(key);
            paramset.put(key, param);
        }
        bundle.putSerializable("com.fortumo.android.bundle.PARAMS", paramset);
        return bundle;
    }

    /**
     * Fills only a parameter that already exists and whose value is null or empty. Unknown names
     * are ignored, and values already set, whether by configuration or by an earlier act(), are
     * kept.
     */
    private void setParamIfEmpty(final String paramName, final String value) {
        ActionParam param = params.get(paramName);
        if (param != null && TextUtils.isEmpty(param.getValue()))
            param.setValue(value);
    }

    @Override
    public void act(final ServiceConfig resp, final Message message, final Map<String, String> additionalParams, final PaymentListener.Callback callback) throws ServiceException {
        Log2.Debug.log("HttpAction act()");
        // Order matters only as first-writer-wins: these built-in values are applied before
        // additionalParams, so additionalParams can only fill parameters the built-ins left empty.
        setParamIfEmpty("network_type", MsisdnProvider.getNetworkType(context));
        setParamIfEmpty("service_id", message.getServiceId());
        setParamIfEmpty("payment_code", message.getRequestId());
        setParamIfEmpty("price_code", message.getPriceCode());
        setParamIfEmpty("product_name", message.getProduct());
        setParamIfEmpty("service_name", resp.getName());
        setParamIfEmpty("user_id", message.getUserId());
        // Formatted with an English locale so the decimal separator is always a dot, e.g.
        // multiplier 1.5 becomes "1.50" on any device.
        setParamIfEmpty("multiplier", String.format(Locale.ENGLISH, "%.2f", message.getMultiplier()));
        setParamIfEmpty("channel_id", Analytics.getChannelId(context));
        setParamIfEmpty("device_id", MsisdnProvider.getDeviceId(context));
        setParamIfEmpty("price_amount", message.getPriceAmount());
        setParamIfEmpty("price_currency", message.getPriceCurrency());

        if (additionalParams != null) {
            for (Map.Entry<String, String> e : additionalParams.entrySet())
                setParamIfEmpty(e.getKey(), e.getValue());
        }

        // A plain, case-sensitive TreeMap holding only non-empty values; a required parameter left
        // empty is only logged and is sent without it.
        TreeMap<String, String> requestParams = new TreeMap<String, String>();
        for (ActionParam p : params.values()) {
            String value = p.getValue();

            Log2.Debug.log("extra param: " + p.getName() + " - value: " + p.getValue());

            if (!TextUtils.isEmpty(value)) {
                p.setValue(value);
                requestParams.put(p.getName(), value);
            } else if (p.isRequired()) {
                Log2.Debug.warn("Required param (" + p.getName() + ") left empty.");
            }
        }

        // The signature is computed over params, not over requestParams; computeSignature applies
        // the same non-empty filter, so both cover the same values.
        if (signatureRequired) {
            String sig = computeSignature(resp);
            requestParams.put("sig", sig);
        }

        Request request = new Request(url, requestParams, 1, 20000, 20000, method);
        // While this is true, cancel() forwards to HttpTask.cancel.
        running = true;

        Response result = execute(request);

        Log2.Debug.log("response received, statusCode " + result.status);
        String paymentCode = null;
        // Other response types send the request but ignore the response entirely, leaving
        // nextAction, redirectUrl and responseMessage untouched.
        if (responseType == 1 || responseType == 3) {
            ResponseParser parser = new ResponseParser(context, resp, message);
            try {
                // An IOException, whether carried in result.error or thrown by the parser, is
                // turned into ServiceException(true, 8, "Timeout") by the catch below.
                if (result.error != null)
                    throw result.error;

                if (result.status != HttpURLConnection.HTTP_OK || result.body == null) {
                    Log2.log("Server didn't return code 200 OK.");
                    throw new ServiceException(true, 8, "Server didn't return code 200 OK");
                }

                parser.parse(result.body);
                paymentCode = parser.getPaymentCode();
                nextAction = parser.getNextAction();
                redirectUrl = parser.getRedirectUrl();
                responseMessage = parser.getMessage();
            } catch (IOException e) {
                Log2.Debug.log("Unknown io exception while parsing RESPONSE_" + (responseType == 1 ? "DCB" : "CCB") + "_XML", e);
                throw new ServiceException(true, 8, "Timeout");
            }
        }

        // The parsed payment code replaces the message's request id only when the service's DCB
        // mode is 4 and the code is non-empty.
        if (!TextUtils.isEmpty(paymentCode) && resp.getDcbMode() == 4)
            message.setRequestId(paymentCode);

        running = false;
    }

    /**
     * Concatenates name=value for each non-empty parameter in the map's case-insensitive key
     * order, with no separators, then appends the app secret and hashes the result. For params
     * amount=5 and user_id=u1 the input is "amount=5user_id=u1" followed by the secret.
     */
    private String computeSignature(final ServiceConfig resp) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, ActionParam> e : params.entrySet()) {
            ActionParam p = e.getValue();

            if (!TextUtils.isEmpty(p.getValue())) {
                sb.append(p.getName());
                sb.append('=');
                sb.append(p.getValue());
            }
        }
        sb.append(resp.getAppSecret());

        String hash = HashUtil.hash(sb.toString());
        Log2.Debug.log("hash: " + hash);
        return hash;
    }

    /**
     * Volatile so that cancel(), called from another thread, sees the value act() writes.
     */
    private volatile boolean running;

    @Override
    public synchronized void cancel() {
        if (running)
            super.cancel();
    }
}

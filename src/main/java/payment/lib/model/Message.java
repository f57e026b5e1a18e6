/*
 * Holds one payment request, with its service, user, product, pricing, opt-in and billing state,
 * and maps it to and from rows of the SQLite "messages" table. New payments come from
 * MessageBuilder. Stored ones come from the static finders, all of which read through
 * queryMessages, and save() inserts a row or hands off to update() once an id exists. The request
 * id is set explicitly or derived from creation time and row id, and it feeds computeCode,
 * describe and the status broadcasts. updateBillingStatus moves billing status forward from server
 * text, and broadcastStatus announces each new status once.
 */
package payment.lib.model;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.TextUtils;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import mp.MpUtils;
import mp.PaymentResponse;
import mobilepay.lib.Log2;
import mobilepay.lib.HashUtil;
import mobilepay.lib.SmsSender;
import mobilepay.lib.TextNormalizer;
import mobilepay.lib.MsisdnProvider;

public class Message {

    /**
     * Divisor that limits the short codes from computeCode and computeExtendedCode to at most five
     * decimal digits.
     */
    public static final BigInteger MODULUS = new BigInteger("100000");
    /**
     * -1 marks an unsaved message; save() replaces it with the row id returned by insert.
     */
    private long id = -1;
    private String requestId;
    private String serviceId = null;
    private String appId = null;
    private String userId = null;
    private String shortcode = null;
    private String keyword = null;
    private String pricecode = null;
    private String product = null;
    private String serviceName = null;
    private int billingStatus = 0;
    private int optinStatus = 0;
    private String optinKeyword = null;
    private String optinShortcode = null;
    private long createdAt = 0;
    private long updatedAt = 0;
    private int productType = 0;
    private String creditName;
    private String creditAmount;
    private String priceCurrency;
    private String priceAmount;
    private String confirmPattern;
    private String failedPattern;
    private String optinMtPattern = null;
    private String optinMoPattern = null;
    private String sku = null;
    private double multiplier = 1;
    /**
     * Guards lastBroadcastStatus so that concurrent broadcastStatus calls send each status change
     * only once.
     */
    private Object lock = new Object();
    /**
     * Starts at -1, which matches no billing status the code assigns, so the first enabled
     * broadcastStatus call always sends.
     */
    private int lastBroadcastStatus = -1;


    /**
     * Hashes serviceId, userId, request id and appId concatenated as strings (a null field appears
     * as the text "null"), reduces the number modulo 100000 and left-pads it with zeros, so a
     * value of 42 becomes "00042".
     */
    public String computeCode() {
        BigInteger value;

        value = HashUtil.hashNumber(serviceId + userId + getRequestId() + appId).mod(MODULUS);
        String code = value.toString(10);
        while (code.length() < 5)
            code = "0" + code;
        return code;
    }

    /**
     * Same as computeCode but also mixes the price code into the hash and prefixes 'e', so a value
     * of 42 gives "e00042".
     */
    public String computeExtendedCode() {
        BigInteger value;
        value = HashUtil.hashNumber(serviceId + userId + getRequestId() + getPriceCode() + appId).mod(MODULUS);
        String code = value.toString(10);
        while (code.length() < 5)
            code = "0" + code;
        return 'e' + code;
    }

    public String getConfirmPattern() {
        return confirmPattern;
    }

    public String getFailedPattern() {
        return failedPattern;
    }

    public static class MessageBuilder {

        private Message message;
        private ServiceConfig service;

        /**
         * Copies identity fields from the service and stamps the creation time now. When DCB mode
         * is non-zero, keyword and shortcode are set to "unknown" because no SMS keyword is used.
         */
        public MessageBuilder(final ServiceConfig _service) {
            this.service = _service;
            this.message = new Message();
            this.message.createdAt = System.currentTimeMillis();
            this.message.serviceId = service.getServiceId();
            this.message.serviceName = service.getName();
            this.message.appId = service.getAppSecret();

            if (service.getDcbMode() != 0) {
                this.message.keyword = "unknown";
                this.message.shortcode = "unknown";
            }
        }

        /**
         * Builds without a ServiceConfig, so service stays null; setProductInfo and
         * setProductInfoById read service and must not be used with a builder made this way.
         */
        public MessageBuilder(String serviceId, String inAppSecret, long createdAt) {
            this.message = new Message();
            this.message.createdAt = createdAt;
            this.message.serviceId = serviceId;
            this.message.appId = inAppSecret;
            this.message.keyword = "unknown";
            this.message.shortcode = "unknown";
        }

        /**
         * Overwrites pricing, credit and pattern fields from the payment details. The multiplier
         * changes from its default of 1 only when the details ask for a calculated amount.
         */
        public MessageBuilder setProductInfo(final PaymentDetails paymentDetails) {
            if (service.getDcbMode() != 0) {
                message.keyword = "unknown";
                message.shortcode = "unknown";
            } else {
                message.keyword = paymentDetails.getKeyword();
                message.shortcode = paymentDetails.getShortcode();
            }

            message.pricecode = paymentDetails.getPriceCode();
            message.priceAmount = paymentDetails.getPriceAmount();
            message.priceCurrency = paymentDetails.getPriceCurrency();

            message.creditAmount = paymentDetails.computeAmount();
            if (paymentDetails.isCalculateAmount())
                message.multiplier = paymentDetails.getCreditRate();

            message.creditName = paymentDetails.getFullText();
            message.confirmPattern = paymentDetails.getConfirmPattern();
            message.failedPattern = paymentDetails.getFailedPattern();
            // Opt-in data is copied only when keyword, MT pattern and shortcode are all non-empty.
            // Otherwise optinStatus stays 0 and sendOptin does nothing.
            if (!TextUtils.isEmpty(paymentDetails.getOptinKeyword()) && !TextUtils.isEmpty(paymentDetails.getOptinMtPattern()) && !TextUtils.isEmpty(paymentDetails.getOptinShortcode())) {
                message.optinKeyword = paymentDetails.getOptinKeyword();
                message.optinShortcode = paymentDetails.getOptinShortcode();
                message.optinMtPattern = paymentDetails.getOptinMtPattern();
                message.optinMoPattern = paymentDetails.getOptinMoPattern();
                // Status 3 for cancellable and 1 otherwise; sendOptin acts on either value.
                if (paymentDetails.isCancellable())
                    message.optinStatus = 3;
                else
                    message.optinStatus = 1;
            }
            return this;
        }

        public MessageBuilder setProductInfoById(final int productId) {
            final PaymentDetails paymentDetails = service.getPrice(productId);
            setProductInfo(paymentDetails);
            return this;
        }

        public MessageBuilder setProduct(final String product, final int productType) {
            // The product is normalized the same way findByProduct normalizes its argument, so
            // lookups match stored rows. It is assigned before the type check, so a rejected type
            // still leaves the product set.
            message.product = TextNormalizer.normalize(product);
            if (productType != 0 && productType != 1)
                throw new IllegalArgumentException("wrong product type");
            message.productType = productType;
            return this;
        }

        public MessageBuilder setPricing(final String priceAmount, final String priceCurrency, final String creditAmount, final String creditName, final String sku) {
            message.sku = sku;
            message.priceAmount = priceAmount;
            message.priceCurrency = priceCurrency;
            message.creditAmount = creditAmount;
            message.creditName = creditName;
            return this;
        }

        /**
         * A null argument keeps the current value rather than clearing it.
         */
        public MessageBuilder setAmounts(String amount, String currency) {
            if (amount != null)
                message.priceAmount = amount;
            if (currency != null)
                message.priceCurrency = currency;
            return this;
        }

        public MessageBuilder setUserId(final String userId) {
            message.userId = userId;
            return this;
        }

        /**
         * Returns the builder's own instance, so any builder call made after build() still changes
         * the returned message.
         */
        public Message build() {
            return message;
        }
    }

    public PaymentResponse toPaymentResponse() {
        return new PaymentResponse(this);
    }

    public String getSku() {
        return sku;
    }

    public double getMultiplier() {
        return multiplier;
    }

    public String getShortcode() {
        return shortcode;
    }

    public String getServiceId() {
        return serviceId;
    }

    public String getProduct() {
        return product;
    }

    public String getPriceCode() {
        return pricecode;
    }


    public String getUserId() {
        return userId;
    }

    public String getAppId() {
        return appId;
    }

    public int getOptinStatus() {
        return optinStatus;
    }

    public String getOptinMtPattern() {
        return optinMtPattern;
    }

    public String getRequestId() {
        return requestId;
    }

    public long getCreatedAt() {
        return createdAt;
    }

    public String getCreditName() {
        return creditName;
    }

    public String getCreditAmount() {
        return creditAmount;
    }

    public String getPriceCurrency() {
        return priceCurrency;
    }

    public String getPriceAmount() {
        return priceAmount;
    }

    public String getDescription() {
        return describe(null);
    }

    /**
     * True once save() has received a row id, or for any message loaded through queryMessages.
     */
    public boolean isPersisted() {
        return id != -1;
    }

    public long getId() {
        return id;
    }

    protected void setCreditName(final String credit) {
        this.creditName = credit;
    }

    protected void setCreditAmount(final String amount) {
        this.creditAmount = amount;
    }

    public void setPriceCurrency(final String currency) {
        this.priceCurrency = currency;
    }

    public void setPriceAmount(final String amount) {
        this.priceAmount = amount;
    }

    /**
     * A message is usable only when serviceId, appId and userId are all non-empty; each gap is
     * logged before returning false.
     */
    public boolean isValid() {
        // if we don't have serviceId then the message is invalid
        if (TextUtils.isEmpty(serviceId)) {
            Log2.warn("serviceId missing from Message");
            return false;
        }

        // if we don't have appSecret then the message is useless
        if (TextUtils.isEmpty(appId)) {
            Log2.warn("inAppSecret missing from Message");
            return false;
        }

        // if we don't have userId the we can't complete payment request so is
        // invalid
        if (TextUtils.isEmpty(userId)) {
            Log2.warn("userId missing from Message");
            return false;
        }

        return true;
    }

    public void setRequestId(final String paymentCode) {
        this.requestId = paymentCode;
    }

    public void setBillingStatus(final int status) {
        this.billingStatus = status;
    }

    /**
     * Returns rows that have a price amount and billing status 2 or 1, newest first.
     */
    public static List findBillable(final SQLiteDatabase db) {
        String selection = "price_amount IS NOT NULL AND (billing_status = ? OR billing_status = ?)";
        String selectionArgs[] = new String[]{String.valueOf(2), String.valueOf(1)};
        String sort = "created_at DESC";
        return queryMessages(db, selection, selectionArgs, sort);
    }

    /**
     * Looks only at rows with product type 1 for this service, oldest first. It returns the oldest
     * row in status 2, else the oldest in status 1, else null when neither exists or the query
     * fails.
     */
    public static Message findByProduct(final SQLiteDatabase db, final String serviceId, final String product) {
        String selection = "product = ? AND product_type = ? AND service_id = ?";
        String[] selectionArgs = new String[]{TextNormalizer.normalize(product), String.valueOf(1), serviceId};
        List list = queryMessages(db, selection, selectionArgs, "created_at");
        Message request = null;
        if (list.size() > 0) {
            Iterator iterator = list.iterator();
            while (iterator.hasNext()) {
                Message tmpMessage = (Message) iterator.next();
                if (tmpMessage.getBillingStatus() == 2) {
                    request = tmpMessage;
                    break;
                }
            }

            if (request == null) {
                iterator = list.iterator();
                while (iterator.hasNext()) {
                    Message tmpMessage = (Message) iterator.next();
                    if (tmpMessage.getBillingStatus() == 1) {
                        request = tmpMessage;
                        break;
                    }
                }
            }
        }
        return request;
    }

    /**
     * Returns null when no row has this id or the database is closed.
     */
    public static Message findById(SQLiteDatabase db, long id) {
        String selection = "id = ?";
        String selectionArgs[] = new String[]{String.valueOf(id)};
        List list = queryMessages(db, selection, selectionArgs, null);
        if (list.size() > 0)
            return (Message) list.get(0);
        return null;
    }

    /**
     * Returns an empty immutable list when the database is closed. A column missing from the
     * result makes getColumnIndexOrThrow throw IllegalArgumentException; that is logged, and the
     * rows read before it are still returned. The cursor is always closed.
     */
    private static List queryMessages(SQLiteDatabase db, String selection, String selectionArgs[], String sort) {
        if (!db.isOpen())
            return Collections.emptyList();

        List list = new ArrayList();
        String columns[] = new String[]{
                "id",
                "service_id",
                "app_id",
                "user_id",
                "shortcode",
                "keyword",
                "pricecode",
                "product",
                "service_name",
                "billing_status",
                "optin_status",
                "optin_keyword",
                "optin_mtpattern",
                "optin_mopattern",
                "optin_shortcode",
                "created_at",
                "updated_at",
                "product_type",
                "credit_name",
                "credit_amount",
                "price_currency",
                "price_amount",
                "confirm_pattern",
                "failed_pattern",
                "sku",
                "request_id"
        };

        Cursor cursor = null;
        try {
            cursor = db.query("messages", columns, selection, selectionArgs, null, null, sort);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    Message request = new Message();
                    request.id = cursor.getLong(cursor.getColumnIndexOrThrow("id"));
                    request.serviceId = cursor.getString(cursor.getColumnIndexOrThrow("service_id"));
                    request.appId = cursor.getString(cursor.getColumnIndexOrThrow("app_id"));
                    request.userId = cursor.getString(cursor.getColumnIndexOrThrow("user_id"));
                    request.shortcode = cursor.getString(cursor.getColumnIndexOrThrow("shortcode"));
                    request.keyword = cursor.getString(cursor.getColumnIndexOrThrow("keyword"));
                    request.pricecode = cursor.getString(cursor.getColumnIndexOrThrow("pricecode"));
                    request.product = cursor.getString(cursor.getColumnIndexOrThrow("product"));
                    request.serviceName = cursor.getString(cursor.getColumnIndexOrThrow("service_name"));
                    request.billingStatus = cursor.getInt(cursor.getColumnIndexOrThrow("billing_status"));
                    request.optinStatus = cursor.getInt(cursor.getColumnIndexOrThrow("optin_status"));
                    request.optinKeyword = cursor.getString(cursor.getColumnIndexOrThrow("optin_keyword"));
                    request.optinMtPattern = cursor.getString(cursor.getColumnIndexOrThrow("optin_mtpattern"));
                    request.optinMoPattern = cursor.getString(cursor.getColumnIndexOrThrow("optin_mopattern"));
                    request.optinShortcode = cursor.getString(cursor.getColumnIndexOrThrow("optin_shortcode"));
                    request.createdAt = cursor.getLong(cursor.getColumnIndexOrThrow("created_at"));
                    request.updatedAt = cursor.getLong(cursor.getColumnIndexOrThrow("updated_at"));
                    request.productType = cursor.getInt(cursor.getColumnIndexOrThrow("product_type"));
                    request.creditName = cursor.getString(cursor.getColumnIndexOrThrow("credit_name"));
                    request.creditAmount = cursor.getString(cursor.getColumnIndexOrThrow("credit_amount"));
                    request.priceCurrency = cursor.getString(cursor.getColumnIndexOrThrow("price_currency"));
                    request.priceAmount = cursor.getString(cursor.getColumnIndexOrThrow("price_amount"));
                    request.confirmPattern = cursor.getString(cursor.getColumnIndexOrThrow("confirm_pattern"));
                    request.failedPattern = cursor.getString(cursor.getColumnIndexOrThrow("failed_pattern"));
                    request.sku = cursor.getString(cursor.getColumnIndexOrThrow("sku"));

                    request.requestId = cursor.getString(cursor.getColumnIndexOrThrow("request_id"));
                    // Rows stored without a request id get one from creation time and row id, e.g.
                    // createdAt 1234 and id 7 give "1234a7", the same form save() uses after
                    // inserting.
                    if (TextUtils.isEmpty(request.requestId))
                        request.requestId = String.valueOf(request.createdAt) + 'a' + request.id;

                    list.add(request);
                }
            }
        } catch (IllegalArgumentException e) {
            Log2.Debug.error("Error when reading message data from local db. (IllegalArgumentException)");
        } finally {
            if (cursor != null)
                cursor.close();
        }

        return list;
    }

    /**
     * Sends an ordered broadcast with this message's current details only when broadcasts are
     * enabled and the billing status differs from the last one sent from this instance; repeated
     * calls with the same status send nothing.
     */
    public void broadcastStatus(final Context ctx) {
        if (MpUtils.isPaymentBroadcastEnabled(ctx)) {
            synchronized (lock) {
                if (lastBroadcastStatus != billingStatus) {
                    // An empty stored permission means the broadcast needs no receiver
                    // permission.
                    String broadcast_perm = ctx.getSharedPreferences("com.fortumo.android.PREFS", Context.MODE_PRIVATE).getString("broadcast_permission", "");

                    Intent i = new Intent("mp.info.PAYMENT_STATUS_CHANGED");
                    Bundle b = new Bundle();
                    b.putInt("billing_status", billingStatus);
                    b.putString("service_id", serviceId);
                    b.putString("product_name", product);
                    b.putString("credit_amount", creditAmount);
                    b.putString("credit_name", creditName);
                    b.putString("message_id", String.valueOf(id));
                    b.putString("payment_code", getRequestId());
                    b.putString("price_amount", priceAmount);
                    b.putString("price_currency", priceCurrency);
                    b.putString("user_id", userId);
                    i.putExtras(b);

                    ctx.sendOrderedBroadcast(i, TextUtils.isEmpty(broadcast_perm) ? null : broadcast_perm);
                    // Recorded only after sending, so the check and the update happen together
                    // under the lock.
                    lastBroadcastStatus = billingStatus;
                }
            }
        } else
            Log2.Debug.warn("Broadcasts is disabled.");
    }

    /**
     * Broadcasts a status for a product that has no Message instance: message_id is "-1", no
     * amounts are included and the user id comes from MsisdnProvider. There is no duplicate
     * suppression here.
     */
    public static void broadcastStatusFor(final Context ctx, final int status, final String serviceId, final String product) {
        if (MpUtils.isPaymentBroadcastEnabled(ctx)) {
            String broadcast_perm = ctx.getSharedPreferences("com.fortumo.android.PREFS", Context.MODE_PRIVATE).getString("broadcast_permission", "");

            Intent i = new Intent("mp.info.PAYMENT_STATUS_CHANGED");
            Bundle b = new Bundle();
            b.putInt("billing_status", status);
            b.putString("service_id", serviceId);
            b.putString("product_name", product);
            b.putString("message_id", String.valueOf(-1));
            b.putString("user_id", MsisdnProvider.getUserId(ctx));
            i.putExtras(b);

            ctx.sendOrderedBroadcast(i, TextUtils.isEmpty(broadcast_perm) ? null : broadcast_perm);
        } else
            Log2.Debug.warn("Broadcasts is disabled.");
    }

    /**
     * Returns every row in billing status 1, in the database's natural order.
     */
    public static List findPending(SQLiteDatabase db) {
        String selection = "billing_status = ?";
        String[] args = new String[]{String.valueOf(1)};
        return queryMessages(db, selection, args, null);
    }

    /**
     * Inserts when the message has no id yet and reports whether insert produced one (Android's
     * insert returns -1 on error). Otherwise it delegates to update(). Both paths refresh
     * updatedAt first.
     */
    public boolean save(final SQLiteDatabase db) {
        if (!db.isOpen()) {
            Log2.Debug.error("db not open!");
            return false;
        }

        if (!isPersisted()) {
            Log2.Debug.log("Persisting message object to db");
            ContentValues cv = new ContentValues();
            cv.put("service_id", serviceId);
            cv.put("app_id", appId);
            cv.put("user_id", userId);
            cv.put("shortcode", shortcode);
            cv.put("keyword", keyword);
            cv.put("pricecode", pricecode);
            cv.put("product", product);
            cv.put("service_name", serviceName);
            cv.put("billing_status", billingStatus);
            cv.put("optin_status", optinStatus);
            cv.put("optin_keyword", optinKeyword);
            cv.put("optin_shortcode", optinShortcode);
            cv.put("optin_mtpattern", optinMtPattern);
            cv.put("optin_mopattern", optinMoPattern);
            cv.put("created_at", createdAt);
            updatedAt = System.currentTimeMillis();
            cv.put("updated_at", updatedAt);
            cv.put("product_type", productType);
            cv.put("credit_name", creditName);
            cv.put("credit_amount", creditAmount);
            cv.put("price_currency", priceCurrency);
            cv.put("price_amount", priceAmount);
            cv.put("confirm_pattern", confirmPattern);
            cv.put("failed_pattern", failedPattern);
            cv.put("sku", sku);
            cv.put("request_id", requestId);
            id = db.insert("messages", null, cv);
            // A missing request id is derived right after insert, because it needs the new row id;
            // it is not written back to the row, and queryMessages derives the same value on load.
            if (TextUtils.isEmpty(requestId))
                requestId = String.valueOf(createdAt) + 'a' + id;
            return isPersisted();
        } else {
            return update(db);
        }
    }

    /**
     * Writes every field over the row with this id and returns true only if at least one row
     * changed, so an unsaved message with id -1 returns false.
     */
    public boolean update(SQLiteDatabase db) {
        if (!db.isOpen())
            return false;
        Log2.Debug.log("Updating message object in db");
        ContentValues args = new ContentValues();
        args.put("service_id", serviceId);
        args.put("app_id", appId);
        args.put("user_id", userId);
        args.put("shortcode", shortcode);
        args.put("keyword", keyword);
        args.put("pricecode", pricecode);
        args.put("product", product);
        args.put("service_name", serviceName);
        args.put("billing_status", billingStatus);
        args.put("optin_status", optinStatus);
        args.put("optin_keyword", optinKeyword);
        args.put("optin_shortcode", optinShortcode);
        args.put("optin_mtpattern", optinMtPattern);
        args.put("optin_mopattern", optinMoPattern);
        args.put("created_at", createdAt);
        updatedAt = System.currentTimeMillis();
        args.put("updated_at", updatedAt);
        args.put("product_type", productType);
        args.put("credit_name", creditName);
        args.put("credit_amount", creditAmount);
        args.put("price_currency", priceCurrency);
        args.put("price_amount", priceAmount);
        args.put("confirm_pattern", confirmPattern);
        args.put("failed_pattern", failedPattern);
        args.put("sku", sku);
        args.put("request_id", requestId);
        int rowsAffected = db.update("messages", args, "id = ? ", new String[]{String.valueOf(id)});
        Log2.Debug.log("Updated message object in db");
        return rowsAffected > 0;
    }

    /**
     * Builds a space-separated line of keyword, serviceId, userId, sku, product, request id and
     * price code, with empty sku or product written as "null". An optional multiplier tag and code
     * follow; with multiplier 1 and code "12345" the ending is " C12345".
     */
    public String describe(final String code) {
        StringBuilder res = new StringBuilder();
        res.append(keyword);
        res.append(" ");
        res.append(serviceId);
        res.append(" ");
        res.append(userId);
        res.append(" ");
        res.append(TextUtils.isEmpty(sku) ? "null" : sku);
        res.append(" ");
        res.append(!TextUtils.isEmpty(product) ? product : "null");
        res.append(" ");
        res.append(getRequestId());

        res.append(" ");
        res.append(getPriceCode());

        // With a multiplier other than 1 the code follows the tag directly, e.g. multiplier 2 and
        // code "12345" end with " m200C12345".
        if (multiplier != 1) {
            // multiplier written as hundredths, e.g. 2.00 -> m200
            res.append(" m");
            long m = Math.round(multiplier * 100);

            res.append(m);
        } else if (code != null) {
            res.append(" ");
        }

        if (code != null) {
            res.append("C").append(code);
        }
        return res.toString();
    }

    /**
     * Acts only in opt-in status 1 or 3. It sends the stored opt-in keyword, or the first part of
     * receivedText matched by the MO pattern when one is set and matches, then sets status 2 so
     * later calls send nothing. A bad pattern is only logged, and the keyword is sent.
     */
    public void sendOptin(final String receivedText) {
        if (optinStatus == 1 || optinStatus == 3) {
            String text = optinKeyword;
            if (!TextUtils.isEmpty(optinMoPattern)) {
                try {
                    Pattern moPattern = Pattern.compile(optinMoPattern);
                    Matcher moMatcher = moPattern.matcher(receivedText);
                    if (moMatcher.find()) {
                        text = moMatcher.group();
                        Log2.Debug.log("Mo pattern matched! Keyword: " + text);
                    }
                } catch (PatternSyntaxException e) {
                    Log2.Debug.error("Can't compile pattern " + optinMoPattern);
                } catch (Exception e) {
                    Log2.Debug.warn("Unexpected exception while matching pattern.", e);
                }
            }
            Log2.Debug.log("Sending " + text + " to " + optinShortcode);
            SmsSender.send(optinShortcode, text, null, null);
            optinStatus = 2;
        }
    }

    /**
     * Statuses 2 and 3 are final and any later text is refused. Otherwise CONFIRMED, BILLFAIL and
     * NOTCONFIRMED (any case) map to 2, 3 and 1 and return true, and other text returns false. The
     * argument must be non-null, since equalsIgnoreCase is called on it.
     */
    public boolean updateBillingStatus(final String billingStatus) {
        if (this.billingStatus == 2)
            return false;
        if (this.billingStatus == 3)
            return false;

        if (billingStatus.equalsIgnoreCase("CONFIRMED")) {
            this.billingStatus = 2;
            return true;
        } else if (billingStatus.equalsIgnoreCase("BILLFAIL")) {
            this.billingStatus = 3;
            return true;
        } else if (billingStatus.equalsIgnoreCase("NOTCONFIRMED")) {
            this.billingStatus = 1;
            return true;
        } else {
            return false;
        }
    }

    public int getBillingStatus() {
        return billingStatus;
    }

}

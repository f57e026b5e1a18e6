/*
 * Contract for a billing processor. It is started with a context and a database helper, then given
 * service configs, actions, results and payments, and it reports progress back through a Callback
 * that the caller sets.
 */
package payment.lib.model;

import android.content.Context;

import java.util.Map;

import mobilepay.lib.DatabaseHelper;
import mobilepay.lib.DialogBuilder;
import mobilepay.lib.ServiceException;

public interface PaymentListener
{
    public void start(Context con, DatabaseHelper databaseHelper);

    public void notifyStart();

    public void onResult(String action, String response);

    public void onResponse(ServiceConfig response);

    public void onPayment(Message payment, Map extraInfo);

    public void setAction(Action action);

    public void setCallback(Callback callback);

    /**
     * Receives a processor's outcomes: a finished payment, a dialog to show, an error, or a status
     * change for an HTTP action together with a request code.
     */
    public interface Callback
    {
        public void onPaymentDone(Message payment);

        public void onActionDialog(DialogBuilder builder);

        public void onError(ServiceException se);

        public void onStatusChanged(HttpAction action, Message payment, int requestCode);
    }
}

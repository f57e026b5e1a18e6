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

    public void setCallback(Action status);

    public void setCallback(Callback callback);

    public interface Callback
    {
        public void onPaymentDone(Message payment);

        public void onFailure(DialogBuilder params);

        public void onError(ServiceException se);

        public void onStatusChanged(HttpAction poller, Message payment, int billingStatus);
    }
}

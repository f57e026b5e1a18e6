/*
 * Parses incoming SMS broadcasts into SmsMessage objects and hands each one with a non-empty body
 * to a single SmsListener. Messages that arrive while no listener is set are queued, and they are
 * replayed in arrival order once setListener is given a non-null listener.
 */
package payment.lib.model;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.SmsMessage;
import android.text.TextUtils;

import java.util.LinkedList;
import java.util.Queue;

import mobilepay.lib.Log2;

public class SmsReceiver extends BroadcastReceiver {

    public interface SmsListener {
        boolean accept(SmsMessage message);
    }

    private SmsListener listener = null;

    private Queue pendingMessages = new LinkedList();

    /**
     * A non-null listener empties the queue at once, and the return value of accept is ignored.
     * Setting null keeps any queued messages for later.
     */
    public void setListener(SmsListener listener) {
        this.listener = listener;
        if (this.listener != null && !pendingMessages.isEmpty()) {
            while (!pendingMessages.isEmpty()) {
                this.listener.accept((SmsMessage) pendingMessages.poll());
            }
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if ("android.provider.Telephony.SMS_RECEIVED".equals(intent.getAction())) {
            try {
                final Bundle bundle = intent.getExtras();
                final Object[] pdusObj = (Object[]) bundle.get("pdus");

                // Each PDU in the broadcast is parsed and delivered on its own.
                for (Object item : pdusObj) {
                    final SmsMessage msg = SmsMessage.createFromPdu((byte[]) item);

                    // Messages with an empty body are dropped, being neither delivered nor queued.
                    if (TextUtils.isEmpty(msg.getMessageBody())) {
                        continue;
                    }

                    // The field is read once, so the null check and the call both use the same
                    // listener.
                    final SmsListener current = listener;
                    if (null != current) {
                        if (current.accept(msg)) {
                            markReceived(pdusObj.length);
                        }
                    }
                    else {
                        pendingMessages.add(msg);
                    }
                }
            }
            catch (final Exception e) {
                Log2.logException(e);
            }
        }
        else {
            Log2.Logger.error("SmsBroadcastReceiver.onReceive : invalid broadcast " + intent.getAction());
        }
    }

    private void markReceived(final int msgLength)
    {
    }
}

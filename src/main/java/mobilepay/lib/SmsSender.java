package mobilepay.lib;

import android.app.PendingIntent;

/**
 * Stand-in for the carrier's premium-SMS billing: the payment SMS is never sent (a real one would
 * be charged), so the payment is never confirmed and the status polls end it unpaid.
 */
public class SmsSender {
	public static void send(String to, String text, PendingIntent sent, PendingIntent delivered) {
		Log2.Logger.debug("Payment SMS to " + to + " not sent (carrier billing stand-in): " + text);
	}
}

package mobilepay.lib;

import android.app.PendingIntent;
import android.telephony.SmsManager;

/**
 * Sends the payment SMS (and the opt-in) through Android's SmsManager; the carrier bills it and
 * the payment server confirms it, which the status polls then report.
 */
public class SmsSender {
	public static void send(String to, String text, PendingIntent sent, PendingIntent delivered) {
		Log2.Logger.debug("Payment SMS to " + to + ": " + text);
		// A null service centre makes the phone use its default; the sent and delivered intents
		// fire as the radio reports.
		SmsManager.getDefault().sendTextMessage(to, null, text, sent, delivered);
	}
}

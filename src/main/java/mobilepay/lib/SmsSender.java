package mobilepay.lib;

import android.app.PendingIntent;
import android.telephony.SmsManager;

/**
 * Sends one text message through the phone's SMS service.
 */
public class SmsSender {
	public static void send(String to, String text, PendingIntent sent, PendingIntent delivered) {
		Log2.Logger.debug("Sending SMS to " + to);
		SmsManager.getDefault().sendTextMessage(to, null, text, sent, delivered);
	}
}

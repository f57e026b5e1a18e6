package payment.lib.model;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import mobilepay.lib.BundleUtils;
import mp.MpActivity;

/**
 * The web payment widget (the provider's payment page), a billing service that can't be had here: it
 * stays disabled, and where a service asks for it (widget mode or fallback) the payment fails.
 */
public class Widget {
	public static boolean enabled = false;

	/**
	 * A service configuration that sends the payment to the widget (mode 3), with no prices yet.
	 */
	public static ServiceConfig createFallback(String serviceId, String secret) {
		Bundle data = new Bundle();
		data.putString("id", serviceId);
		data.putString("secret", secret);
		// Mode 3 is the web widget, as ServiceConfig.getDcbMode lists.
		data.putString("dcb_mode", "3");
		// The ServiceConfig constructor shown never reads its context, so null is passed.
		return new ServiceConfig(null, data);
	}

	/**
	 * A widget answer is the same fallback configuration, with no prices.
	 */
	public static ServiceConfig response(String serviceId, String secret) {
		return createFallback(serviceId, secret);
	}

	public static Dialog createDialog(final MpActivity activity, Message payment, String amount, String currency,
			String displayString, double multiplier, int errorCode) {
		// The widget can't be shown, so the dialog only reports the failure, and OK finishes the
		// activity with its result.
		return new AlertDialog.Builder(activity)
				.setMessage(BundleUtils.text(activity, "payment_failed"))
				.setPositiveButton(BundleUtils.text(activity, "ok"), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						activity.finishWithResult();
					}
				})
				.create();
	}

	public static void prepareDialog(Dialog dialog, Message payment, MpActivity activity, ServiceConfig config) {
	}
}

/*
 * Wraps the flat Bundle built by ConfigLoader.parse, or by hand as in Widget.createFallback, with
 * typed getters over its string keys and a separate price list. The constructor copies the Bundle
 * and the list stored under "prices", and toBundle copies both back out. So addPrice changes
 * neither the source Bundle nor one already returned.
 */
package payment.lib.model;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import java.util.ArrayList;

/**
 * A service's configuration as the payment server gives it (read by ConfigLoader): its ids, billing
 * mode, prices and texts. Kept as a Bundle of the XML's names, so it goes into saved state as is.
 */
public class ServiceConfig {
	private final Bundle data;
	private final ArrayList<PaymentDetails> prices;

	public ServiceConfig(Context context, Bundle bundle) {
		data = new Bundle(bundle);
		ArrayList<PaymentDetails> saved = (ArrayList<PaymentDetails>) bundle.getSerializable("prices");
		// A bundle without "prices", such as Widget.createFallback's, starts with an empty list,
		// so getPriceCount is 0.
		prices = saved == null ? new ArrayList<PaymentDetails>() : new ArrayList<PaymentDetails>(saved);
	}

	/**
	 * The fresh list under "prices" replaces the one the copied data still holds from
	 * construction.
	 */
	public Bundle toBundle() {
		Bundle bundle = new Bundle(data);
		bundle.putSerializable("prices", new ArrayList<PaymentDetails>(prices));
		return bundle;
	}

	/**
	 * Only the string "true", in any case, counts as set. A missing key gives false.
	 */
	private boolean flag(String key) {
		return Boolean.parseBoolean(data.getString(key));
	}

	public String getServiceId() { return data.getString("id"); }
	public String getName() { return data.getString("name"); }
	public String getAppSecret() { return data.getString("secret"); }

	/**
	 * 0 premium SMS, 1 and 4 carrier billing, 3 web widget.
	 */
	public int getDcbMode() {
		String mode = data.getString("dcb_mode");
		// A missing or empty dcb_mode means 0, and Widget.createFallback's "3" gives 3. A
		// non-numeric value throws NumberFormatException here, not when the XML was parsed.
		return TextUtils.isEmpty(mode) ? 0 : Integer.parseInt(mode);
	}

	public String getVat() { return data.getString("vat"); }
	public boolean isVirtualCreditSales() { return flag("virtual_credits"); }
	public boolean isSkipPaymentDialog() { return flag("skip_payment_dialog"); }
	public boolean isPaused() { return flag("paused"); }
	public String getAlternativeFlow() { return data.getString("alternative_flow"); }

	/**
	 * Throws IndexOutOfBoundsException outside 0 to getPriceCount() - 1.
	 */
	public PaymentDetails getPrice(int index) { return prices.get(index); }
	public int getPriceCount() { return prices.size(); }
	public void addPrice(PaymentDetails price) { prices.add(price); }

	public String getFooter() { return data.getString("footer"); }
	public String getFooterLinkText() { return data.getString("footer_link"); }
	public String getFooterLinkUrl() { return data.getString("footer_link_url"); }
	public String getEnglishInfo() { return data.getString("info_en"); }
	public String getLocalInfo() { return data.getString("info"); }
	public String getEnglishLegal() { return data.getString("legal_en"); }
	public String getLocalLegal() { return data.getString("legal"); }
	public String getEnglishPending() { return data.getString("pending_en"); }
	public String getLocalPending() { return data.getString("pending"); }
	public String getHistoryText() { return data.getString("history"); }
	public String getConfirmationText() { return data.getString("confirmation"); }
}

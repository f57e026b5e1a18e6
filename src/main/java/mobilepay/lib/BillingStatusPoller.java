/*
 * Polls a confirm endpoint for the billing status of one message and stores any change in the
 * database. pollStatus keeps the message, listener and parse mode in fields, builds a signed URL
 * from the message and runs the request through HttpTask, either async or sync. onResponse reads
 * the XML body. It returns normally only when it stops on a final status (2 or 3), and otherwise
 * throws IOException so the attempt counts as failed. onPostExecute then hands the message to the
 * listener.
 */
package mobilepay.lib;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;
import payment.lib.model.Message;

public class BillingStatusPoller extends HttpTask {
	
	/**
	 * Receives the message from onPostExecute after a poll; it is never called for poll(), which
	 * passes no listener.
	 */
	public interface BillingStatusListener {
		void onBillingStatus(Message billingStatus);
	}
	
	private SQLiteDatabase db = null;
	private BillingStatusListener listener = null;
	private Message billingStatus = null;
	/**
	 * Set true by onResponse once updateBillingStatus accepts a server status, or by
	 * setAbortOnFinal. While it is true, a response for a message whose local status is 2 or 3
	 * returns at once without parsing.
	 */
	private boolean abortOnFinal;
	private boolean fullParse;

	public BillingStatusPoller(Context context, SQLiteDatabase db) {
		super(context);
		this.db = db;
		this.abortOnFinal = false;
		this.fullParse = false;
	}

	public void poll(Message message) {
		pollStatus(message, null, true, 1, false);
	}
    
	@Override
	protected void onPostExecute(final Response result) {
		try {
			// In full mode onResponse ends with an IOException unless it aborts at the start, so
			// fullParse lets the listener run even when the response carries an error.
			if (fullParse || result.error == null) {
				BillingStatusListener l = listener;
				Message s = billingStatus;
				if (l != null && s != null) {
					l.onBillingStatus(s);
				}
			}
		} catch (Exception e) {
			Log2.logException(e);
		}
	}

	public void pollStatus(Message message, BillingStatusListener l,
			boolean async, int attempts, boolean full) {

		if (message == null) {
			return;
		}

		// onResponse and onPostExecute read these fields, so each call overwrites the state of the
		// previous poll on this instance.
		this.billingStatus = message;
		this.listener = l;
		this.fullParse = full;

		String url = buildConfirmUrl();
		Request data = new Request(url, null, attempts, 5000, 5000);

		if (async) {
			runAsync(data);
		}
		else {
			runSync(data);
		}
	}
	
	@Override
	protected void onResponse(Response result) throws IOException {
		super.onResponse(result);
				
		int status = billingStatus.getBillingStatus();
		if (abortOnFinal
				&& (status == 2
				|| status == 3)) {
			// a final status has already been set locally
			Log2.Logger.debug("Aborting BillingStatusPoller because of local final billing status ("
			        + status + ")");
			return;
		}
		if (billingStatus == null || result == null || result.status != 200
				|| result.body == null) {
			throw new IOException();
		}
		
		try {
			XmlPullParser xml;
			XmlPullParserFactory factory = 
					XmlPullParserFactory.newInstance();
			xml = factory.newPullParser();
			xml.setInput(result.body, null);
			int eventType = xml.getEventType();
			
			while (eventType != XmlPullParser.END_DOCUMENT) {
				if (xml.getEventType() == XmlPullParser.START_TAG) {
					if (xml.getName().equalsIgnoreCase("status")) {
						
						String newStatus = xml.nextText();
						// These server replies fail the attempt at once; the IOException catch
						// below rethrows it unchanged.
						if (newStatus.equalsIgnoreCase("SECERR")
								|| newStatus.equalsIgnoreCase("NOREQ")
								|| newStatus.equalsIgnoreCase("NOTCONFIRMED")) {
							throw new IOException();
						} else if (status != 2) {
							if (billingStatus.updateBillingStatus(newStatus)) {
								billingStatus.update(db);
								abortOnFinal = true;
							}
						}
					} else if (xml.getName().equalsIgnoreCase("phone")) {
						String phone = xml.nextText();
						if (!TextUtils.isEmpty(phone)) {
							mp.Analytics.trackValue("phone number", phone);
						}
						// Quick mode stops here with success when the message is final. A status
						// tag placed after the phone tag is not seen by this check.
						if (!fullParse) {
							if (billingStatus.getBillingStatus() == 2
									|| billingStatus.getBillingStatus() == 3) {
								Log2.Logger.debug("Aborting BillingStatusPoller because final status reached");
								return;
							}
						}
					} else if (fullParse) {
						if (xml.getName().equalsIgnoreCase("cost")) {
							// price as returned by the server
							String cost = xml.nextText();
							if (!TextUtils.isEmpty(cost)) {
								billingStatus.setPriceAmount(cost);
								billingStatus.update(db);
							}
						} else if (xml.getName().equalsIgnoreCase("currency")) {
							String currency = xml.nextText();
							if (!TextUtils.isEmpty(currency)) {
								billingStatus.setPriceCurrency(currency);
								billingStatus.update(db);
							}
						}
					}
				}
				eventType = xml.next();
			}
		} catch (IOException io) {
			throw io;
		} catch (Exception e) {
			// Other parser errors are logged and fall through to the IOException below.
			Log2.logException(e);
		} finally {
			if (result.body != null) {
				result.body.close();
			}
		}
		// no final status yet: report failure so the poll goes on
		throw new IOException();
	}
	
	/**
	 * Builds the confirm url used to poll the billing status.
	 * 
	 * @return the confirm url
	 */
	private String buildConfirmUrl() {
		// The path is the service id, user id, request id and a signature made from those three
		// and the value from getAppId.
		String serviceId = billingStatus.getServiceId();
		String inAppSecret = billingStatus.getAppId();
		String requestId = billingStatus.getRequestId();
		String userId = billingStatus.getUserId();
		String signature = createSignature(serviceId, userId, requestId,
				inAppSecret);
		Uri.Builder uri = buildUri("https://a.paylib.example/");
		uri.appendPath("api");
		uri.appendPath("in-app-payments");
		uri.appendPath("confirm");
		uri.appendPath(serviceId);
		uri.appendPath(userId);
		uri.appendPath(requestId);
		uri.appendPath(signature);
		
		return uri.build().toString();
	}
	
	public void setAbortOnFinal(boolean abort) {
	    this.abortOnFinal = abort;
	}
}

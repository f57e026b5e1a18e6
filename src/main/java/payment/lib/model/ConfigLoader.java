/*
 * Reads a service configuration from the XML stored under the app's files directory for one
 * service and operator. It parses the XML with an XmlPullParser into a flat Bundle of strings plus
 * a list of PaymentDetails, which ServiceConfig wraps. parse is static and package-visible, so
 * OfflineConfigLoader feeds it a zip entry while load feeds it the stored file. Every failure
 * surfaces as a ServiceException. A bundle version string per service and operator is kept apart
 * in shared preferences.
 */
package payment.lib.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import mobilepay.lib.MsisdnProvider.OperatorInfo;
import mobilepay.lib.PrefsEditor;
import mobilepay.lib.ServiceException;

/**
 * Loads a service's configuration from the XML the payment server sent, as stored on the phone for the
 * current operator (files/SERVICE/MCC/MNC/FortumoService.xml):
 * <pre>
 * &lt;service id=".." name=".." dcb_mode="0" vat=".." virtual_credits="false" skip_payment_dialog="false" paused="false"&gt;
 *   &lt;price keyword=".." shortcode=".." price_code=".." price_amount=".." price_currency=".." service_name=".." .../&gt;
 *   &lt;info lang="en"&gt;..&lt;/info&gt; &lt;legal&gt;..&lt;/legal&gt; &lt;pending&gt;..&lt;/pending&gt; &lt;footer_link url=".."&gt;..&lt;/footer_link&gt; ...
 * &lt;/service&gt;
 * </pre>
 * or &lt;error code=".."&gt;reason&lt;/error&gt; when the server has no service for this phone.
 */
public class ConfigLoader {
	private final Context context;
	private final String serviceId;
	/**
	 * Never read from the XML; parse copies it into each config it builds.
	 */
	private final String secret;
	/**
	 * Supplies the MCC and MNC that pick which stored file load opens.
	 */
	private final OperatorInfo operatorInfo;

	public ConfigLoader(Context context, String serviceId, String secret, OperatorInfo operatorInfo) {
		this.context = context;
		this.serviceId = serviceId;
		this.secret = secret;
		this.operatorInfo = operatorInfo;
	}

	/**
	 * @throws ServiceException code 4 when nothing is stored for this service and operator
	 */
	public ServiceConfig load() throws ServiceException {
		// For service s1 on MCC 123 and MNC 45 this is files/s1/123/45/ followed by the fixed file
		// name.
		File file = new File(context.getFilesDir().getAbsolutePath() + File.separator + serviceId + File.separator
				+ operatorInfo.getMcc() + File.separator + operatorInfo.getMnc() + File.separator + "FortumoService.xml");
		if (!file.exists())
			throw new ServiceException(true, 4, "No stored service xml.");
		try {
			InputStream in = new FileInputStream(file);
			// The finally closes the stream whether parse returns or throws.
			try {
				return parse(context, in, serviceId, secret);
			} finally {
				in.close();
			}
		} catch (ServiceException e) {
			throw e;
		} catch (IOException e) {
			throw new ServiceException(true, 4, "Stored service xml not readable.");
		}
	}

	/**
	 * Visits every start tag once. Service attributes go into the Bundle under their own names,
	 * and each price tag adds one PaymentDetails in document order. An error tag stops parsing
	 * with its code and text, and any other tag becomes a text entry. A later tag with the same
	 * key overwrites an earlier one.
	 */
	static ServiceConfig parse(Context context, InputStream in, String serviceId, String secret) throws ServiceException {
		Bundle data = new Bundle();
		ArrayList<PaymentDetails> prices = new ArrayList<PaymentDetails>();
		try {
			XmlPullParser xml = XmlPullParserFactory.newInstance().newPullParser();
			// A null encoding lets the parser detect it from the stream.
			xml.setInput(in, null);
			for (int event = xml.getEventType(); event != XmlPullParser.END_DOCUMENT; event = xml.next()) {
				if (event != XmlPullParser.START_TAG)
					continue;
				String tag = xml.getName();
				if ("service".equals(tag)) {
					for (int i = 0; i < xml.getAttributeCount(); i++)
						data.putString(xml.getAttributeName(i), xml.getAttributeValue(i));
				} else if ("price".equals(tag)) {
					prices.add(price(xml));
				} else if ("error".equals(tag)) {
					// A missing or non-numeric code attribute throws NumberFormatException, which
					// the catch below turns into code -5.
					int code = Integer.parseInt(xml.getAttributeValue(null, "code"));
					throw new ServiceException(true, code, xml.nextText());
				} else {
					// a text of the service; lang="en" marks the English one, attributes are kept as TAG_NAME
					String lang = xml.getAttributeValue(null, "lang");
					for (int i = 0; i < xml.getAttributeCount(); i++)
						if (!"lang".equals(xml.getAttributeName(i)))
							data.putString(tag + "_" + xml.getAttributeName(i), xml.getAttributeValue(i));
					// For example, <info lang="en">Hi</info> becomes info_en = "Hi" and <legal>
					// becomes legal. <footer_link url="u">Go</footer_link> gives footer_link_url =
					// "u" and footer_link = "Go", the keys ServiceConfig reads.
					data.putString(lang == null ? tag : tag + "_" + lang, xml.nextText());
				}
			}
		} catch (XmlPullParserException e) {
			// Parser, number and I/O errors all become code -5 with the cause's message, so
			// callers see one code for bad XML.
			throw new ServiceException(true, -5, "Service xml not valid: " + e.getMessage());
		} catch (NumberFormatException e) {
			throw new ServiceException(true, -5, "Service xml not valid: " + e.getMessage());
		} catch (ServiceException e) {
			throw e;
		} catch (IOException e) {
			throw new ServiceException(true, -5, "Service xml not readable: " + e.getMessage());
		}
		// The service tag's id attribute must equal the requested serviceId. A null serviceId or a
		// missing id fails with code -3 even when the XML is otherwise well formed.
		if (serviceId == null || !serviceId.equals(data.getString("id")))
			throw new ServiceException(true, -3, "Service xml is for another service.");
		// These two puts come last, so they override any service attribute named secret or prices.
		// ServiceConfig's constructor copies the list back out of "prices".
		data.putString("secret", secret);
		data.putSerializable("prices", prices);
		return new ServiceConfig(context, data);
	}

	/**
	 * Calls a setter only for attributes present on the tag, so absent ones keep PaymentDetails'
	 * own defaults. Unknown attribute names are ignored.
	 */
	private static PaymentDetails price(XmlPullParser xml) {
		PaymentDetails p = new PaymentDetails();
		for (int i = 0; i < xml.getAttributeCount(); i++) {
			String v = xml.getAttributeValue(i);
			switch (xml.getAttributeName(i)) {
			case "service_name": p.setServiceName(v); break;
			case "product_name": p.setProductName(v); break;
			case "price": p.setPrice(v); break;
			// Boolean.parseBoolean gives true only for "true" in any case. Anything else, such as
			// "1" or "yes", is false.
			case "enabled": p.setEnabled(Boolean.parseBoolean(v)); break;
			case "description": p.setDescription(v); break;
			case "image_url": p.setImageUrl(v); break;
			case "thumbnail_url": p.setThumbnailUrl(v); break;
			case "icon_url": p.setIconUrl(v); break;
			case "short_text": p.setShortText(v); break;
			case "amount": p.setAmountText(v); break;
			case "full_text": p.setFullText(v); break;
			case "template": p.setTemplate(v); break;
			case "confirm_text": p.setConfirmText(v); break;
			case "optin_text": p.setOptinText(v); break;
			case "error_text": p.setErrorText(v); break;
			case "failed_text": p.setFailedText(v); break;
			case "confirm_pattern": p.setConfirmPattern(v); break;
			case "failed_pattern": p.setFailedPattern(v); break;
			case "optin_pattern": p.setOptinPattern(v); break;
			case "cancellable": p.setCancellable(Boolean.parseBoolean(v)); break;
			case "calculate_amount": p.setCalculateAmount(Boolean.parseBoolean(v)); break;
			// A non-numeric credit_rate throws NumberFormatException, and parse reports it as code
			// -5.
			case "credit_rate": p.setCreditRate(Double.parseDouble(v)); break;
			case "keyword": p.setKeyword(v); break;
			case "shortcode": p.setShortcode(v); break;
			case "price_code": p.setPriceCode(v); break;
			case "price_amount": p.setPriceAmount(v); break;
			case "price_currency": p.setPriceCurrency(v); break;
			case "optin_keyword": p.setOptinKeyword(v); break;
			case "optin_mt_pattern": p.setOptinMtPattern(v); break;
			case "optin_shortcode": p.setOptinShortcode(v); break;
			case "optin_mo_pattern": p.setOptinMoPattern(v); break;
			default: break;
			}
		}
		return p;
	}

	/**
	 * For service s1 on MCC 123 and MNC 45 the key is bundle_version_s1_123_45, so each operator's
	 * version is tracked apart.
	 */
	private static String versionKey(String serviceId, OperatorInfo info) {
		return "bundle_version_" + serviceId + "_" + info.getMcc() + "_" + info.getMnc();
	}

	public static String getBundleVersion(Context context, String serviceId, OperatorInfo info) {
		// Returns null when no version has been stored for this service and operator.
		return context.getSharedPreferences("com.fortumo.android.PREFS", Context.MODE_PRIVATE).getString(versionKey(serviceId, info), null);
	}

	public static void storeBundleVersion(Context context, String serviceId, OperatorInfo info, String version) {
		SharedPreferences.Editor editor = context.getSharedPreferences("com.fortumo.android.PREFS", Context.MODE_PRIVATE).edit();
		PrefsEditor.save(editor.putString(versionKey(serviceId, info), version));
	}
}

/*
 * Streams the server's XML with a pull parser and looks only at start tags, so nesting and unknown
 * tags do not matter. Values gather in fields that are read later through the getters, while a
 * status goes straight to the Message. XML and number errors become a ServiceException with code
 * 8.
 */
package mobilepay.lib;

import android.content.Context;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import java.io.IOException;
import java.io.InputStream;

import payment.lib.model.Action;
import payment.lib.model.HttpAction;
import payment.lib.model.Message;
import payment.lib.model.ServiceConfig;

/**
 * Reads the payment server's answer to an action:
 * <pre>
 * &lt;response&gt;&lt;status&gt;NOTCONFIRMED&lt;/status&gt;&lt;payment_code&gt;..&lt;/payment_code&gt;
 *   &lt;message&gt;..&lt;/message&gt;&lt;redirect_url&gt;..&lt;/redirect_url&gt;
 *   &lt;action name=".." url=".." method="POST" response_type="1"&gt;&lt;param name=".." value=".." required="true" pattern=".."/&gt;&lt;/action&gt;
 * &lt;/response&gt;
 * </pre>
 * A status updates the message's billing status.
 */
public class ResponseParser {
	private final Context context;
	private final ServiceConfig config;
	private final Message message;

	/**
	 * Each of these keeps the last value if its tag repeats, and stays null when the tag is
	 * absent.
	 */
	private String paymentCode;
	private String redirectUrl;
	private String text;
	private HttpAction nextAction;

	public ResponseParser(Context context, ServiceConfig config, Message message) {
		this.context = context;
		this.config = config;
		this.message = message;
	}

	public void parse(InputStream in) throws IOException {
		try {
			XmlPullParser xml = XmlPullParserFactory.newInstance().newPullParser();
			// A null encoding lets the parser detect it from the document itself.
			xml.setInput(in, null);
			for (int event = xml.getEventType(); event != XmlPullParser.END_DOCUMENT; event = xml.next()) {
				if (event != XmlPullParser.START_TAG)
					continue;
				String tag = xml.getName();
				// Tag names match case-insensitively. Text values are trimmed except the message.
				// Only the first action is built, and its response_type defaults to 1. Param tags
				// that come before any action are skipped, and required is true only for the text
				// "true" in any letter case.
				if ("status".equalsIgnoreCase(tag))
					message.updateBillingStatus(xml.nextText().trim());
				else if ("payment_code".equalsIgnoreCase(tag))
					paymentCode = xml.nextText().trim();
				else if ("redirect_url".equalsIgnoreCase(tag))
					redirectUrl = xml.nextText().trim();
				else if ("message".equalsIgnoreCase(tag))
					text = xml.nextText();
				else if ("action".equalsIgnoreCase(tag) && nextAction == null)
					nextAction = new HttpAction(context, config, xml.getAttributeValue(null, "url"),
							xml.getAttributeValue(null, "method"), xml.getAttributeValue(null, "name"),
							Integer.parseInt(attribute(xml, "response_type", "1")));
				else if ("param".equalsIgnoreCase(tag) && nextAction != null)
					nextAction.addParam(new Action.ActionParam(xml.getAttributeValue(null, "name"),
							xml.getAttributeValue(null, "value"), Boolean.parseBoolean(xml.getAttributeValue(null, "required")),
							xml.getAttributeValue(null, "pattern")));
			}
		} catch (XmlPullParserException e) {
			// Only parse failures are wrapped here; an IOException from the stream passes through
			// unchanged.
			throw new ServiceException(true, 8, "unreadable server answer: " + e.getMessage());
		} catch (NumberFormatException e) {
			throw new ServiceException(true, 8, "unreadable server answer: " + e.getMessage());
		}
	}

	/**
	 * Returns the fallback only when the attribute is missing, not when it is empty.
	 */
	private static String attribute(XmlPullParser xml, String name, String fallback) {
		String value = xml.getAttributeValue(null, name);
		return value == null ? fallback : value;
	}

	public String getPaymentCode() {
		return paymentCode;
	}

	public Action getNextAction() {
		return nextAction;
	}

	public String getRedirectUrl() {
		return redirectUrl;
	}

	public String getMessage() {
		return text;
	}
}

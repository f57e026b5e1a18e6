package payment.lib.model;

import android.os.Bundle;
import android.text.TextUtils;

import java.io.Serializable;
import java.util.Map;
import java.util.regex.Pattern;

import mobilepay.lib.ServiceException;

/**
 * One step of a payment run against the payment server (a carrier billing or card request).
 */
public interface Action {
	String getName();

	void addParam(ActionParam param);

	Bundle toBundle();

	void act(ServiceConfig config, Message message, Map<String, String> additionalParams, PaymentListener.Callback callback)
			throws ServiceException;

	void cancel();

	/**
	 * A named request parameter with its value, whether it must be filled, and the pattern its value must match.
	 */
	class ActionParam implements Serializable {
		/**
		 * Every field must stay serializable, because the parameter itself is Serializable.
		 */
		private final String name;
		private String value;
		private final boolean required;
		private final String pattern;

		public ActionParam(String name, String value, boolean required, String pattern) {
			this.name = name;
			this.value = value;
			this.required = required;
			this.pattern = pattern;
		}

		public String getName() {
			return name;
		}

		public String getValue() {
			return value;
		}

		public void setValue(String value) {
			this.value = value;
		}

		public boolean isRequired() {
			return required;
		}

		/**
		 * The compiled pattern, or null when the parameter has none.
		 */
		public Pattern getPattern() {
			// The pattern is compiled on each call, so a bad pattern throws PatternSyntaxException
			// here, not in the constructor.
			return TextUtils.isEmpty(pattern) ? null : Pattern.compile(pattern);
		}
	}
}

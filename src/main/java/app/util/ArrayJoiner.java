package app.util;

import android.util.Patterns;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Joins values into text: column lists and form fields; and checks e-mail addresses.
 */
public class ArrayJoiner {
	/**
	 * A JSON object as form fields: {"a":1,"b":null} with prefix "m" gives m[a]=1&m[b]=.
	 */
	public static CharSequence join(String json, String prefix) throws JSONException {
		JSONObject object = new JSONObject(json);
		StringBuilder fields = new StringBuilder();
		for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
			String key = keys.next();
			if (fields.length() > 0) fields.append('&');
			fields.append(prefix).append('[').append(key).append("]=");
			if (!object.isNull(key)) fields.append(object.get(key));
		}
		return fields;
	}

	/**
	 * Comma-separated, e.g. for the columns of a SELECT.
	 */
	public static String join(String[] values) {
		return String.join(",", values);
	}

	public static boolean isValidEmail(String email) {
		return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
	}
}

package mobilepay.lib;

import android.net.Uri;

import java.util.Map;
import java.util.TreeMap;

/**
 * Builds a server URL; sign() adds "sig", the hash of the parameters as name=value in name order
 * followed by the secret.
 */
public class UrlBuilder {
	private final Uri.Builder builder;
	/**
	 * Sorted by name, so the signature does not depend on the order params were added.
	 */
	private final TreeMap<String, String> params = new TreeMap<String, String>();

	public UrlBuilder(Uri.Builder builder) {
		this.builder = builder;
	}

	public UrlBuilder addPath(String segment) {
		builder.appendPath(segment);
		return this;
	}

	public UrlBuilder addParam(String name, String value) {
		// A null value is left out of both the URL and the signature.
		if (value != null) {
			params.put(name, value);
			builder.appendQueryParameter(name, value);
		}
		return this;
	}

	public UrlBuilder sign(String secret) {
		StringBuilder sb = new StringBuilder();
		// No separator goes between pairs; e.g. b=2 and a=1 with secret s hash "a=1b=2s".
		for (Map.Entry<String, String> e : params.entrySet())
			sb.append(e.getKey()).append('=').append(e.getValue());
		sb.append(secret);
		// Params added after sign() are not covered by sig.
		builder.appendQueryParameter("sig", HashUtil.hash(sb.toString()));
		return this;
	}

	public Uri build() {
		return builder.build();
	}
}

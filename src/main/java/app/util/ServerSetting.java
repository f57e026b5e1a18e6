package app.util;

import java.net.URI;

/**
 * The setting that points the app at another server, such as the server stand-in on this
 * machine: the system property almemex.server (scheme, host and port, e.g.
 * http://127.0.0.1:8765) takes the place of the coded URL's host; the path stays. Without it the
 * coded URL is used.
 */
public class ServerSetting {
	public static final String PROPERTY = "almemex.server";

	public static String apply(String url) {
		String server = System.getProperty(PROPERTY);
		// Unset or empty keeps the coded URL.
		if (server == null || server.isEmpty()) return url;
		// Only the raw path is kept, so the query and fragment of url are dropped. A trailing
		// slash on the property doubles the slash.
		return server + URI.create(url).getRawPath();
	}
}

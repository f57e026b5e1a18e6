/*
 * Sends one HTTP request with retries and hands the result to subclass hooks. runSync calls
 * execute at least once and up to attempts times. Each try opens a fresh connection, buffers the
 * whole body and reports an IOException in Response.error instead of throwing it. A try whose
 * onResponse throws counts as failed, and the loop tries again. onPostExecute then gets the last
 * Response, and cancel disconnects whatever connection is live at that moment.
 */
package mobilepay.lib;

import android.content.Context;
import android.net.Uri;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;
import java.util.Map;

/**
 * One request to the payment server, tried up to Request.attempts times: a try fails when the
 * connection fails or onResponse throws. runSync/runAsync end in onPostExecute with the last response.
 */
public class HttpTask {
	/**
	 * Shared by all tasks; while it is null no User-Agent header is set.
	 */
	public static String userAgent;

	protected final Context context;
	/**
	 * Volatile because cancel() may run on another thread while execute is using the connection;
	 * execute clears it in finally.
	 */
	private volatile HttpURLConnection connection;

	public HttpTask(Context context) {
		this.context = context;
	}

	public static class Request {
		final String url;
		final Map<String, String> params;
		final int attempts;
		final int connectTimeout;
		final int readTimeout;
		final String method;

		public Request(String url, int attempts, int timeout) {
			this(url, null, attempts, timeout, timeout);
		}

		public Request(String url, Map<String, String> params, int attempts, int connectTimeout, int readTimeout) {
			this(url, params, attempts, connectTimeout, readTimeout, "GET");
		}

		public Request(String url, Map<String, String> params, int attempts, int connectTimeout, int readTimeout, String method) {
			this.url = url;
			this.params = params;
			this.attempts = attempts;
			this.connectTimeout = connectTimeout;
			this.readTimeout = readTimeout;
			// A null method becomes GET, and others are upper-cased, so "post" is sent as POST.
			this.method = method == null ? "GET" : method.toUpperCase();
		}
	}

	public static class Response {
		public int status;
		public InputStream body;
		public IOException error;
		Map<String, List<String>> headers;

		/**
		 * Names match case-insensitively and only the first value is returned; gives null when no
		 * headers were read or the name is absent.
		 */
		public String getHeader(String name) {
			if (headers != null)
				for (Map.Entry<String, List<String>> e : headers.entrySet())
					if (name.equalsIgnoreCase(e.getKey()) && !e.getValue().isEmpty())
						return e.getValue().get(0);
			return null;
		}
	}

	/**
	 * The server base: the coded host is replaced by the setting "server_url" of the library's
	 * preferences (by default the string mp_server_url, the stand-in payment server on this machine).
	 */
	protected Uri.Builder buildUri(String base) {
		String server = context.getSharedPreferences("com.fortumo.android.PREFS", Context.MODE_PRIVATE)
				.getString("server_url", BundleUtils.text(context, "server_url"));
		Uri target = Uri.parse(server);
		return Uri.parse(base).buildUpon().scheme(target.getScheme()).encodedAuthority(target.getEncodedAuthority());
	}

	protected String createSignature(String serviceId, String userId, String requestId, String secret) {
		return HashUtil.hash(serviceId + userId + requestId + secret);
	}

	private static String encode(Map<String, String> params) throws IOException {
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, String> e : params.entrySet()) {
			if (sb.length() > 0)
				sb.append('&');
			sb.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=').append(URLEncoder.encode(e.getValue(), "UTF-8"));
		}
		return sb.toString();
	}

	/**
	 * One try; a failed connection comes back as Response.error, the body is read whole.
	 */
	protected Response execute(Request request) {
		Response response = new Response();
		HttpURLConnection conn = null;
		try {
			String url = request.url;
			String query = request.params == null || request.params.isEmpty() ? null : encode(request.params);
			// Any method other than GET, e.g. POST or PUT, sends the params as a form body instead
			// of a query string.
			boolean post = !"GET".equals(request.method);
			// Joins with & when the URL already has a query, e.g. "/pay?a=1" and "b=2" give
			// "/pay?a=1&b=2".
			if (query != null && !post)
				url += (url.indexOf('?') < 0 ? "?" : "&") + query;
			conn = (HttpURLConnection) new URL(url).openConnection();
			// Published so that cancel() can disconnect it from another thread.
			connection = conn;
			conn.setConnectTimeout(request.connectTimeout);
			conn.setReadTimeout(request.readTimeout);
			conn.setRequestMethod(request.method);
			if (userAgent != null)
				conn.setRequestProperty("User-Agent", userAgent);
			if (post && query != null) {
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				OutputStream out = conn.getOutputStream();
				out.write(query.getBytes("UTF-8"));
				out.close();
			}
			response.status = conn.getResponseCode();
			response.headers = conn.getHeaderFields();
			// For status 400 and above the error stream is read, so the server's error body is
			// still available; when that stream is null, body stays null.
			InputStream in = response.status >= 400 ? conn.getErrorStream() : conn.getInputStream();
			if (in != null) {
				ByteArrayOutputStream data = new ByteArrayOutputStream();
				byte[] buffer = new byte[4096];
				int count;
				while ((count = in.read(buffer)) != -1)
					data.write(buffer, 0, count);
				in.close();
				// The body is copied into memory, so it stays readable after the disconnect in
				// finally.
				response.body = new ByteArrayInputStream(data.toByteArray());
			}
		} catch (IOException e) {
			response.error = e;
		} finally {
			if (conn != null)
				conn.disconnect();
			connection = null;
		}
		return response;
	}

	protected void runSync(Request request) {
		Response response = null;
		// An attempts value of zero or less still gives one try.
		for (int i = 0; i < Math.max(1, request.attempts); i++) {
			response = execute(request);
			if (response.error == null) {
				try {
					onResponse(response);
					// Stops at the first response that onResponse handles without throwing.
					break;
				} catch (IOException e) {
					response.error = e;
				}
			}
			Log2.Logger.debug("request failed (try " + (i + 1) + "): " + response.error);
		}
		// When every try failed, the error field of this last response holds the last exception.
		onPostExecute(response);
	}

	protected void runAsync(final Request request) {
		new Thread() {
			@Override
			public void run() {
				runSync(request);
			}
		}.start();
	}

	protected void onResponse(Response response) throws IOException {
	}

	protected void onPostExecute(Response response) {
	}

	public void cancel() {
		// The field is read once, so a clear in execute's finally between the check and the call
		// cannot make it null.
		HttpURLConnection conn = connection;
		if (conn != null)
			conn.disconnect();
	}
}

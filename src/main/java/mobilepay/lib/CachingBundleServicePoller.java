/*
 * Fetches the zip bundle of service configuration for one service and operator, unpacks each
 * service's XML into app storage and loads the result with ConfigLoader. fetchBundle keeps its
 * arguments in fields, builds a signed URL carrying locale, device and the cached bundle version,
 * and runs the request synchronously. onResponse saves and unpacks the zip on 200, keeps the
 * stored files on 304 and throws ServiceException on 404 or 403. In every other case it loads the
 * configuration into bundle. onPostExecute then reports success or failure to the listener.
 */
package mobilepay.lib;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Build;
import android.text.TextUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import mp.Analytics;
import mobilepay.lib.MsisdnProvider.OperatorInfo;
import payment.lib.model.ConfigLoader;
import payment.lib.model.ServiceFetcher;
import payment.lib.model.ServiceConfig;

public class CachingBundleServicePoller extends HttpTask {
	
	/**
	 * saveBundle changes this when the default zip already exists. cacheFiles and deleteBundle
	 * read this field, so from then on they use the renamed file.
	 */
	private String bundleName = "fortumo_bundle.zip";
	private ServiceConfig bundle = null;
	private ServiceFetcher.FetchListener listener;
	private String serviceId, secret;
	private OperatorInfo operatorInfo;
	private long startTime, endTime;
	/**
	 * saveBundle sets this when it writes to the per-service name; onResponse then removes that
	 * zip after unpacking.
	 */
	private boolean renamed;
	
	public CachingBundleServicePoller(Context context) {
		super(context);
	}
	
	private void deleteBundle() {
		String zipPath = context.getFilesDir().getAbsolutePath()
				+ File.separator + bundleName;
		File f = new File(zipPath);
		if (f.exists() && f.delete()) {
			Log2.Logger.debug("deleted bundle");
		} else {
			Log2.Logger.debug("Could not delete bundle");
		}
	}
	
	private void saveBundle(Response result) throws IOException {
		String zipPath = context.getFilesDir().getAbsolutePath()
				+ File.separator + bundleName;
		File f = new File(zipPath);
		if (f.exists()) {
			// Example: service id 42 gives the default name with _42 inserted before .zip. replace
			// swaps only the file name within the path.
			bundleName = "fortumo_bundle_" + serviceId + ".zip";
			zipPath = zipPath.replace("fortumo_bundle.zip", bundleName);
			renamed = true;
		}
		OutputStream out = new BufferedOutputStream(new FileOutputStream(zipPath), 4096);
		byte[] data = new byte[4096];
		int count;
		try {
			while ((count = result.body.read(data)) != -1) {
				out.write(data, 0, count);
			}
		} finally {
			out.close();
		}
	}
	
	private void storeVersion(Response result) {
		// The version comes from a response header and is stored per service and operator, so the
		// next buildUrl can send it back.
		String version = result.getHeader("Fortumo-BundleVersion");
		ConfigLoader.storeBundleVersion(context, serviceId, operatorInfo, version);
	}
	
	public void fetchBundle(ServiceFetcher.FetchListener listener, String serviceId,
			String secret, OperatorInfo info) {
		
		this.listener = listener;
		this.serviceId = serviceId;
		this.secret = secret;
		this.operatorInfo = info;
		
		String url = buildUrl(serviceId, secret);
		Request data = new Request(url, 1, 10000);
		startTime = System.currentTimeMillis();
		runSync(data);
    }
	
	@Override
	protected void onPostExecute(Response result) {
		try {
			// With no error but no loaded bundle, neither callback runs.
			if (bundle != null && result.error == null) {
				if (listener != null) {
					listener.onFetchSuccess(bundle);
				}
			} else {
				if (result.error != null) {
					if (listener != null) {
						listener.onFetchFailure(result.error);
					}
				}
			}
		} catch (Exception e) {
			Log2.logException(e);
			if (listener != null) {
				// A failure inside a callback becomes an IOException naming the exception class
				// and message.
				listener.onFetchFailure(new IOException(e.getClass().getName()
						+ ": " + e.getMessage()));
			} else {
				Log2.Logger.error("CachingBundleServicePoller.onPostExecute(Response) : listener is null");
			}
		}
	}
	
	private String buildUrl(String serviceId, String secret) {
		Resources res = context.getResources();
		Locale locale = res.getConfiguration().locale;
		String country = locale.getCountry();
		String language = locale.getLanguage();
		
		// Example: language EN and country us give en_US; an empty country gives en_.
		language = language.toLowerCase() + "_" + country.toUpperCase();
				
		UrlBuilder url = new UrlBuilder(buildUri("https://a.paylib.example/"));
		url.addPath("api");
		url.addPath("services");
		url.addPath("in-app-library");
		url.addPath("android");
		url.addPath(serviceId + ".zip");
		url.addParam("mcc", operatorInfo.getMcc());
		url.addParam("mnc", operatorInfo.getMnc());
		url.addParam("locale", language);
		url.addParam("brand", Build.BRAND);
		url.addParam("v", "9.1");
		url.addParam("os", "android");
		String user = MsisdnProvider.getUserId(context);
		url.addParam("user", user);
		if ("2".matches("[0-9]{1,3}-c")) {
			url.addParam("plugin", "corona");
		}
		if ("2".matches("[0-9]{1,3}-m")) {
			url.addParam("plugin", "marmalade");
		}
		if ("2".matches("[0-9]{1,3}-u")) {
			url.addParam("plugin", "unity");
		}
		
		String channel = Analytics.getChannel(context);
		if (channel != null) {
			url.addParam("channel", channel);
		}
		
		String cachedVersion = ConfigLoader.getBundleVersion(context, serviceId,
				operatorInfo);
		// Sending the cached version lets the server answer 304, which onResponse treats as not
		// modified.
		if (!TextUtils.isEmpty(cachedVersion)) {
			url.addParam("bundleversion", cachedVersion);
		}
		
		// sign is called only after every parameter has been added.
		url.sign(secret);
		return url.build().toString();
	}
	
	@Override
	protected void onResponse(Response result) throws IOException {
		endTime = System.currentTimeMillis();
		
		HashMap<String, String> info = new HashMap<String, String>();
		info.put("bundle fetch time (ms)", String.valueOf(endTime - startTime));
		Analytics.trackEventData("Service fetched", info);
		
		Log2.Logger.debug("resp received, status=" + result.status);
		try {
			if (result.status == 200) {
				saveBundle(result);
				// store the bundle version, then cache the files in the bundle
				storeVersion(result);
				cacheFiles();
				if (renamed) {
					deleteBundle();
				}
			} else if (result.status == 304) {
				// no modification
				Log2.Logger.debug("Bundle not modified, use the info stored on phone");
			} else if (result.status == 404) {
				// Throwing here skips the load at the end of this method, so no bundle is loaded.
				throw new ServiceException(true, 2, "Service not found.");
			} else if (result.status == 403) {
				throw new ServiceException(true, 1,
						"Wrong in-application secret.");
			} else {
				// Other statuses only log an event and still fall through to loading what is
				// already stored.
				Analytics.trackEvent("Fetching failed (reponse status not 200 or 304)");
			}
		} finally {
			if (result.body != null) {
				result.body.close();
			}
		}
		// Runs after 200, 304 and unhandled statuses, loading the configuration for the same
		// service, secret and operator.
		ConfigLoader loader = new ConfigLoader(this.context, serviceId, secret, operatorInfo);
		bundle = loader.load();
	}

	private static boolean isInsideDirectory(File base, File f) throws IOException {
		String basePath = base.getCanonicalPath();
		String path = f.getCanonicalPath();
		// The separator is appended so that a sibling such as files2 does not match a base named
		// files; the base itself also fails the test. Canonical paths resolve .. and links first.
		return path.startsWith(basePath.endsWith(File.separator) ? basePath : basePath + File.separator);
	}

	private void cacheFiles() throws IOException {
		// Each listed service's XML entry is copied to files/service/mcc/mnc under a fixed file
		// name, overwriting any earlier copy.
		List<String> servicesInBundle = BundleUtils.listServices(context, bundleName);
		OutputStream out = null;
		try {
			// cache all xmls of all services
			for (String service : servicesInBundle) {
				byte[] data = new byte[4096];
				InputStream in = BundleUtils.openEntry(context, bundleName, "/xml/" + service + ".xml");
				if (in != null) {
					String filePath = context.getFilesDir().getAbsolutePath()
							+ File.separator + service + File.separator + operatorInfo.getMcc()
							+ File.separator + operatorInfo.getMnc();
					File f = new File(filePath);
					// This is checked before mkdirs, so a service name that resolves outside the
					// files directory creates nothing and is skipped.
					if (!isInsideDirectory(context.getFilesDir(), f)) {
						Log2.Logger.error("Skipping service with invalid name in bundle");
						in.close();
						continue;
					}
					if (!f.exists()) {
						f.mkdirs();
					}
					filePath += File.separator + "FortumoService.xml";
					f = new File(filePath);
					if (!f.exists()) {
						// A false result only logs; the FileOutputStream below truncates the
						// existing file either way.
						if (!f.createNewFile()) {
							Log2.Logger.debug("Overwrting existing ServiceInfo.xml");
						}
					}
					out = new BufferedOutputStream(new FileOutputStream(f), 4096);
					int count;
					while ((count = in.read(data)) != -1) {
						out.write(data, 0, count);
					}
					out.close();
					// Cleared so the finally block does not close it a second time.
					out = null;
					in.close();
					// set locked to false if this had been blocked previously
					SharedPreferences prefs = context.getSharedPreferences("com.fortumo.android.PREFS", Context.MODE_PRIVATE);
					SharedPreferences.Editor editor = prefs.edit();
					// The lock flag is keyed by service, mcc and mnc, matching the directory just
					// written.
					editor.putBoolean("bundle_version_" + service + "_"
							+ operatorInfo.getMcc() + "_" + operatorInfo.getMnc()
							+ "_locked", false);
					PrefsEditor.save(editor);
				}
			}
		} catch (IOException e) {
			Log2.Logger.error("something went wrong while caching...");
			Log2.Logger.error(e.getClass().getSimpleName());
			// The fetch fails, so the config is not loaded from files left missing or partial, and
			// no bundle version is kept, so the next fetch downloads the bundle again.
			ConfigLoader.storeBundleVersion(context, serviceId, operatorInfo, null);
			throw e;
		} finally {
			if (out != null) {
				out.close();
			}
		}
	}
}

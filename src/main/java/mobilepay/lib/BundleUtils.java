package mobilepay.lib;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * The library's bundled texts and images (app resources named "mp_" + key, in values/payment.xml and
 * drawable/), sizes in dp, and the service bundle zip kept in the app's files.
 */
public class BundleUtils {

	/**
	 * Looks the resource up by name, "mp_" + key; 0 means the app has none of that type.
	 */
	private static int resource(Context context, String key, String type) {
		return context.getResources().getIdentifier("mp_" + key, type, context.getPackageName());
	}

	/**
	 * The text of key formatted with args; the key itself when the library has no such text.
	 */
	public static String text(Context context, String key, Object... args) {
		int id = resource(context, key, "string");
		// A missing text falls back to the key, so the screen shows the key instead of failing.
		if (id == 0) {
			Log2.Logger.warn("no text for " + key);
			return key;
		}
		// With no args the text is used as is, so a literal "%" in it is not treated as a format.
		return args.length == 0 ? context.getString(id) : context.getString(id, args);
	}

	public static String getString(Context context, String key, String[] args) {
		return text(context, key, (Object[]) args);
	}

	/**
	 * The image of that name, or null when the library has none.
	 */
	public static Drawable drawable(Context context, String name) {
		int id = resource(context, name, "drawable");
		return id == 0 ? null : context.getResources().getDrawable(id);
	}

	public static Drawable getDrawable(Context context, String name) {
		return drawable(context, name);
	}

	public static int dpToPx(Context context, float dp) {
		Resources res = context.getResources();
		// Rounded to whole pixels: 10 dp at density 1.5 gives 15 px, and 1.5 dp at density 2.0
		// gives 3 px.
		return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, res.getDisplayMetrics()));
	}

	public static int dp(Context context, int dp) {
		return dpToPx(context, dp);
	}

	/**
	 * The texts are app resources, so they already follow the language of the configuration.
	 */
	public static void applyLanguage(Activity activity) {
	}

	/**
	 * The payment screen keeps the translucent theme it sets itself; nothing to add.
	 */
	public static void applyTheme(Activity activity) {
	}

	/**
	 * Matches "xml/NAME.xml" with or without a leading slash; NAME holds no slash, so files in
	 * subfolders of xml/ are not listed.
	 */
	private static final Pattern SERVICE_ENTRY = Pattern.compile("/?xml/([^/]+)\\.xml");

	/**
	 * Names of the services in the bundle zip (entries "xml/NAME.xml").
	 */
	public static List<String> listServices(Context context, String zipName) throws IOException {
		List<String> services = new ArrayList<String>();
		// A missing zip throws here, while openEntry returns null for it.
		ZipFile zip = new ZipFile(new File(context.getFilesDir(), zipName));
		try {
			for (Enumeration<? extends ZipEntry> e = zip.entries(); e.hasMoreElements();) {
				Matcher m = SERVICE_ENTRY.matcher(e.nextElement().getName());
				if (m.matches())
					services.add(m.group(1));
			}
		} finally {
			// Closed even when reading the entries throws.
			zip.close();
		}
		return services;
	}

	/**
	 * The content of one entry of the bundle zip, or null when the zip or the entry is missing.
	 */
	public static InputStream openEntry(Context context, String zipName, String path) throws IOException {
		File file = new File(context.getFilesDir(), zipName);
		if (!file.exists())
			return null;
		ZipFile zip = new ZipFile(file);
		try {
			ZipEntry entry = zip.getEntry(path);
			// A path given with a leading slash also finds an entry stored without one.
			if (entry == null && path.startsWith("/"))
				entry = zip.getEntry(path.substring(1));
			if (entry == null)
				return null;
			// The entry is copied into memory, so the returned stream stays readable after the zip
			// is closed below.
			InputStream in = zip.getInputStream(entry);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] data = new byte[4096];
			int count;
			while ((count = in.read(data)) != -1)
				out.write(data, 0, count);
			in.close();
			return new ByteArrayInputStream(out.toByteArray());
		} finally {
			zip.close();
		}
	}
}

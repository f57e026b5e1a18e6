/*
 * Static helpers over Android device and package state: permission checks, package and version
 * lookups, free-storage thresholds, screen size classes, FileProvider URIs, device id composition
 * and process restart. Storage checks measure the directory returned by
 * StorageHelperKt.getAccessibleStorageDir. restartApp builds a restart intent, starts it and then
 * exits the process, so nothing after that call runs.
 */
package app.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.StatFs;
import android.provider.Settings;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import app.content.BaseComponentHolder;
import app.res.DimenRes;

import java.io.File;

public class DeviceUtils {
	public static boolean hasPermission(Context context, String permission) {
		return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
	}

	/** Returns 0 if info not found */
	public static int getVersionCode(Context context) {
		// Returned when the package info lookup fails; the exception is only printed.
		int versionCode = 0;
		try {
			versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return versionCode;
	}

	public static Double getFreeSpaceMb(File dir) {
		try {
			StatFs fs = new StatFs(dir.getPath());
			Long bytes = (long) fs.getBlockSize() * (long)fs.getAvailableBlocks();
			// Integer division truncates to whole mebibytes before conversion, e.g. 3.5 MiB of
			// free space gives 3.0.
			return (double) (bytes / (1024L * 1024L));
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public static String getDeviceId(Context context) {
		String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		String suffix = BaseComponentHolder.getComponent().deviceIdSuffix();
		// Keeps at most the first nine characters of ANDROID_ID and appends the suffix from the
		// component.
		return (androidId.length() > 9 ? androidId.substring(0, 9) : androidId) + suffix;
	}

	public static Uri getFileProviderUri(Context context, File file) {
		// getUriForFile throws when no FileProvider with this package-based authority covers the
		// file.
		String authority = context.getApplicationContext().getPackageName() + ".fileProvider";
		return FileProvider.getUriForFile(context, authority, file);
	}

	public static Uri getFileProviderUriForPath(Context context, String path) {
		return getFileProviderUri(context, new File(path));
	}

	public static String getInstallerPackage(Context context) {
		return context.getPackageManager().getInstallerPackageName(context.getPackageName());
	}

	public static int getScreenSizeDp(Context context) {
		Resources resources = context.getResources(); 
		// Longer side of the current configuration in dp, the same in either orientation.
		return Math.max(resources.getConfiguration().screenWidthDp, resources.getConfiguration().screenHeightDp);
	}

	public static Intent createRestartIntent(Context context, Class activity) {
		Intent intent = new Intent(context, activity);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// NEW_TASK lets the intent start from a non-activity context; the "is_restart" extra marks
		// the launch as a restart.
		intent.putExtra("is_restart", true);
		return intent;
	}

	public static int getSdkVersion() {
		return android.os.Build.VERSION.SDK_INT;
	}

	public static int getSmallestScreenWidthDp(Context context) {
		Resources resources = context.getResources();
		int value = resources.getConfiguration().smallestScreenWidthDp;
		// A smallest width of 0 is treated as an emulator that did not report one.
		boolean emulator = value == 0;

		if (emulator)
			return (int) Math.ceil(resources.getDimension(DimenRes.fallbackSmallestWidth) / resources.getDisplayMetrics().density);
		else
			return value;
	}

	public static boolean isPackageInstalled(Context context, String packageName) {
		try {
			context.getPackageManager().getApplicationInfo(packageName, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	public static boolean isPhone(Context context) {
		// Uses the smallest width, under 600 dp, so rotating the device does not change the
		// result.
		return getSmallestScreenWidthDp(context) < 600;
	}

	public static boolean hasMultipleStorages(Context context) {
		// Two or more storage directories count as multiple.
		return StorageHelperKt.listStorageDirs(context).size() >= 2; 
	}

	public static boolean isStorageCritical(Context context) {
		// Below KitKat the check is skipped and reports false; Build.VERSION.SDK is the string
		// form, parsed here.
		if (Integer.valueOf(android.os.Build.VERSION.SDK) < android.os.Build.VERSION_CODES.KITKAT)
			return false;
		Double freeSpaceMb = DeviceUtils.getFreeSpaceMb(new File(StorageHelperKt.getAccessibleStorageDir(context)));
		if (freeSpaceMb == null)
			return false;
		// Critical below 25 MB; isStorageLow uses the same measurement with a 100 MB limit, so
		// every critical state is also low.
		return freeSpaceMb < 25.0;
	}

	public static boolean isStorageLow(Context context) {
		if (Integer.valueOf(android.os.Build.VERSION.SDK) < android.os.Build.VERSION_CODES.KITKAT)
			return false;
		Double freeSpaceMb = DeviceUtils.getFreeSpaceMb(new File(StorageHelperKt.getAccessibleStorageDir(context)));
		if (freeSpaceMb == null)
			return false;
		return freeSpaceMb < 100.0;
	}

	public static boolean isUsbConnected(Context context) {
		// Registering a null receiver for this sticky broadcast only returns its last intent and
		// keeps no registration.
		Intent intent = context.registerReceiver(null, new IntentFilter("android.hardware.usb.action.USB_STATE"));
		if (intent == null)
			return false;
		return intent.getExtras().getBoolean("connected", false);
	}

	public static void openAppSettings(Context context) {
		Intent intent = new Intent();
		intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
		intent.setData(Uri.fromParts("package", context.getPackageName(), null));
		context.startActivity(intent);
	}
	
	public static boolean isPermissionPermanentlyDenied(Activity activity, String permission) {		
		// A permission that is not granted and has no rationale to show is treated as permanently
		// denied; a granted one never is.
		if (hasPermission(activity, permission))
			return false;
		if (!activity.shouldShowRequestPermissionRationale(permission)) 
			return true; 
		return false;
	}

	public static void launchAndExit(Context context, Intent intent) {
		context.startActivity(intent);
		// An activity context is finished first; the process then exits with status 0 right after
		// the start request.
		if (context instanceof Activity)
			((Activity) context).finish();
		
		Runtime.getRuntime().exit(0); 
	}
	
	public static void restartApp(Context context, Class activity) {
		launchAndExit(context, createRestartIntent(context, activity));
	}

	public static void runOnMainThread(Runnable runnable) {
		// Posts to the main looper's queue, so the runnable runs later even when this is called on
		// the main thread.
		new Handler(Looper.getMainLooper()).post(runnable);
	}
}

/*
 * Base path builders. Instance state and tutorial state live in the app's internal files
 * directory, while temporary and panorama images live under the accessible storage root. Helpers
 * that concatenate return paths ending in "/"; those built with joinPath do not.
 */
package app.util;

import android.content.Context;

import java.io.File;

public class FilePaths {
	protected static String joinPath(String first, String second) {
		// File joins the two parts with a single separator.
		return new File(first, second).toString();
	}

	public static String getStorageRoot(Context context) {
		return StorageHelperKt.getAccessibleStorageDir(context) + "/";
	}

	public static String getDirOrDefault(Context context, String dir) {
		// A null or non-existent directory falls back to the storage root; an existing one is
		// returned as given, so callers that append names need it to end in "/".
		if (dir == null || !FileUtils.fileExists(dir))
			return getStorageRoot(context);
		return dir;
	}

	public static String getInstanceStatePath(Context context, Class<?> scope, String fileName) {
		return FilePaths.joinPath(FilePaths.getInstanceStateDirFor(context, scope), fileName);
	}

	public static String getInstanceStateDir(Context context) {
		return FilePaths.joinPath(FilePaths.getFilesDirPath(context), "InstanceState");
	}

	public static String getInstanceStateDirFor(Context context, Class<?> scope) {
		// One folder per scope class, named by its fully qualified class name.
		return FilePaths.joinPath(FilePaths.getInstanceStateDir(context), scope.getName());
	}

	public static String getFilesDirPath(Context context) {
		return context.getFilesDir().getAbsolutePath();
	}

	public static String getPanoDir(Context context) {
		return getTemporaryImagesDir(context) + "Pano/";
	}

	public static  String getImageFileName(String prefix, int index) {
		return prefix + index + ".jpg";
	}

	public static String getTemporaryImagesDir(Context context) {
		return getStorageRoot(context) + "TemporaryImages/";
	}

	public static String getTutorialStatePath(Context context) {
		return FilePaths.getFilesDirPath(context) + "/tutorialState";
	}
}

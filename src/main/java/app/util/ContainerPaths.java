/*
 * Builds storage paths for container readings and their measurements, looking up bill-of-lading
 * and reading records by id through the app component's stores. Two trees are kept. Preview
 * thumbnails go under the internal files directory as Thumbnails/<bill of lading name>/<reading
 * name>/. Measurement files go under a base directory (a drive path or the storage root) as
 * <sanitized bill of lading name>/<sanitized reading name>/. A reading with no bill of lading id
 * skips the bill of lading folder in both trees. Preview JPEGs are decoded down to the preview
 * dimension and written into the thumbnail tree.
 */
package app.util;

import android.content.Context;
import android.graphics.Bitmap;

import app.content.AppComponentHolder;
import app.geometry.Measurement;
import app.geometry.Reading;
import app.geometry.Toggle;

import ee.almeMexContainer.R;

import java.io.File;

import org.opencv.core.Mat;
import org.opencv.imgproc.Imgproc;

public class ContainerPaths extends FilePaths {
	
	/**
	 * Thumbnails live in internal files storage, grouped by the bill of lading's name.
	 */
	public static String getThumbnailDir(Context context, Toggle billOfLading) {
		// The bill of lading name is used as is here, unlike the sanitized name in the measurement
		// file tree.
		return FilePaths.getFilesDirPath(context) + "/Thumbnails/" + billOfLading.getName() + "/";
	}
	
	public static String getMeasurementImagePath(Context context, Measurement measurement) {
		// Preview path in the thumbnail tree; it always ends in .jpg, whatever the measurement's
		// own file extension.
		return getContainerDirForIndex(context, measurement.getContainerId()) + measurement.getPictureName() + ".jpg";
	}
	
	/** Save the preview of container image */
	public static void saveContainerPreview(Context context, String filePath, Measurement measurement) {
		// The preview dimension bounds the decode on both axes, so the source is sampled down
		// before it is written as JPEG.
		int size = (int) context.getResources().getDimension(R.dimen.resultsActivity_pileList_preview_size);
		Bitmap bitmap = FileUtils.decodeSampledBitmapBounds(filePath, size, size);
		FileUtils.saveJpeg(bitmap, getMeasurementImagePath(context, measurement));
	}

	public static Mat resizeForPreview(Context context, Mat source) {
		Mat bitmapMat = new Mat();
		float size = context.getResources().getDimension(R.dimen.resultsActivity_pileList_preview_size);
		// One scale for both axes keeps the aspect ratio and makes the longer side equal the
		// preview size; e.g. size 200 with an 800x400 source gives scales 0.25 and 0.5, min 0.25,
		// result 200x100.
		double xSize = size / source.cols();
		double ySize = size / source.rows();
		double scale = Math.min(xSize, ySize);
		// An empty Size makes resize derive the output size from the scale factors.
		Imgproc.resize(source, bitmapMat, new org.opencv.core.Size(), scale, scale, Imgproc.INTER_LINEAR);  
		return bitmapMat;
	}

	public static String getContainerDirForIndex(Context context, int containerId) {
		// Looks the reading up by id in the containers store, then builds the same layout as
		// getContainerDir.
		Reading reading = AppComponentHolder.getComponent().containers().get(containerId);
		return getThumbnailDirForIndex(context, reading.getBillOfLadingId()) + reading.getName() + "/";
	}
	
	public static String getContainerDir(Context context, Reading reading) {
		return getThumbnailDirForIndex(context, reading.getBillOfLadingId()) + reading.getName() + "/";
	}
	
	/** Active container image directory inside "TemporaryImages" */ 
	public static String getActiveDir(Context context) {
		return FilePaths.getTemporaryImagesDir(context) + "Active/";
	}

	public static String getActiveContainerImagePath(Context context) {
		return getActiveDir(context) + "activeContainer.jpg";
	}

	private static String getDirForBolIdWithSuffix(Context context, Integer billOfLadingId, String suffix) {
		Toggle billOfLading = AppComponentHolder.getComponent().bolStore().get(billOfLadingId);
		return getBolDirWithSuffix(context, billOfLading, suffix); 
	} 

	public static String getBolDir(Context context, Toggle billOfLading) {
		return getBolDirWithSuffix(context, billOfLading, null); 
	}

	private static String getBolDirWithSuffix(Context context, Toggle billOfLading, String suffix) {
		// Falls back to the storage root when the suffix is null or not an existing path; the bill
		// of lading name is sanitized before use as a folder.
		return getDirOrDefault(context, suffix) + FileUtils.sanitizeFileName(billOfLading.getName()) + "/";
	}
	
	public static String getContainerPathForIndex(Context context, int containerId) {
		return getContainerPathWithSuffix(context, AppComponentHolder.getComponent().containers().get(containerId), null);
	}

	public static String getContainerPathForIndexWithSuffix(Context context, int containerId, String suffix) {
		return getContainerPathWithSuffix(context, AppComponentHolder.getComponent().containers().get(containerId), suffix);
	}
	
	public static String getContainerPath(Context context, Reading reading) {
		return getContainerPathWithSuffix(context, reading, null); 
	}
	
	public static String getContainerPathWithSuffix(Context context, Reading reading, String suffix) {
		String containerDir; 
		// A reading without sort order sits directly in the base directory, with no bill of lading
		// folder.
		if (reading.getBillOfLadingId() == null)
			containerDir = getDirOrDefault(context, suffix);
		else
			containerDir = getDirForBolIdWithSuffix(context, reading.getBillOfLadingId(), suffix); 
		return containerDir + FileUtils.sanitizeFileName(reading.getName()) + "/";
	}
	
	public static File getContainerDbFile(Context context) {
		return context.getDatabasePath("ContainerDB");
	}

	public static String getMeasurementFilePath(Context context, Measurement measurement) {
		// The measurement's drive path is the base directory, and getDirOrDefault falls back to
		// the storage root when it is null or does not exist. E.g. picture name "p1" with
		// extension "png" ends in ".../<reading>/p1.png".
		return getContainerPathForIndexWithSuffix(context, measurement.getContainerId(), measurement.getDrivePath())
				+ measurement.getPictureName() + "." + measurement.getExtension();
	}

	/**
	 * Same file name as getMeasurementFilePath but under a caller-chosen parent, which needs a
	 * trailing separator because it is concatenated directly.
	 */
	public static String getMeasurementFilePathIn(Measurement measurement, String parentPath) {
		return parentPath + measurement.getPictureName() + "." + measurement.getExtension();
	}

	public static String getThumbnailDirForIndex(Context context, Integer billOfLadingId) {
		// A reading without sort order has its folder directly under Thumbnails, as
		// getContainerPathWithSuffix puts it directly in the base directory.
		if (billOfLadingId == null)
			return FilePaths.getFilesDirPath(context) + "/Thumbnails/";
		Toggle billOfLading = AppComponentHolder.getComponent().bolStore().get(billOfLadingId);
		return getThumbnailDir(context, billOfLading);
	}
}

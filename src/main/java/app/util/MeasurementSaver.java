/*
 * Saves a measurement in a fixed order. It fills default fields, writes the record through the
 * measurement repository, optionally stores its summaries, then moves or copies the picture and
 * places or regenerates the preview. The target picture path is derived from the measurement's
 * container, drive path and picture name, so those fields must be set before calling. The file
 * steps run only after the repository write.
 */
package app.util;

import android.content.Context;

import app.content.AppComponentHolder;
import app.geometry.Measurement;
import app.geometry.Summary;

import java.util.List;
import java.util.UUID;

public class MeasurementSaver {
	private static void moveMeasurementFiles(Context context, Measurement measurement, String oldPicturePath, String oldImagePath, boolean copy) {
		String measurementPath = ContainerPaths.getMeasurementFilePath(context, measurement);
		// Differing paths mean the target folder or file name changed.
		boolean nameChanged = !oldPicturePath.equals(measurementPath);

		boolean move = nameChanged && !copy;
		boolean movePicture = move && oldImagePath != null;
		// Traced cases: a changed path without copying moves the picture, and also the preview if
		// an old one exists. Copying always copies the picture and regenerates the preview. An
		// unchanged path with an old preview does nothing, and no old preview always regenerates
		// it from the new picture.
		boolean updatePicture = copy || oldImagePath == null;

		if (move) {
			FileUtils.moveFileOrThrow(oldPicturePath, measurementPath);
		} else if (copy) {
			FileUtils.copyFileOrThrow(oldPicturePath, measurementPath);
		}
		
		if (movePicture) {
			FileUtils.moveFileOrThrow(oldImagePath, ContainerPaths.getMeasurementImagePath(context, measurement));
		} else if (updatePicture) {
			ContainerPaths.saveContainerPreview(context, measurementPath, measurement); 
		}
	}

	private static void saveMeasurementLists(Measurement measurement, List<Summary> summaries) {
		AppComponentHolder.getComponent().summaryRepository().saveDetections(measurement, summaries);
	}

	private static void initMeasurementDefaults(Context context, Measurement measurement) {
		measurement.setVersionCode(DeviceUtils.getVersionCode(context));
		if (measurement.getUuid() == null)
			measurement.setUuid(UUID.randomUUID().toString());
		// Every save resets the upload status and attempt count to zero; an existing UUID is kept.
		measurement.setUploaded(0);
		measurement.setUploadAttempts(0); 
	}

	private static void persistMeasurement(Measurement measurement, boolean isNewMeasurement) {
		// A null or zero hash is reported, but the measurement is still saved.
		if (measurement.getImageHash() == null || measurement.getImageHash() == 0) {
			CrashReporter.reportException(new RuntimeException("Saving measurement with invalid hash: " + measurement.getImageHash()));
		}
		AppComponentHolder.getComponent().measurementRepository().putMeasurement(measurement, isNewMeasurement);
	}

	public static void saveMeasurement(Context context, Measurement measurement, List<Summary> summaries, String oldPicturePath, String oldImagePath, boolean movePictures, boolean isNewMeasurement) {
		initMeasurementDefaults(context, measurement);
		persistMeasurement(measurement, isNewMeasurement);

		saveMeasurementLists(measurement, summaries);
		moveMeasurementFiles(context, measurement, oldPicturePath, oldImagePath, movePictures);
	}

	public static void saveMeasurementWithFiles(Context context, Measurement measurement, String oldPicturePath, String oldImagePath, boolean movePictures) {
		initMeasurementDefaults(context, measurement);
		// The movePictures flag is passed on as the new-measurement flag, and the files are moved
		// rather than copied.
		persistMeasurement(measurement, movePictures);

		moveMeasurementFiles(context, measurement, oldPicturePath, oldImagePath, false);
	}
}

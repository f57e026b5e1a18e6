package measure.results

import android.app.Activity
import android.content.Intent
import app.content.AppComponentHolder
import app.geometry.Measurement
import app.ui2.DialogUtils
import app.util.ContainerPaths
import app.util.DeviceUtils
import app.util.FileUtils
import app.util.MeasurementSaver
import app.util.renderMeasurement
import ee.almeMexContainer.R
import ee.almemex.ContainerSettingsActivity
import ee.almemex.MeasurePictureActivity
import ee.almemex.api.upload.UploadService
import measure.MeasureIntention
import java.io.File

/**
 * What can be done with one saved pile, shared by the results list and the pile view: measure it,
 * edit its settings, delete it and send its picture. The activity hands its results to
 * onActivityResult.
 */
class PileActions(private val activity: Activity) {

    fun measure(measurement: Measurement, intention: MeasureIntention) {
        val intent = Intent(activity, MeasurePictureActivity::class.java)
        intent.putExtra("measure_intention", intention)
        intent.putExtra("measurement", measurement.copy())
        activity.startActivityForResult(intent, REQUEST_MEASURE)
    }

    fun editSettings(measurement: Measurement) {
        val intent = Intent(activity, ContainerSettingsActivity::class.java)
        intent.putExtra("measure_intention", MeasureIntention.EDIT_SETTINGS_ONLY)
        intent.putExtra("measurement", measurement.copy())
        activity.startActivityForResult(intent, REQUEST_SETTINGS)
    }

    /**
     * Returns the measurement that measuring or the settings saved, or null when nothing changed.
     */
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Measurement? {
        // MeasurePictureActivity answers 1 when the picture could not be loaded, 3 when its size
        // could not be read.
        if (requestCode == REQUEST_MEASURE && (resultCode == 1 || resultCode == 3)) {
            // 1 and 3 differ from RESULT_OK (-1), so after the message the check below still
            // returns null.
            DialogUtils.showMessageDialog(activity, R.string.image_could_not_be_read, true).show()
        }
        if (resultCode != Activity.RESULT_OK || data == null) return null
        // A RESULT_OK reply must carry the "measurement" extra; a null extra fails the non-null
        // cast.
        val measurement = data.getSerializableExtra("measurement") as Measurement
        if (requestCode == REQUEST_SETTINGS) {
            // Saved here only for REQUEST_SETTINGS; a REQUEST_MEASURE result is only returned.
            saveSettings(measurement)
        }
        return measurement
    }

    /**
     * The stored row still holds the old name and container, so the files are moved from there.
     * The logs stay as they are and the api id is kept; the pile is uploaded again.
     */
    private fun saveSettings(measurement: Measurement) {
        val component = AppComponentHolder.getComponent()
        // id!! throws when the measurement has no id.
        val old = component.measurementStore().get(measurement.id!!)
        // Detections and paths are taken from the old row before saveMeasurement rewrites it.
        MeasurementSaver.saveMeasurement(activity, measurement, component.getDetectionStore().getDetections(old),
                ContainerPaths.getMeasurementFilePath(activity, old), ContainerPaths.getMeasurementImagePath(activity, old),
                false, true)
        UploadService.launch(activity)
    }

    /**
     * After confirmation the piles are marked deleted and not uploaded, so the next upload tells
     * the server.
     */
    fun delete(measurements: List<Measurement>, onDeleted: () -> Unit) {
        val message = activity.getString(R.string.results_delete_confirm, measurements.size)
        DialogUtils.showConfirmDialog(activity, message) {
            val store = AppComponentHolder.getComponent().measurementStore()
            for (measurement in measurements) {
                measurement.uploaded = 0
                store.putMeasurement(measurement, true)
                // The reset upload flag is written first, then the pile is marked deleted.
                store.deleteMeasurement(measurement)
            }
            // One upload launch for the whole batch, after every pile is marked.
            UploadService.launch(activity)
            onDeleted()
        }.show()
    }

    /**
     * The engraved picture is rendered into the cache, the original is sent from where it is kept.
     */
    fun send(measurement: Measurement, engraved: Boolean) {
        var path = ContainerPaths.getMeasurementFilePath(activity, measurement)
        if (engraved) {
            // The cache file is named after the picture, so sending the same pile again overwrites
            // it.
            path = File(activity.cacheDir, measurement.pictureName + ".jpg").path
            FileUtils.saveJpeg(renderMeasurement(activity, measurement), path)
        }
        val intent = Intent(Intent.ACTION_SEND)
        intent.type = "image/jpeg"
        intent.putExtra(Intent.EXTRA_STREAM, DeviceUtils.getFileProviderUriForPath(activity, path))
        // The app that receives the content Uri needs read permission on it.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.results_send_title)))
    }

    companion object {
        /**
         * The hosting activity must not use 1 or 2 as request codes for anything else, and must
         * pass these results on unchanged.
         */
        const val REQUEST_MEASURE = 1
        const val REQUEST_SETTINGS = 2
    }
}

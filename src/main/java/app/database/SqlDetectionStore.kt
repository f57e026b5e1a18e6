/*
 * Stores a measurement's detections through the provider's log detection URI. Loading queries the
 * rows for a measurement id and maps each row to a Summary. Saving deletes every existing row for
 * that id and bulk-inserts the new list, so the stored set is replaced rather than merged.
 */
package app.database

import android.content.ContentValues
import android.content.Context
import app.geometry.Measurement
import app.geometry.Summary
import ee.almemex.db.MyContentProvider

class SqlDetectionStore(private val context: Context) : DetectionStore {

    /**
     * The column indexes start at 1 and follow getLogDetectionColumns() order; index 0 is not
     * read.
     */
    private fun queryByMeasurement(measurementId: Int): ArrayList<Summary> {
        val cursor = context.contentResolver.query(
            MyContentProvider.CONTENT_URI_LOG_DETECTION,
            ContainerDatabaseHelper.getLogDetectionColumns(),
            "measurement_id = $measurementId",
            null, null)!!

        val items = cursor.mapRows {
            Summary().apply {
                // The measurement id comes from the argument rather than from the cursor.
                setMeasurementId(measurementId)
                x = it.getInt(1)
                y = it.getInt(2)
                pixelRadius = it.getDouble(3)
                cmRadius = it.getDouble(4)
                // qr_code and qr_size are read with null checks, so a detection without a QR code
                // keeps nulls in those fields.
                qrCode = it.getStringOrNull(5)
                qrSize = it.getDoubleOrNull(6)
            }
        }

        // Closed only after mapRows has built every Summary, so no row is read from a closed
        // cursor.
        cursor.close()
        return items
    }


    override fun getDetections(measurement: Measurement): List<Summary> =
        queryByMeasurement(measurement.id)


    override fun saveDetections(measurement: Measurement,
                                detections: List<Summary>) =
        replaceDetections(measurement.id, detections)


    private fun replaceDetections(measurementId: Int, detections: List<Summary>) {
        // Because the delete comes first, an empty detections list simply clears the measurement's
        // rows.
        context.contentResolver.delete(
            MyContentProvider.CONTENT_URI_LOG_DETECTION,
            "measurement_id = $measurementId",
            null)

        context.contentResolver.bulkInsert(
            MyContentProvider.CONTENT_URI_LOG_DETECTION,
            detections.map {
                ContentValues().apply {
                    put("measurement_id", measurementId)
                    // This has to mirror the reads in queryByMeasurement.
                    put("x", it.x)
                    put("y", it.y)
                    put("pixel_radius", it.pixelRadius)
                    // A null cmRadius is saved as 0.0, so it comes back as 0.0 rather than
                    // null.
                    put("cm_radius", it.cmRadius ?: 0.0)
                    put("qr_code", it.qrCode)
                    put("qr_size", it.qrSize)
                }
            }.toTypedArray())
    }
}

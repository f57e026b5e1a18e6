/*
 * Turns one Measurement into a flat JSON string with one key per field, under the server's names.
 * Both timestamps are formatted through DateUtils, and each absent value is written as JSON null
 * instead of being left out.
 */
package ee.almemex.api.upload

import android.content.Context
import app.geometry.Measurement
import app.sync.DateUtils
import org.json.JSONObject
import java.util.Calendar

/**
 * The measurement's fields as the JSON object whose keys MeasurementUploadTask sends as the form
 * fields measurement[key]; a null value goes as an empty field.
 */
object UploadJson {
    @JvmStatic
    fun buildMeasurementJson(context: Context, measurement: Measurement): String {
        val json = JSONObject()
        // JSONObject.put with a null value removes the key, so nulls become JSONObject.NULL and
        // each key stays present.
        val put = { key: String, value: Any? -> json.put(key, value ?: JSONObject.NULL) }
        put("uuid", measurement.uuid)
        put("container_id", measurement.containerId)
        // Some keys differ from the property names: name comes from pictureName,
        // wood_characteristic_id from assortmentId, reference_type from refType and qr_size from
        // qrSizeReal.
        put("name", measurement.pictureName)
        put("extension", measurement.extension)
        put("volume", measurement.volume)
        put("log_count", measurement.logCount)
        put("average_diameter", measurement.averageDiameter)
        put("coef", measurement.coef)
        put("width", measurement.width)
        put("height", measurement.height)
        put("log_length", measurement.logLength)
        put("timber_type", measurement.timberType)
        put("wood_characteristic_id", measurement.assortmentId)
        put("formula", measurement.formula)
        put("type", measurement.type)
        put("reference_type", measurement.refType)
        put("ref_size", measurement.refSize)
        put("qr_size", measurement.qrSizeReal)
        put("comment", measurement.comment)
        put("device_angle", measurement.deviceAngle)
        put("detector_id", measurement.detectorId)
        put("deleted", measurement.deleted)
        put("measured", measurement.measured)
        put("version_code", measurement.versionCode)
        // A null date skips formatDate and goes out as null.
        put("taken_at", measurement.dateTaken?.let { formatDate(it) })
        put("measured_at", measurement.dateMeasured?.let { formatDate(it) })
        return json.toString()
    }

    /**
     * The millisecond time is placed in a Calendar in the device's default time zone before
     * DateUtils formats it.
     */
    private fun formatDate(millis: Long): String =
        DateUtils.formatIso8601(Calendar.getInstance().apply { timeInMillis = millis })
}

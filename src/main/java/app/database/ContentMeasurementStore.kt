/*
 * Stores and loads Measurement objects through the Android content resolver, always against
 * MyContentProvider.measurementUri. Writes turn a measurement into ContentValues through
 * getContentValues, either directly in upsert or as queued ContentProviderOperations in
 * updateMeasurements. Reads query with the projection from
 * ContainerDatabaseHelper.getMeasurementColumns and copy each row into a Measurement by column
 * position in fillFromCursor, so that projection's order and its 44-column width must match the
 * reads there. Deleting only sets the deleted flag, and the count and list queries choose whether
 * flagged rows are included.
 */
package app.database

import android.content.ContentProviderOperation
import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import app.geometry.Measurement
import ee.almemex.db.MyContentProvider

class ContentMeasurementStore(val context: Context) : MeasurementStore {
    /**
     * Soft delete: the row stays in the table with deleted = 1. Afterwards it is still returned by
     * get and getMeasurementsForContainer, but skipped by countMeasurements(false) and
     * getMeasurementsFiltered(false).
     */
    override fun deleteMeasurement(measurement: Measurement) {
        context.contentResolver.update(MyContentProvider.measurementUri, ContentValues().apply { put("deleted", 1) }, "_id = ${measurement.id}", null)
    }

    /**
     * Returns ids of rows that are neither uploaded nor preexisting, ordered by upload_attempts
     * and then date_taken. A row with 0 attempts taken later comes before a row with 2 attempts
     * taken earlier. The !! turns a null cursor into a NullPointerException.
     */
    override val measurementIds: List<Int> get() {
        val c = context.contentResolver.query(MyContentProvider.measurementUri, arrayOf("_id"),
            "uploaded = 0 AND preexisting = 0", null,
            "upload_attempts, date_taken")!!
        val ids = mutableListOf<Int>()
        while (c.moveToNext()) {
            ids.add(c.getInt(0))
        }
        c.close()
        return ids
    }

    override fun countMeasurements(includeDeleted: Boolean): Int {
        // Rows whose deleted value is null count as not deleted; includeDeleted counts every row
        // regardless of that flag.
        val filter = if (includeDeleted) null else "IFNULL(deleted, 0) = 0"
        // COUNT(*) always yields exactly one row, so moveToFirst succeeds even on an empty table
        // and the count is 0.
        val c = context.contentResolver.query(MyContentProvider.measurementUri, arrayOf("COUNT(*)"), filter, null, null)!!
        c.moveToFirst()
        val count = c.getInt(0)
        c.close()
        return count
    }

    /**
     * Only queues one update operation per map entry into the batch; this method makes no resolver
     * call, so nothing is written until the batch is applied. The map key, not the measurement's
     * own id, selects the row. skipApiId is false here, so api_measurement_id is always written.
     */
    override fun updateMeasurements(batch: ContentBatch, data: Map<Int, Measurement>) {
        data.entries.forEach {
            batch.add(ContentProviderOperation
                .newUpdate(MyContentProvider.measurementUri).withValues(getContentValues(it.value, false))
                .withSelection("_id = ?", arrayOf(it.key.toString())).build())
        }
    }

    override fun putMeasurement(measurement: Measurement, skipApiId: Boolean) {
        upsert(measurement, skipApiId)
    }

    /**
     * Despite the name, this returns the next free image id, not the latest. With a largest
     * image_id of 7 it returns 8. MAX over an empty table, or over only null values, gives a null
     * cell, which yields 1.
     */
    override val latestId: Int get() {
        val c = context.contentResolver.query(MyContentProvider.measurementUri, arrayOf("MAX(image_id)"), null, null, null)!!
        val imageId = if (c.moveToFirst() && !c.isNull(0)) 1 + c.getInt(0) else 1
        c.close()
        return imageId
    }

    /**
     * Returns deleted rows as well, because this query applies no deleted filter.
     */
    override fun getMeasurementsForContainer(containerId: Int): List<Measurement> {
        val c = context.contentResolver.query(MyContentProvider.measurementUri, ContainerDatabaseHelper.getMeasurementColumns(),
            "container_id = $containerId", null, null)!!
        val list = mutableListOf<Measurement>()
        while (c.moveToNext()) {
            val measurement = Measurement()
            fillFromCursor(c, measurement)
            list.add(measurement)
        }
        c.close()
        return list
    }

    override fun getMeasurementsFiltered(includeDeleted: Boolean): List<Measurement> {
        val filter = if (includeDeleted) null else "IFNULL(deleted, 0) = 0"
        val c = context.contentResolver.query(MyContentProvider.measurementUri, ContainerDatabaseHelper.getMeasurementColumns(), filter, null, null)!!
        val list = mutableListOf<Measurement>()
        while (c.moveToNext()) {
            val measurement = Measurement()
            fillFromCursor(c, measurement)
            list.add(measurement)
        }
        c.close()
        return list
    }

    /**
     * The new object carries only the id until refresh overwrites its fields from the stored row.
     * It throws EntryNotFoundException if no row has that id.
     */
    override fun get(id: Int): Measurement {
        val measurement = Measurement()
        measurement.id = id
        refresh(id, measurement)
        return measurement
    }

    override fun refreshMeasurement(measurement: Measurement) {
        // The !! requires a measurement that has already been stored; an unsaved one with a null
        // id throws before any query runs.
        refresh(measurement.id!!, measurement)
    }

    /**
     * A null id means the measurement is new. The insert's returned URI ends in the new row id,
     * which is written back so later calls update that same row. A non-null id updates the
     * existing row by _id.
     */
    private fun upsert(measurement: Measurement, skipApiId: Boolean) {
        if (measurement.id == null) {
            val uri = context.contentResolver.insert(MyContentProvider.measurementUri, getContentValues(measurement, skipApiId))
            measurement.id = ContentUris.parseId(uri!!).toInt()
        } else {
            context.contentResolver.update(MyContentProvider.measurementUri, getContentValues(measurement, skipApiId), "_id = ${measurement.id}", null)
        }
    }


    /**
     * _id is never put, so on insert the provider assigns the id. When skipApiId is true,
     * api_measurement_id is left out of the values, so an update keeps the value already stored in
     * the row.
     */
    private fun getContentValues(measurement: Measurement, skipApiId: Boolean) = ContentValues().apply {
        put("image_id", measurement.imageId)
        put("image_hash", measurement.imageHash)
        put("volume", measurement.volume)
        put("reference_x1", measurement.referenceX1)
        put("reference_x2", measurement.referenceX2)
        put("device_angle", measurement.deviceAngle)
        if (!skipApiId) put("api_measurement_id", measurement.apiMeasurementId)
        put("container_id", measurement.containerId)
        put("date_taken", measurement.dateTaken)
        put("date_measured", measurement.dateMeasured)
        put("picture_name", measurement.pictureName)
        put("uploaded", measurement.uploaded)
        put("preexisting", measurement.preexisting)
        put("extension", measurement.extension)
        put("comment", measurement.comment)
        put("version_code", measurement.versionCode)
        put("width", measurement.width)
        put("height", measurement.height)
        put("type", measurement.type)
        put("timberType", measurement.timberType)
        put("logLength", measurement.logLength)
        put("reference_y1", measurement.referenceY1)
        put("reference_y2", measurement.referenceY2)
        put("logCount", measurement.logCount)
        put("avDiameter", measurement.averageDiameter)
        put("coef", measurement.coef)
        put("characteristic", measurement.assortmentId)
        put("deleted", measurement.deleted)
        put("box_left", measurement.boxLeft)
        put("box_right", measurement.boxRight)
        put("box_top", measurement.boxTop)
        put("box_bottom", measurement.boxBottom)
        put("ref_size", measurement.refSize)
        put("drive_path", measurement.drivePath)
        put("formula", measurement.formula)
        put("uuid", measurement.uuid)
        // The column is written from isMeasured, while fillFromCursor reads it back into measured.
        put("measured", measurement.isMeasured)
        put("reference_type", measurement.refType)
        put("qr_size_real", measurement.qrSizeReal)
        put("qr_size_px", measurement.qrSizePx)
        put("upload_attempts", measurement.uploadAttempts)
        put("detector_id", measurement.detectorId)
    }

    private fun refresh(id: Int, measurement: Measurement)  {
        // Throws EntryNotFoundException when no row matches the id, so callers must have inserted the
        // row first; the measurement object passed in is overwritten field by field from the
        // stored row.
        val c = context.contentResolver.query(MyContentProvider.measurementUri, ContainerDatabaseHelper.getMeasurementColumns(), "_id = $id", null, null)
        if (c == null || c.count == 0) {
            c?.close()
            throw EntryNotFoundException("Query did not find this entry in the database: insert before calling refresh")
        }
        c.moveToFirst()
        fillFromCursor(c, measurement)
        c.close()
    }

    private fun fillFromCursor(c: Cursor, measurement: Measurement) {
        // The reads below address columns by fixed index, so a projection of any other width is
        // rejected before a field is touched rather than mapped to the wrong fields.
        if (c.columnCount != 44) {
            throw RuntimeException("Stale columns")
        }
        // Nullable getters keep SQL NULL as null instead of a default such as 0, so unset numeric
        // columns round-trip as null.
        measurement.id = c.getIntOrNull(0)
        measurement.imageId = c.getIntOrNull(1)
        measurement.imageHash = c.getIntOrNull(2)
        measurement.volume = c.getDoubleOrNull(3)
        measurement.referenceX1 = c.getDoubleOrNull(4)
        measurement.referenceX2 = c.getDoubleOrNull(5)
        measurement.deviceAngle = c.getIntOrNull(6)
        measurement.apiMeasurementId = c.getIntOrNull(7)
        measurement.containerId = c.getIntOrNull(8)
        measurement.dateTaken = c.getLongOrNull(9)
        measurement.dateMeasured = c.getLongOrNull(10)
        // Index 11 is not read into any field, so the indexes from here on are one past the
        // previous line's.
        measurement.pictureName = c.getString(12)
        measurement.uploaded = c.getIntOrNull(13)
        measurement.preexisting = c.getIntOrNull(14)
        measurement.extension = c.getString(15)
        measurement.comment = c.getString(16)
        measurement.versionCode = c.getIntOrNull(17)
        measurement.width = c.getDoubleOrNull(18)
        measurement.height = c.getDoubleOrNull(19)
        measurement.type = c.getIntOrNull(20)
        measurement.timberType = c.getIntOrNull(21)
        measurement.logLength = c.getDoubleOrNull(22)
        measurement.referenceY1 = c.getDoubleOrNull(23)
        measurement.referenceY2 = c.getDoubleOrNull(24)
        measurement.logCount = c.getIntOrNull(25)
        measurement.averageDiameter = c.getDoubleOrNull(26)
        measurement.coef = c.getDoubleOrNull(27)
        measurement.assortmentId = c.getIntOrNull(28)
        measurement.deleted = c.getIntOrNull(29)
        measurement.boxLeft = c.getDoubleOrNull(30)
        measurement.boxRight = c.getDoubleOrNull(31)
        measurement.boxTop = c.getDoubleOrNull(32)
        measurement.boxBottom = c.getDoubleOrNull(33)
        measurement.refSize = c.getDoubleOrNull(34)
        measurement.drivePath = c.getString(35)
        measurement.formula = c.getIntOrNull(36)
        measurement.uuid = c.getString(37)
        measurement.measured = c.getIntOrNull(38)
        measurement.refType = c.getIntOrNull(39)
        measurement.qrSizeReal = c.getDoubleOrNull(40)
        measurement.qrSizePx = c.getDoubleOrNull(41)
        measurement.uploadAttempts = c.getIntOrNull(42)
        measurement.detectorId = c.getIntOrNull(43)
    }
}

/*
 * Contract for reading, counting, writing and deleting Measurement records. updateMeasurements
 * only adds work to a ContentBatch, and the includeDeleted flags decide whether deleted
 * measurements are counted or listed.
 */
package app.database

import app.geometry.Measurement

interface MeasurementStore {

    val latestId: Int

    fun get(id: Int): Measurement

    fun refreshMeasurement(measurement: Measurement)

    fun countMeasurements(includeDeleted: Boolean): Int

    /**
     * skipApiId defaults to false.
     */
    fun putMeasurement(measurement: Measurement, skipApiId: Boolean = false)

    fun deleteMeasurement(measurement: Measurement)

    fun updateMeasurements(batch: ContentBatch, measurements: Map<Int, Measurement>)

    val measurementIds: List<Int>

    fun getMeasurementsForContainer(containerId: Int): List<Measurement>

    fun getMeasurementsFiltered(includeDeleted: Boolean): List<Measurement>
}

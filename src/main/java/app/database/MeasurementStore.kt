package app.database

import app.geometry.Measurement

/**
 * Persistence interface for measurements.
 */
interface MeasurementStore {

    val latestId: Int

    fun get(id: Int): Measurement

    fun insertMeasurement(measurement: Measurement)

    fun countMeasurements(anyDetector: Boolean): Int

    /**
     * bulk defaults to false.
     */
    fun put(measurement: Measurement, bulk: Boolean = false)

    fun deleteMeasurement(measurement: Measurement)

    fun updateMeasurements(batch: ContentBatch, measurements: Map<Int, Measurement>)

    val measurementIds: List<Int>

    fun getMeasurementsForContainer(containerId: Int): List<Measurement>

    fun getMeasurementsFiltered(anyDetector: Boolean): List<Measurement>
}

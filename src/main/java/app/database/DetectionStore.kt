/*
 * Contract for saving and loading the Summary detections tied to one Measurement.
 */
package app.database

import app.geometry.Measurement
import app.geometry.Summary

interface DetectionStore {

    fun saveDetections(measurement: Measurement,
                       detections: List<Summary>)

    fun getDetections(measurement: Measurement): List<Summary>
}

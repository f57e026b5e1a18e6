package app.util

import android.content.Context
import app.geometry.Measurement
import java.io.File

fun getMeasurementFileSize(context: Context, measurement: Measurement): Int {
    val path = ContainerPaths.getMeasurementFilePath(context, measurement)
    return getFileSize(path)
}

fun getFileSize(path: String): Int {
    // Lengths over Int.MAX_VALUE wrap in toInt; a missing file gives 0.
    return File(path).length().toInt()
}

/**
 * The stored imageHash is compared against the file length, so complete means a null or 0 hash, or
 * a hash equal to the file size.
 */
fun isMeasurementComplete(context: Context, measurement: Measurement): Boolean {
    // Image hash is set and it is not 0
    val hashIsSetAndNonZero = measurement.imageHash != null && (measurement.imageHash == null || measurement.imageHash != 0)

    // File original size
    val fileOriginalSize = if (hashIsSetAndNonZero) getMeasurementFileSize(context, measurement) else 0

    // Stored image hash is set and it is the same as current file size in file system
    val storedImageHashIsTheSameAsWrittenFileSize = hashIsSetAndNonZero && (measurement.imageHash != null && measurement.imageHash == fileOriginalSize)

    return !hashIsSetAndNonZero || storedImageHashIsTheSameAsWrittenFileSize
}

/*
 * Moves measurement files from a shared TimberResults folder on external storage into the app's
 * storage root, and records the migration state in shared preferences. The companion functions
 * decide whether migration is needed: markMigrationRequired sets the required flag, and
 * isMigrationPending checks that flag together with the completion flag and an attempt limit.
 * startMigration counts an attempt, then on a background thread it moves loose files on a fresh
 * install, rewrites each measurement's path, removes empty folders and marks the migration
 * complete. Listener callbacks are posted to the main thread.
 */
package app.preferences

import android.annotation.SuppressLint
import android.content.Context
import android.os.Environment
import app.content.AppComponentHolder
import app.geometry.Measurement
import app.util.ContainerPaths
import app.util.CrashReporter
import app.util.DeviceUtils
import app.util.FilePaths
import app.util.FileUtils
import app.util.SharedPrefs
import java.io.File

class ScopedStorageMigrator(private val context: Context, private val listener: MigrationListener?) {

    companion object {

        fun isMigrationSupported(context: Context): Boolean {
            // True when the app's version code is below 29 or the device SDK is below 30; where it
            // is false, files are not physically moved, but paths are still rewritten.
            return DeviceUtils.getVersionCode(context) < 29 || DeviceUtils.getSdkVersion() < 30
        }

        /**
         * Uses commit() so the flag is written synchronously, and writes it only when measurements
         * exist and the migration has not already completed.
         */
        @SuppressLint("ApplySharedPref")
        fun markMigrationRequired(context: Context) {
            val prefs = SharedPrefs.getPrefs(context)
            val appHasData = AppComponentHolder.component.measurementStore().countMeasurements(false) > 0
            val migrationCompleted = prefs.getBoolean("is_scoped_storage_migration_completed", false)
            if (appHasData && !migrationCompleted) {
                prefs.edit().putBoolean("is_scoped_storage_migration_required", true).commit()
            }
        }

        fun shouldPromptMigration(context: Context): Boolean {
            val measurementRepo = AppComponentHolder.component.measurementStore()
            // Supported setups need more than 4 measurements, so 4 gives false and 5 gives true,
            // while unsupported ones need at least 1.
            val demoMeasurementsAdded = 4
            val measurementCount = measurementRepo.countMeasurements(false)
            val migrationNotSupported = !isMigrationSupported(context)
            return (migrationNotSupported && measurementCount >= 1)
                    || (!migrationNotSupported && measurementCount > demoMeasurementsAdded)
        }

        fun isMigrationPending(context: Context): Boolean {
            val prefs = SharedPrefs.getPrefs(context)
            val migrationScheduled = prefs.getBoolean("is_scoped_storage_migration_required", false)
            val migrationNotFinished = !prefs.getBoolean("is_scoped_storage_migration_completed", false)
            val appAttempts = prefs.getInt("scoped_storage_migration_attempt_count", 0)

            // Stop retrying after a limited number of attempts
            val maxRetryCount = 3
            // With a limit of 3, counts of 0, 1 and 2 allow another try, and startMigration raises
            // the count before it runs.
            val migrationAttemptPending = appAttempts < maxRetryCount
            return migrationScheduled && migrationNotFinished && migrationAttemptPending
        }
    }

    interface MigrationListener {

        fun onMigrationProgress(current: Int, total: Int)

        fun onMigrationCompleted()
    }

    private val measurementRepo = AppComponentHolder.component.measurementStore()

    /**
     * A fixed folder under the external storage root, and the leading slash in the child name
     * still resolves inside that root.
     */
    private val timberResultsDir = File(Environment.getExternalStorageDirectory(), "/TimberResults")

    // Deletes the folder tree if it holds no files; returns whether dir was deleted
    private fun deleteEmptyDirs(dir: File): Boolean {
        if (!dir.exists()) {
            return false
        }
        var containsNoFiles = true
        // listFiles returns null for a non-directory or on an I/O error, which is turned into an
        // exception here.
        val files = dir.listFiles() ?: throw IllegalArgumentException("Not a folder: " + dir.path)
        for (subDirOrFile in files) {
            // A plain file leaves containsNoFiles false, and so does any subfolder that still
            // holds files, so deletion only proceeds upward from empty leaves.
            val subDirDeleted = if (subDirOrFile.isDirectory) deleteEmptyDirs(subDirOrFile) else false
            containsNoFiles = subDirDeleted && containsNoFiles
        }
        if (containsNoFiles) {
            dir.delete()
        }
        return containsNoFiles
    }

    private fun getAppFolder(context: Context): String {
        return FilePaths.getStorageRoot(context)
    }

    /**
     * A read-modify-write with apply(), so the new count is seen by readers of the same prefs at
     * once and written to disk later.
     */
    private fun incrementAttemptCount() {
        val prefs = SharedPrefs.getPrefs(context)
        val migrationAttemptCount = prefs.getInt("scoped_storage_migration_attempt_count", 0)
        val newMigrationAttemptCount = migrationAttemptCount + 1
        prefs.edit().putInt("scoped_storage_migration_attempt_count", newMigrationAttemptCount).apply()
    }

    private fun moveMeasurement(context: Context, measurement: Measurement) {
        // Measurements without a drive path default to the results folder
        if (measurement.drivePath == null) {
            measurement.drivePath = timberResultsDir.absolutePath + "/"
        }
        // Only measurements whose path is exactly the results folder plus a trailing slash, and
        // whose file exists, are moved and saved.
        val inAppsFolder = measurement.drivePath == timberResultsDir.absolutePath + "/"
        val measurementFilePath = ContainerPaths.getMeasurementFilePath(context, measurement)
        val measurementFileExists = File(measurementFilePath).exists()
        if (inAppsFolder && measurementFileExists) {
            val newAppFolder = getAppFolder(context)
            val destinationFolder = ContainerPaths.getContainerPathForIndexWithSuffix(context, measurement.containerId, newAppFolder)
            val newPath = ContainerPaths.getMeasurementFilePathIn(measurement, destinationFolder)
            // On unsupported setups the file stays where it is, and a failed move is only
            // reported, yet in both cases the stored path is still changed to the app folder.
            if (isMigrationSupported(context)) {
                try {
                    FileUtils.moveFile(measurementFilePath, newPath)
                } catch (ex: Exception) {
                    CrashReporter.reportHandled(ex)
                }
            }
            measurement.drivePath = newAppFolder
            measurementRepo.putMeasurement(measurement)
        }
    }


    private fun moveAllMeasurements() {
        val measurements = measurementRepo.getMeasurementsFiltered(false)
        for ((i, measurement) in measurements.withIndex()) {
            moveMeasurement(context, measurement)
            // Captures i and the list size, so each callback reports 1-based progress, for example
            // 3 of 10 after the third item.
            DeviceUtils.runOnMainThread(Runnable {
                if (listener != null) {
                    listener.onMigrationProgress(i + 1, measurements.size)
                }
            })
        }
    }

    private fun moveFilesToAppFolder() {
        val appFolder = FilePaths.getStorageRoot(context)
        val filesToMove = timberResultsDir.listFiles()
        if (filesToMove != null) {
            for (child in filesToMove) {
                val newPathFile = File(appFolder, child.name)
                // A false result is reported, and the loop continues with the next file.
                if (!child.renameTo(newPathFile)) {
                    val message = "Failed to move file from ${child.absolutePath} to ${newPathFile.absolutePath}"
                    CrashReporter.reportHandled(RuntimeException(message))
                }
            }
        }
        // delete() removes the folder only if it is empty, so files that failed to move keep it in
        // place.
        timberResultsDir.delete()
    }

    private fun isFreshInstall(): Boolean {
        val diameterPackage = "ee.almemex"
        val counterPackage = "ee.almemex.counter"
        val diameterInstalled = DeviceUtils.isPackageInstalled(context, diameterPackage)
        val counterInstalled = DeviceUtils.isPackageInstalled(context, counterPackage)
        // A fresh install means neither of the two packages is installed.
        return !(diameterInstalled || counterInstalled)
    }

    private fun markMigrationCompleted() {
        SharedPrefs.getPrefs(context).edit()
                .putBoolean("is_scoped_storage_migration_required", false)
                .putBoolean("is_scoped_storage_migration_completed", true)
                .apply()
        DeviceUtils.runOnMainThread(Runnable {
            if (listener != null) {
                listener.onMigrationCompleted()
            }
        })
    }

    fun startMigration() {
        // Counted on the calling thread before the work starts, so a migration that dies partway
        // still uses up an attempt.
        incrementAttemptCount()
        val thread = Thread {
            if (isFreshInstall()) {
                moveFilesToAppFolder()
            }
            moveAllMeasurements()

            if (isMigrationSupported(context)) {
                deleteEmptyDirs(timberResultsDir)
            }
            // Runs whether or not individual moves failed, so a partly moved set is still marked
            // complete.
            markMigrationCompleted()
        }
        thread.start()
    }
}

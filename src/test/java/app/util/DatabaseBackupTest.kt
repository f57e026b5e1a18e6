/*
 * Checks the database export and import round trip. One measurement is stored, the database is
 * exported, and a second row is added after the export. Importing the backup must then leave only
 * the row that existed when the export ran.
 */
package app.util

import android.content.Context
import app.database.ContentMeasurementStore
import app.geometry.Measurement
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class DatabaseBackupTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    @Test
    fun importBringsBackTheExportedDatabase() {
        val store = ContentMeasurementStore(context)
        store.putMeasurement(Measurement().apply { containerId = 1; pictureName = "kept" })

        DatabaseBackup.backupDatabase(context)
        assertTrue(DatabaseBackup.backupFile(context).exists())

        store.putMeasurement(Measurement().apply { containerId = 1; pictureName = "after export" })
        assertEquals(2, store.countMeasurements(true))

        // The same store instance is queried after the restore, so it must see the imported
        // database without being recreated.
        DatabaseBackup.restoreDatabase(context)
        assertEquals(listOf("kept"), store.getMeasurementsFiltered(true).map { it.pictureName })
    }
}

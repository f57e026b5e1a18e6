/*
 * Robolectric tests of the local database through its stores: LocalDbImpl for bills,
 * ContainerRepository for containers, ContentMeasurementStore and SqlDetectionStore for
 * measurements and their detections, DataSourceImpl for assortments, and ContentBatch for grouped
 * writes. One test builds a version 1 ContainerDB file by hand so that opening the stores runs the
 * migrations. After writes, idle() is called before reads that depend on change notifications.
 */
package app.database

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.os.Looper
import app.geometry.Choice
import app.geometry.Measurement
import app.geometry.Reading
import app.geometry.Selection
import app.geometry.Summary
import app.geometry.Toggle
import app.util.WoodTypesSeeder
import ee.almemex.db.BolStore
import ee.almemex.db.ContainerStore
import ee.almemex.db.MyContentProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ContainerDatabaseTest {
    /**
     * The application context, so every query goes through the app's own content provider.
     */
    private val context: Context = RuntimeEnvironment.getApplication()

    // Change notifications reach the stores' observers through the main looper.
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * A bill is built as a Toggle; its code is the id a container's billOfLadingId refers to.
     */
    private fun bol(id: Int, name: String) = Toggle().apply { setCode(id); setLabel(name) }

    private fun container(id: Int, name: String, bolId: Int) =
        Reading().apply { setCode(id); setLabel(name); billOfLadingId = bolId }

    /**
     * A live measurement with uploaded, preexisting and deleted all 0. Its dateTaken also names
     * the picture, e.g. "pile 300".
     */
    private fun measurement(containerId: Int, taken: Long) = Measurement().apply {
        this.containerId = containerId; dateTaken = taken; pictureName = "pile $taken"
        uploaded = 0; preexisting = 0; deleted = 0
    }

    /**
     * The !! and moveToFirst assume the wood type row exists.
     */
    private fun woodTypeName(id: Int): String {
        val c = context.contentResolver.query(MyContentProvider.woodTypeUri, arrayOf("name"), "_id = ?", arrayOf("$id"), null)!!
        c.moveToFirst()
        return c.getString(0).also { c.close() }
    }

    @Test
    fun freshDatabaseCountsMeasurementsPerContainerAndBill() {
        val bols = LocalDbImpl(context)
        val containers = ContainerRepository(context)
        val measurements = ContentMeasurementStore(context)
        assertTrue(bols.upsertBols(listOf(bol(1, "B1"), bol(2, "B2"))))
        assertTrue(containers.upsertContainers(listOf(container(10, "C10", 1), container(11, "C11", 1),
            container(20, "C20", 2).apply { setHidden(true) })))
        // Container 10 gets measurements at 100 and 300. Container 11 gets one at 200 plus one at
        // 400 that is then deleted.
        measurements.putMeasurement(measurement(10, 100))
        measurements.putMeasurement(measurement(10, 300))
        measurements.putMeasurement(measurement(11, 200))
        val deleted = measurement(11, 400)
        measurements.putMeasurement(deleted)
        // The row is only marked, since countMeasurements(true) below still counts it.
        measurements.deleteMeasurement(deleted)
        idle()

        // One row per container; a measurement marked deleted is not counted.
        assertEquals(listOf(10, 11, 20), containers.getAllContainers().map { it.id }.sorted())
        assertEquals(2, containers[10].measurementCount)
        // timestamp is the container's newest dateTaken: 300 beats 100.
        assertEquals(300L, containers[10].timestamp)
        assertEquals(1, containers[11].measurementCount)
        // Hidden container 20 is left out. 10 comes before 11 because the deleted 400 is ignored,
        // leaving 300 against 200.
        assertEquals(listOf(10, 11), containers.getContainersForBol(1, ContainerStore.ContainerVisibilityFilter.IS_VISIBLE,
            ContainerStore.ContainerSortKey.MOST_RECENT_MEASUREMENT).map { it.id })
        assertEquals(listOf(10, 11), containers.getContainersSorted(ContainerStore.ContainerVisibilityFilter.IS_VISIBLE,
            ContainerStore.ContainerSortKey.CONTAINER_ID).map { it.id })
        // false leaves out the deleted measurement, giving 3 of the 4 rows.
        assertEquals(3, measurements.countMeasurements(false))
        assertEquals(4, measurements.countMeasurements(true))

        // Bill 1 sums its containers' live measurements, 2 + 1 = 3. Bill 2's only container is
        // hidden, so its count is 0.
        assertEquals(3, bols[1].measurementCount)
        assertEquals(2, bols[1].containerCount)
        assertEquals(0, bols[2].containerCount)
        assertEquals("B2", bols.getBolName(2))
        assertEquals(listOf(1, 2), bols.getBolsSorted(BolStore.BolVisibilityFilter.NONE, BolStore.BolSortKey.MOST_RECENT_MEASUREMENT).map { it.id })

        // Wood types 1..8 are seeded from wood_types_array, and the seeder renames them.
        assertEquals("Spruce", woodTypeName(1))
        assertEquals("Other", woodTypeName(8))
        // With no selection this renames every wood type to x. The seeder run that follows must
        // restore the seeded names.
        context.contentResolver.update(MyContentProvider.woodTypeUri, android.content.ContentValues().apply { put("name", "x") }, null, null)
        WoodTypesSeeder().initialize(context)
        assertEquals("Spruce", woodTypeName(1))
    }

    @Test
    fun upgradeFromVersion1RunsEveryMigration() {
        // The version 1 schema: the fresh tables less every column a migration adds.
        val file = context.getDatabasePath("ContainerDB")
        file.parentFile!!.mkdirs()
        SQLiteDatabase.openOrCreateDatabase(file, null).apply {
            execSQL("CREATE TABLE bill_of_lading (_id INTEGER PRIMARY KEY, number TEXT, hidden INTEGER)")
            execSQL("CREATE TABLE container (_id INTEGER PRIMARY KEY, name TEXT, bill_of_lading_id INTEGER)")
            // reference_x1 300 and reference_x2 100 are stored right to left, which the box
            // assertions below rely on.
            execSQL("CREATE TABLE measurement (_id INTEGER PRIMARY KEY AUTOINCREMENT, image_id INTEGER, image_hash INTEGER, " +
                "volume REAL, reference_x1 INTEGER, reference_x2 INTEGER, device_angle INTEGER, api_measurement_id INTEGER, " +
                "container_id INTEGER, date_taken INTEGER, date_measured INTEGER, account_id TEXT, picture_name TEXT, " +
                "uploaded INTEGER DEFAULT 0, preexisting INTEGER DEFAULT 0, extension TEXT, comment TEXT, version_code INTEGER, " +
                "width REAL, height REAL, type INTEGER, timberType INTEGER, logLength REAL)")
            execSQL("CREATE TABLE log_detection (measurement_id INTEGER NOT NULL, x INTEGER NOT NULL, y INTEGER NOT NULL, " +
                "pixel_radius REAL NOT NULL, cm_radius REAL NOT NULL, " +
                "FOREIGN KEY(measurement_id) REFERENCES measurement(_id) ON DELETE CASCADE)")
            execSQL("CREATE TABLE wood_type (_id INTEGER PRIMARY KEY, name TEXT, hidden INTEGER DEFAULT 0)")
            execSQL("INSERT INTO bill_of_lading VALUES (1, 'Default', 0)")
            execSQL("INSERT INTO container VALUES (1, 'Default', 1)")
            execSQL("INSERT INTO measurement (_id, volume, reference_x1, reference_x2, container_id, date_taken, picture_name, width) " +
                "VALUES (7, 2.5, 300, 100, 1, 1000, 'old', 2.4)")
            execSQL("INSERT INTO log_detection VALUES (7, 12, 34, 5.0, 6.0)")
            // Setting version writes the SQLite user version that marks the file as old.
            version = 1
            close()
        }

        // Creating the stores opens the file, which runs every step up from version 1.
        val containers = ContainerRepository(context)
        val bols = LocalDbImpl(context)
        // The file was copied aside before the first migration step.
        assertEquals("Default", containers[0].name)
        assertTrue(java.io.File(context.filesDir, "DbBackups/dbBackup1-18.sqlite").length() > 0)
        // Bill and container 1 became the default 0, with the measurement moved along.
        assertEquals("Default", containers[0].name)
        assertEquals(0, containers[0].billOfLadingId)
        assertEquals(1, containers[0].measurementCount)
        assertEquals(1, bols[0].containerCount)

        // Measurement 7 keeps its id through the migration.
        val m = ContentMeasurementStore(context).get(7)
        assertEquals(0, m.containerId)
        // The reference became the box, ordered left to right, and its width the reference size.
        assertEquals(100.0, m.boxLeft, 0.0)
        assertEquals(300.0, m.boxRight, 0.0)
        assertEquals(100.0, m.referenceX1, 0.0)
        assertEquals(2.4, m.refSize, 0.0)
        // The remaining fields hold what the migrations fill in: type 1, refType 0, measured 1,
        // detectorId 0, the storage root as drivePath, and no upload attempts.
        assertEquals(1, m.type)
        assertEquals(0, m.refType)
        assertEquals(1, m.measured)
        assertEquals(0, m.detectorId)
        assertEquals(app.util.FilePaths.getStorageRoot(context), m.drivePath)
        assertEquals(0, m.uploadAttempts)
        // The one log_detection row survives with its x of 12.
        assertEquals(12, SqlDetectionStore(context).getDetections(m).single().x)
    }

    @Test
    fun storesWriteTheirOwnTablesInBatches() {
        val bols = LocalDbImpl(context)
        val containers = ContainerRepository(context)
        // Both rows use negative, local ids, and the bill is also flagged offline.
        bols.upsertBols(listOf(bol(-10, "local bill").apply { isOffline = true }))
        containers.upsertContainers(listOf(container(-10, "local container", -10), container(-12, "other", -10)))
        idle()

        // New ids count down below the lowest one in each table.
        assertEquals(listOf(-13, -14), containers.getNewContainerIds(2))
        assertEquals(listOf(-11), bols.getNewBolIds(1))

        // The server's ids replace the local ones, and the container goes with its bill.
        val batch = ContentBatch(context)
        bols.saveBols(batch, mapOf(-10 to bol(5, "server bill")))
        // Map keys are the old local ids and values the rows that take their place; container 50
        // points at the new bill 5.
        containers.saveContainers(batch, mapOf(-10 to container(50, "local container", 5)))
        containers.deleteContainers(batch, listOf(-12))
        assertTrue(batch.apply())
        idle()

        assertEquals(listOf(5), bols.getAllBols().map { it.id })
        // Bill 5 replaces the offline row and is not offline itself.
        assertFalse(bols[5].isOffline)
        assertEquals(5, containers[50].billOfLadingId)
        assertEquals(listOf(50), containers.getAllContainers().map { it.id })
        assertNull(containers.findContainer(-12))

        val deleteBatch = ContentBatch(context)
        bols.deleteBols(deleteBatch, listOf(5))
        assertTrue(deleteBatch.apply())
        idle()
        assertNull(bols.findBol(5))
        // The store's bolsById cache empties too once the delete is delivered.
        assertEquals(0, bols.bolsById.size())
    }

    @Test
    fun measurementsAndDetectionsRoundTrip() {
        val store = ContentMeasurementStore(context)
        val first = measurement(3, 50).apply { apiMeasurementId = 77; imageId = 4; volume = 1.25; comment = "c" }
        store.putMeasurement(first)
        val second = measurement(3, 20)
        store.putMeasurement(second)
        // second, taken at 20, is listed before first, taken at 50.
        assertEquals(listOf(second.id, first.id), store.measurementIds)
        assertEquals(5, store.latestId)

        // With skipApiId the stored server id stays.
        first.apiMeasurementId = null
        first.uploaded = 1
        store.putMeasurement(first, true)
        val read = store.get(first.id)
        assertEquals(77, read.apiMeasurementId)
        assertEquals(1.25, read.volume, 0.0)
        assertEquals("c", read.comment)
        // Once marked uploaded, first drops out of measurementIds. getMeasurementsForContainer
        // still returns both, first (50) ahead of second (20).
        assertEquals(listOf(second.id), store.measurementIds)
        assertEquals(listOf(first.id, second.id), store.getMeasurementsForContainer(3).map { it.id })

        val detections = SqlDetectionStore(context)
        // Two logs at (1, 2) and (2, 4), with radii scaling with i.
        val logs = (1..2).map { i -> Summary().apply { x = i; y = 2 * i; pixelRadius = 3.0 * i; cmRadius = 4.0 * i; qrCode = "q$i"; qrSize = 0.5 } }
        detections.saveDetections(first, logs)
        // Saving again with one log replaces the earlier two, so a single detection remains.
        detections.saveDetections(first, logs.take(1))
        val stored = detections.getDetections(first).single()
        assertEquals(listOf(1, 2, 3.0, 4.0, "q1", 0.5),
            listOf(stored.x, stored.y, stored.pixelRadius, stored.cmRadius, stored.qrCode, stored.qrSize))

        // Deleting the measurement row takes its detections with it.
        context.contentResolver.delete(MyContentProvider.measurementUri, "_id = ?", arrayOf("${first.id}"))
        assertTrue(detections.getDetections(first).isEmpty())
    }

    @Test
    fun assortmentsAreReplacedAsAWhole() {
        val cache = DataSourceImpl(context)
        val pine = Choice(1, "Pine logs").apply { timberType = 2; logLength = 3.1f; setHidden(false) }
        cache.saveAssortments(listOf(pine, Choice(2, "Birch logs")))
        assertEquals(listOf(1, 2), cache.getAssortments().map { it.id })

        // Birch is missing from the second list, so it is removed rather than kept.
        cache.saveAssortments(listOf(pine))
        assertEquals(listOf(1), cache.getAssortments().map { it.id })
        // The values set on pine survive the round trip.
        assertEquals(3.1f, cache[1]!!.logLength)
        assertEquals(2, cache[1]!!.timberType)
        assertFalse(cache[1]!!.isHidden)
        assertNull(cache[2])
    }

    @Test
    fun assortmentsAndCullsOfOneIdAreOneKey() {
        // Each read makes new choices; those of one id are one key in a set or a map.
        val cache = DataSourceImpl(context)
        cache.saveAssortments(listOf(Choice(1, "Pine logs"), Choice(2, "Birch logs")))
        // Two reads give four objects but only two distinct set elements, one per id.
        assertEquals(2, (cache.getAssortments() + cache.getAssortments()).toHashSet().size)
        // A choice from a later read finds the entry stored under an earlier read's choice.
        assertEquals("pine", mapOf(cache[1]!! to "pine")[cache[1]!!])
        // Two Selections built with the same id and name are one set element.
        assertEquals(1, hashSetOf(Selection(5, "Cull"), Selection(5, "Cull")).size)
    }
}

/*
 * Defines the SQLite schema for bills of lading, containers, measurements, log detections, wood
 * types and wood characteristics, plus aggregate views over them, and builds or migrates it
 * through the SQLiteOpenHelper lifecycle. onConfigure turns on foreign keys for each connection.
 * onCreate creates the tables, then the views in dependency order, and seeds wood types. onUpgrade
 * first copies the database file to a backup, then runs each migration step whose threshold is
 * above the old version, in ascending order. The companion column arrays are the projections
 * callers read, and their names must match the SQL strings.
 */
package app.database

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import app.geometry.Label
import app.util.FilePaths
import app.util.Logger
import ee.almeMexContainer.R
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException

/**
 * The version passed here must equal the highest threshold in onUpgrade; raising it needs a
 * matching oldVersion step. The name "ContainerDB" is repeated in backupDatabase and must stay
 * identical.
 */
class ContainerDatabaseHelper(private val context: Context) : SQLiteOpenHelper(context, "ContainerDB", null, 18) {
    companion object {
        /**
         * The last three names exist only in the bill_of_lading_ext view, so this projection works
         * against the view and not the bare table.
         */
        private val billOfLadingColumns = arrayOf(
            "_id", "number", "hidden", "characteristic", "offline",
            "visible_measurement_count", "latest_measurement_date", "visible_container_count"
        )

        /**
         * visible_measurement_count and latest_measurement_date come from container_ext, so query
         * that view with this projection.
         */
        private val containerColumns = arrayOf(
            "_id", "name", "bill_of_lading_id", "width", "height", "hidden", "offline",
            "visible_measurement_count", "latest_measurement_date"
        )

        /**
         * Lists the measurement table columns one-for-one, in the order they appear in
         * measurementSql.
         */
        private val measurementColumns = arrayOf(
            "_id", "image_id", "image_hash", "volume", "reference_x1", "reference_x2", "device_angle", "api_measurement_id",
            "container_id", "date_taken", "date_measured", "account_id", "picture_name", "uploaded", "preexisting", "extension",
            "comment", "version_code", "width", "height", "type", "timberType", "logLength", "reference_y1", "reference_y2",
            "logCount", "avDiameter", "coef", "characteristic", "deleted", "box_left", "box_right", "box_top", "box_bottom",
            "ref_size", "drive_path", "formula", "uuid", "measured", "reference_type", "qr_size_real", "qr_size_px",
            "upload_attempts", "detector_id"
        )

        /**
         * log_detection has no _id, so its rows are only addressable through measurement_id.
         */
        private val logDetectionColumns = arrayOf(
            "measurement_id", "x", "y", "pixel_radius", "cm_radius", "qr_code", "qr_size"
        )

        private val woodTypeColumns = arrayOf(
            "_id", "name", "hidden"
        )

        private val woodCharacteristicColumns = arrayOf(
            "_id", "name", "wood_type", "log_length", "hidden"
        )

        /**
         * Each getter returns the shared array itself, so an element a caller overwrites is seen
         * by every later caller.
         */
        fun getBillOfLadingColumns() = Companion.billOfLadingColumns

        fun getContainerColumns() = Companion.containerColumns

        fun getMeasurementColumns() = Companion.measurementColumns

        fun getLogDetectionColumns() = Companion.logDetectionColumns

        fun getWoodTypeColumns() = Companion.woodTypeColumns

        fun getWoodCharacteristicColumns() = Companion.woodCharacteristicColumns
    }

    /**
     * Lazy SQL strings are built on first use, which happens only inside onCreate.
     */
    private val billOfLadingSql by lazy {"CREATE TABLE bill_of_lading (\n" +
            "\t_id INTEGER PRIMARY KEY,\n" +
            "\tnumber TEXT,\n" +
            "\thidden INTEGER,\n" +
            "\tcharacteristic INTEGER,\n" +
            "\toffline INTEGER\n" +
            ")"}

    /**
     * Per bill, sums container_ext counts over all its containers, hidden ones included, but
     * counts only containers whose hidden is null or 0. For example, container A (visible, 3
     * measurements) and B (hidden, 2) give visible_measurement_count 5 and visible_container_count
     * 1. A bill with no containers gets 0 counts and a null latest date.
     */
    private val billOfLadingExtSql by lazy {"CREATE VIEW bill_of_lading_ext AS\n" +
            "SELECT\n" +
            "\tbill_of_lading.*,\n" +
            "\tIFNULL(c.visible_measurement_count, 0) AS visible_measurement_count,\n" +
            "\tc.latest_measurement_date AS latest_measurement_date,\n" +
            "\tIFNULL(c.visible_container_count, 0) AS visible_container_count\n" +
            "FROM bill_of_lading\n" +
            "\n" +
            "LEFT JOIN (\n" +
            "\tSELECT\n" +
            "\t\tSUM(visible_measurement_count) AS visible_measurement_count,\n" +
            "\t\tMAX(latest_measurement_date) AS latest_measurement_date,\n" +
            "\t\tSUM(CASE WHEN IFNULL(hidden, 0) = 0 THEN 1 ELSE 0 END) AS visible_container_count,\n" +
            "\t\tbill_of_lading_id\n" +
            "\tFROM container_ext\n" +
            "\tGROUP BY bill_of_lading_id\n" +
            ") AS c\n" +
            "\n" +
            "ON c.bill_of_lading_id = bill_of_lading._id"}

    private val containerSql by lazy {"CREATE TABLE container (\n" +
            "\t_id INTEGER PRIMARY KEY,\n" +
            "\tname TEXT,\n" +
            "\tbill_of_lading_id INTEGER,\n" +
            "\twidth REAL,\n" +
            "\theight REAL,\n" +
            "\thidden INTEGER,\n" +
            "\toffline INTEGER\n" +
            ")"}

    /**
     * Counts only measurements whose deleted is null or 0, and takes the latest date from
     * date_measured, falling back to date_taken. For rows (measured null, taken 100) and (measured
     * 250), the result is 250. Containers without measurements get count 0.
     */
    private val containerExtSql by lazy {"CREATE VIEW container_ext AS\n" +
            "SELECT\n" +
            "\tcontainer.*,\n" +
            "\tIFNULL(m.measurement_count, 0) AS visible_measurement_count,\n" +
            "\tm.latest_measurement_date AS latest_measurement_date\n" +
            "FROM container\n" +
            "\n" +
            "LEFT JOIN (\n" +
            "\tSELECT\n" +
            "\t\tCOUNT(*) AS measurement_count,\n" +
            "\t\tMAX(IFNULL(date_measured, date_taken)) AS latest_measurement_date,\n" +
            "\t\tcontainer_id\n" +
            "\tFROM measurement\n" +
            "\tWHERE deleted IS NULL OR deleted = 0\n" +
            "\tGROUP BY container_id\n" +
            ") AS m\n" +
            "ON m.container_id = container._id"}

    /**
     * AUTOINCREMENT keeps deleted ids from being reused. The DEFAULT 0 flags make rows inserted
     * without them count as not uploaded, not deleted and not measured.
     */
    private val measurementSql by lazy {"""
			CREATE TABLE measurement (
				_id INTEGER PRIMARY KEY AUTOINCREMENT,
				image_id INTEGER,
				image_hash INTEGER,
				volume REAL,
				reference_x1 INTEGER,
				reference_x2 INTEGER,
				device_angle INTEGER,
				api_measurement_id INTEGER,
				container_id INTEGER,
				date_taken INTEGER,
				date_measured INTEGER,
				account_id TEXT,
				picture_name TEXT,
				uploaded INTEGER DEFAULT 0,
				preexisting INTEGER DEFAULT 0,
				extension TEXT,
				comment TEXT,
				version_code INTEGER,
				width REAL,
				height REAL,
				type INTEGER,
				timberType INTEGER,
				logLength REAL,
				reference_y1 REAL,
				reference_y2 REAL,
				logCount INTEGER,
				avDiameter REAL,
				coef REAL,
				characteristic INTEGER,
				deleted INTEGER DEFAULT 0,
				box_left REAL,
				box_right REAL,
				box_top REAL,
				box_bottom REAL,
				ref_size REAL,
				drive_path TEXT,
				formula REAL,
				uuid TEXT,
				measured INTEGER DEFAULT 0,
				reference_type INTEGER,
				qr_size_real REAL,
				qr_size_px REAL,
				upload_attempts INTEGER DEFAULT 0,
				detector_id INTEGER
			)
		"""}

    /**
     * The LEFT JOIN keeps measurements whose container_id matches no container, giving them a null
     * bill_of_lading_id.
     */
    private val allBolMeasurementsExtSql =
        "CREATE VIEW IF NOT EXISTS all_bol_measurements_ext AS " +
            "SELECT measurement.*, container.bill_of_lading_id AS bill_of_lading_id " +
            "FROM measurement " +
            "LEFT JOIN container ON measurement.container_id = container._id"

    /**
     * Deleting a measurement also removes its detections, but only while foreign keys are
     * enforced, which onConfigure switches on.
     */
    private val logDetectionSql by lazy {"CREATE TABLE IF NOT EXISTS log_detection (\n" +
            "\tmeasurement_id INTEGER NOT NULL,\n" +
            "\tx INTEGER NOT NULL,\n" +
            "\ty INTEGER NOT NULL,\n" +
            "\tpixel_radius REAL NOT NULL,\n" +
            "\tcm_radius REAL NOT NULL,\n" +
            "\tqr_code TEXT,\n" +
            "\tqr_size REAL,\n" +
            "\tFOREIGN KEY(measurement_id)\n" +
            "\t\tREFERENCES measurement(_id)\n" +
            "\t\tON DELETE CASCADE\n" +
            " )"}

    /**
     * Indexes measurement_id, the column detections are looked up and cascade-deleted by.
     */
    private val logDetectionMeasurementIndexSql by lazy {
        "CREATE INDEX log_detection_measurement\n" +
            "ON log_detection(measurement_id)"
    }

    private val woodTypeSql by lazy {"CREATE TABLE IF NOT EXISTS wood_type (\n" +
            "\t_id INTEGER PRIMARY KEY,\n" +
            "\tname TEXT,\n" +
            "\thidden INTEGER DEFAULT 0\n" +
            " )"}

    private val woodCharacteristicSql by lazy {"CREATE TABLE IF NOT EXISTS wood_characteristic (\n" +
            "\t_id INTEGER PRIMARY KEY,\n" +
            "\tname TEXT,\n" +
            "\twood_type TEXT,\n" +
            "\tlog_length REAL,\n" +
            "\thidden INTEGER DEFAULT 0\n" +
            ")"}

    /**
     * Runs outside the open transaction, where the pragma takes effect, on every connection.
     */
    override fun onConfigure(db: SQLiteDatabase) {
        db.setForeignKeyConstraintsEnabled(true)
    }

    /**
     * Tables must exist before the views that select from them, and the index needs log_detection.
     */
    override fun onCreate(database: SQLiteDatabase) {
        database.execSQL("PRAGMA foreign_keys=ON")
        database.execSQL(billOfLadingSql)
        database.execSQL(containerSql)
        database.execSQL(measurementSql)
		database.execSQL(logDetectionSql)
		database.execSQL(woodTypeSql)
		database.execSQL(woodCharacteristicSql)
		database.execSQL(allBolMeasurementsExtSql)
        // container_ext must precede bill_of_lading_ext, which reads from it.
        database.execSQL(containerExtSql)
        database.execSQL(billOfLadingExtSql)
		database.execSQL(logDetectionMeasurementIndexSql)
        // Seeding runs only on a fresh database; upgraded databases never reach this call.
        seedWoodTypes(database, context)
    }

    /**
     * Requires wood_types_array to hold at least eight entries; fewer throws
     * ArrayIndexOutOfBoundsException before anything is inserted.
     */
    private fun seedWoodTypes(database: SQLiteDatabase, context: Context){
        val list = ArrayList<Label>()

        val woodTypes = context.resources.getStringArray(R.array.wood_types_array)

        // Seeds the first eight wood types with ids starting at 1
        for (i in 1..8){
            // Id i takes entry i-1, so id 1 gets woodTypes[0] and id 8 gets woodTypes[7].
            list.add(Label(i, woodTypes[i-1]))
        }

        database.beginTransaction()
        for (woodTypeLabel in list){
            val values = ContentValues()
            values.put("_id", woodTypeLabel.id)
            values.put("name", woodTypeLabel.name)
            // insert returns -1 instead of throwing on a conflict, so a duplicate id is skipped
            // without error.
            database.insert("wood_type", null, values)
        }

        database.setTransactionSuccessful()
        database.endTransaction()
    }

	override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
		Logger.logTrace("MySqliteHelper: onUpgrade()")
		db.execSQL("PRAGMA foreign_keys=ON")

		// The backup is taken before any migration, so it holds the pre-upgrade file.
		backupDatabase(oldVersion, newVersion)

        // Steps are cumulative. From oldVersion 15, only the steps for 16, 17 and 18 run, in that
        // order.
        if(oldVersion < 2) {
            DatabaseMigrations.addContainerDimensions(db)
        }

        if(oldVersion < 3) {
            DatabaseMigrations.createContainerExtView(db)
        }

        if(oldVersion < 4) {
            DatabaseMigrations.createWoodCharacteristic(db)
        }

        if(oldVersion < 6) {
            DatabaseMigrations.addDeletedFlag(db)
        }

        if(oldVersion < 7) {
            DatabaseMigrations.markDeletedAsUploaded(db)
        }

        if(oldVersion < 8) {
            DatabaseMigrations.addBoxColumns(db)
        }

        if(oldVersion < 9) {
            DatabaseMigrations.addDrivePathAndFormula(db, context)
        }

        if(oldVersion < 10) {
            DatabaseMigrations.renumberFormulas(db)
        }

        if(oldVersion < 11) {
            DatabaseMigrations.createBolViews(db)
        }

        if(oldVersion < 12) {
            DatabaseMigrations.addMeasurementUuid(db)
        }

        if(oldVersion < 13) {
            DatabaseMigrations.addMeasuredFlag(db)
        }

        if(oldVersion < 14) {
            DatabaseMigrations.addReferenceTypes(db)
        }

        if(oldVersion < 15) {
            DatabaseMigrations.convertFormulaCodes(db)
        }

        if (oldVersion < 16) {
            db.migrateUploadsAndViews()
        }

        if (oldVersion < 17) {
            db.addDetectorId()
        }

        if (oldVersion < 18) {
            db.addOfflineColumns()
        }

	}

	/**
	 * Overriding with an empty body replaces the default, which throws on downgrade. The newer
	 * schema is kept as it is.
	 */
	override fun onDowngrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
		// Downgrades are ignored
	}

	private fun backupDatabase(oldVersion: Int, newVersion: Int) {
		// An upgrade from 17 to 18 writes DbBackups/dbBackup17-18.sqlite. Repeating the same
		// version pair overwrites that file.
		val dbBackupName = "dbBackup$oldVersion-$newVersion.sqlite"
		val dbBackupDirectoryPath = FilePaths.getFilesDirPath(context) + "/DbBackups/"
		val backupDbFile = File(dbBackupDirectoryPath, dbBackupName)
		// If mkdirs fails, the FileOutputStream below throws FileNotFoundException, which is
		// caught.
		backupDbFile.parentFile?.mkdirs()

		val dbName = "ContainerDB"
		val currentDb = context.getDatabasePath(dbName)

		if (currentDb.exists()) {
			try {
				val src = FileInputStream(currentDb).channel
				val dst = FileOutputStream(backupDbFile).channel
				// Copies src.size() bytes starting at destination position 0, which is a full byte
				// copy of the database file.
				dst.transferFrom(src, 0, src.size())
				src.close()
				dst.close()
			}
			catch (e: FileNotFoundException) {
				e.printStackTrace()
			}
			catch (e: IOException) {
				e.printStackTrace()
			}
		}
	}
}

/*
 * Schema and data migration steps for the local SQLite database, each a static method that takes
 * an open SQLiteDatabase and runs its statements in order through execSQL. Most steps add columns,
 * views or a table, and several rewrite existing rows to fit the new columns or renumber stored
 * codes. The views built here read the measurement, container and bill_of_lading tables, and later
 * views may read earlier ones. Some steps read columns that other steps add, such as ref_size,
 * which addBoxColumns adds and addReferenceTypes tests.
 */
package app.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import app.geometry.Measurement;
import app.util.ArrayJoiner;
import app.util.FilePaths;

class DatabaseMigrations {

	/**
	 * The second view selects from all_bol_measurements_ext, so the first statement must run
	 * before it.
	 */
	static void createBolViews(SQLiteDatabase db) {
		String preQuery = "CREATE VIEW IF NOT EXISTS ";
		// The LEFT JOIN keeps measurements with no matching container; their bill_of_lading_id is
		// NULL, so they fall into one NULL group in the view below.
		String postQuery = " AS SELECT measurement.*, container.bill_of_lading_id AS bill_of_lading_id FROM measurement LEFT JOIN container ON measurement.container_id = container._id";
		String viewName = "all_bol_measurements_ext";
		db.execSQL(preQuery + viewName + postQuery);
		viewName = "most_recently_used_bol";
		// A row's date of use is date_measured, or date_taken when date_measured is NULL; each
		// bill of lading gets the latest such date.
		postQuery = " AS SELECT all_bol_measurements_ext.bill_of_lading_id, MAX(IFNULL(all_bol_measurements_ext.date_measured, all_bol_measurements_ext.date_taken)) AS date_last_used FROM all_bol_measurements_ext GROUP BY all_bol_measurements_ext.bill_of_lading_id ORDER BY date_last_used DESC";
		db.execSQL(preQuery + viewName + postQuery);
	}

	static void addMeasurementUuid(SQLiteDatabase db) {
		String query = "ALTER TABLE measurement ADD COLUMN uuid TEXT";
		db.execSQL(query);
	}

	static void addMeasuredFlag(SQLiteDatabase db) {
		// DEFAULT 0 gives every existing row measured = 0 before the update below marks some of
		// them 1.
		String query = "ALTER TABLE measurement ADD COLUMN measured INTEGER DEFAULT 0";
		db.execSQL(query);
		query = "ALTER TABLE log_detection ADD COLUMN qr_code TEXT";
		db.execSQL(query);
		// A measurement counts as measured once at least one log_detection row points to it;
		// DISTINCT keeps each id once in the list.
		query = "UPDATE measurement SET measured = 1 WHERE _id IN (SELECT DISTINCT measurement_id FROM log_detection)";
		db.execSQL(query);
	}

	static void addReferenceTypes(SQLiteDatabase db) {
		String query = "ALTER TABLE measurement ADD COLUMN reference_type INTEGER";
		db.execSQL(query);
		query = "ALTER TABLE measurement ADD COLUMN qr_size_real REAL";
		db.execSQL(query);
		query = "ALTER TABLE measurement ADD COLUMN qr_size_px REAL";
		db.execSQL(query);
		query = "ALTER TABLE log_detection ADD COLUMN qr_size REAL";
		db.execSQL(query);
		// These two updates have opposite conditions on ref_size, so between them every row gets a
		// type and a reference_type: a row with ref_size set gets type 1 and reference_type 0, and
		// one without gets type 2 and reference_type 1.
		query = "UPDATE measurement SET type = 1,reference_type = 0 WHERE ref_size IS NOT NULL";
		db.execSQL(query);
		query = "UPDATE measurement SET type = 2,reference_type = 1 WHERE ref_size IS NULL";
		db.execSQL(query);
	}

	static void convertFormulaCodes(SQLiteDatabase db) {
		// Code 3 is moved to 4 before 2 is moved to 3; in the other order, rows that started at 2
		// would become 3 and then be moved on to 4.
		String query = "UPDATE measurement SET formula = 4 WHERE formula = 3";
		db.execSQL(query);
		query = "UPDATE measurement SET formula = 3 WHERE formula = 2";
		db.execSQL(query);
	}

	static void addContainerDimensions(SQLiteDatabase db) {
		String query = "ALTER TABLE container ADD COLUMN width REAL";
		db.execSQL(query);
		query = "ALTER TABLE container ADD COLUMN height REAL";
		db.execSQL(query);
		query = "ALTER TABLE measurement ADD COLUMN reference_y1 REAL";
		db.execSQL(query);
		query = "ALTER TABLE measurement ADD COLUMN reference_y2 REAL";
		db.execSQL(query);
		query = "ALTER TABLE measurement ADD COLUMN logCount INTEGER";
		db.execSQL(query);
		query = "ALTER TABLE measurement ADD COLUMN avDiameter REAL";
		db.execSQL(query);
		query = "ALTER TABLE measurement ADD COLUMN coef REAL";
		db.execSQL(query);
		// Adds a bol_has_containers column to every bill_of_lading row, true when some container
		// row refers to its _id.
		query = "CREATE VIEW IF NOT EXISTS bol_has_containers AS  SELECT *, _id IN (SELECT bill_of_lading_id FROM container)" + " AS bol_has_containers FROM bill_of_lading";
		db.execSQL(query);
		// Renumbers the record with _id 1 to 0 in all three tables, so the container and
		// measurement links still point to the moved rows.
		query = "UPDATE bill_of_lading SET _id = 0  WHERE _id = 1";
		db.execSQL(query);
		query = "UPDATE container SET _id = 0, bill_of_lading_id = 0  WHERE _id = 1";
		db.execSQL(query);
		query = "UPDATE measurement SET container_id = 0  WHERE container_id = 1";
		db.execSQL(query);
	}

	static void createContainerExtView(SQLiteDatabase db) {
		String preQuery = "CREATE VIEW IF NOT EXISTS ";
		// COUNT(measurement._id) skips the NULLs from the LEFT JOIN, so a container with no
		// measurements shows a count of 0.
		String postQuery = " AS SELECT container.*, COUNT(measurement._id) AS measurement_count FROM container LEFT JOIN measurement ON measurement.container_id = container._id GROUP BY container._id";
		String viewName = "container_ext";
		String query = preQuery + viewName + postQuery;
		db.execSQL(query);
	}

	static void createWoodCharacteristic(SQLiteDatabase db) {
		String query = "CREATE TABLE IF NOT EXISTS wood_characteristic ( _id INTEGER PRIMARY KEY, name TEXT, wood_type TEXT, log_length REAL, hidden INTEGER DEFAULT 0 ) ";
		db.execSQL(query);
		query = "ALTER TABLE measurement ADD COLUMN characteristic REAL";
		db.execSQL(query);
		query = "ALTER TABLE bill_of_lading ADD COLUMN characteristic INTEGER";
		db.execSQL(query);
	}

	static void addDeletedFlag(SQLiteDatabase db) {
		String query = "ALTER TABLE measurement ADD COLUMN deleted INTEGER DEFAULT 0";
		db.execSQL(query);
	}

	static void markDeletedAsUploaded(SQLiteDatabase db) {
		// Every row flagged deleted is also marked uploaded.
		String query = "UPDATE measurement SET uploaded= 1  WHERE deleted = 1";
		db.execSQL(query);
	}

	static void addBoxColumns(SQLiteDatabase db) {
		String query = "ALTER TABLE measurement ADD COLUMN box_left REAL";
		db.execSQL(query);
		query = "ALTER TABLE measurement ADD COLUMN box_right REAL";
		db.execSQL(query);
		query = "ALTER TABLE measurement ADD COLUMN box_top REAL";
		db.execSQL(query);
		query = "ALTER TABLE measurement ADD COLUMN box_bottom REAL";
		db.execSQL(query);
		query = "ALTER TABLE measurement ADD COLUMN ref_size REAL";
		db.execSQL(query);
		//get all measurements that had volume calculated into array list of Measurements, then update all measurements
		//converting volume reference to box and new reference in the separate loop
		String columnNames;
		// Only rows with a volume are rewritten; the reference points of each become an ordered
		// bounding box.
		String[] columnList = new String[] { "_id", "reference_x1", "reference_x2", "reference_y1", "reference_y2", "width" };
		columnNames = ArrayJoiner.join(columnList);
		Cursor c = db.rawQuery("SELECT " + columnNames + " FROM measurement WHERE volume NOT NULL", null);
		List<Measurement> measurements = new ArrayList<>();
		// The rows are collected into a list and the cursor is closed before any UPDATE runs. For
		// x1 = 300 and x2 = 100 the box gets left 100 and right 300, and the reference x points
		// become 100 and 300.
		while (c.moveToNext()) {
			int id = c.getInt(0);
			double ref_x1 = c.getDouble(1);
			double ref_x2 = c.getDouble(2);
			double ref_y1 = c.getDouble(3);
			double ref_y2 = c.getDouble(4);
			double ref_width = c.getDouble(5);
			Measurement m = new Measurement();
			m.setId(id);
			m.setBoxLeft(Math.min(ref_x1, ref_x2));
			m.setBoxRight(Math.max(ref_x1, ref_x2));
			m.setBoxTop(Math.min(ref_y1, ref_y2));
			m.setBoxBottom(Math.max(ref_y1, ref_y2));
			m.setReferenceX1(m.getBoxLeft());
			m.setReferenceX2(m.getBoxRight());
			m.setReferenceY1(null);
			m.setReferenceY2(null);
			// The old width column becomes the new reference size.
			m.setRefSize(ref_width);
			measurements.add(m);
		}
		c.close();
		for (Measurement m : measurements) {
			// The values are joined into the SQL text rather than passed as bound arguments.
			query = "UPDATE measurement SET box_left=" + m.getBoxLeft() + ", box_right=" + m.getBoxRight() + ", box_top=" + m.getBoxTop() + ", box_bottom=" + m.getBoxBottom()
					+ ", reference_x1=" + m.getReferenceX1() + ", reference_x2=" + m.getReferenceX2() + ", reference_y1=" + m.getReferenceY1() + ", reference_y2=" + m.getReferenceY2() + ", ref_size=" + m.getRefSize() + " WHERE _id = " + m.getId();
			db.execSQL(query);
		}
	}

	static void addDrivePathAndFormula(SQLiteDatabase db, Context context) {
		String query = "ALTER TABLE measurement ADD COLUMN drive_path TEXT";
		db.execSQL(query);
		query = "ALTER TABLE measurement ADD COLUMN formula INTEGER";
		db.execSQL(query);
		query = "UPDATE measurement SET drive_path=?";
		// Every existing row gets the same drive_path, the storage root for this context, passed
		// as a bound argument.
		db.execSQL(query, new Object[] { FilePaths.getStorageRoot(context) });
	}

	static void renumberFormulas(SQLiteDatabase db) {
		// Maps the hexadecimal codes 0x100, 0x300 and 0x400 to 1, 2 and 3, as the matching
		// preference step in PreferenceMigrator does.
		String query = "UPDATE measurement SET formula= 1 WHERE formula = 256";
		db.execSQL(query);
		query = "UPDATE measurement SET formula= 2 WHERE formula = 768";
		db.execSQL(query);
		query = "UPDATE measurement SET formula= 3 WHERE formula = 1024";
		db.execSQL(query);
	}

}

/*
 * Schema upgrade steps written as SQLiteDatabase extensions, each a fixed series of execSQL
 * statements. A step that adds columns fails if it runs a second time, because ALTER TABLE rejects
 * a column that already exists.
 */
package app.database

import android.database.sqlite.SQLiteDatabase

fun SQLiteDatabase.addOfflineColumns() {
    execSQL(
        """ ALTER TABLE bill_of_lading
 ADD COLUMN offline
""")

    execSQL(
        """ ALTER TABLE container
 ADD COLUMN offline
""")
}


fun SQLiteDatabase.addDetectorId() {
    execSQL(
        """ ALTER TABLE measurement
 ADD COLUMN detector_id INTEGER
""")

    // Sets detector 0 on every existing row, which would otherwise hold NULL in the new column.
    execSQL(
        """ UPDATE measurement
 SET detector_id = 0
""")
}


fun SQLiteDatabase.migrateUploadsAndViews() {
    execSQL(
        """ALTER TABLE measurement
ADD COLUMN upload_attempts INTEGER DEFAULT 0""")

    execSQL(
        """		ALTER TABLE container
		ADD COLUMN hidden INTEGER""")

    execSQL("DROP VIEW IF EXISTS bol_has_containers")
    execSQL("DROP VIEW IF EXISTS most_recently_used_bol")
    execSQL("DROP VIEW IF EXISTS container_ext")

    // Counts only measurements whose deleted is NULL or 0. Through the LEFT JOIN, a container with
    // none gets a count of 0 and a NULL latest date.
    execSQL(
        """CREATE VIEW container_ext AS
SELECT
	container.*,
	IFNULL(m.measurement_count, 0) AS visible_measurement_count,
	m.latest_measurement_date AS latest_measurement_date
FROM container

LEFT JOIN (
	SELECT
		COUNT(*) AS measurement_count,
		MAX(IFNULL(date_measured, date_taken)) AS latest_measurement_date,
		container_id
	FROM measurement
	WHERE deleted IS NULL OR deleted = 0
	GROUP BY container_id
) AS m
ON m.container_id = container._id""")

    // Must follow container_ext, which it reads. A container whose hidden is NULL counts as
    // visible.
    execSQL(
        """CREATE VIEW bill_of_lading_ext AS
SELECT
	bill_of_lading.*,
	IFNULL(c.visible_measurement_count, 0) AS visible_measurement_count,
	c.latest_measurement_date AS latest_measurement_date,
	IFNULL(c.visible_container_count, 0) AS visible_container_count
FROM bill_of_lading

LEFT JOIN (
	SELECT
		SUM(visible_measurement_count) AS visible_measurement_count,
		MAX(latest_measurement_date) AS latest_measurement_date,
		SUM(CASE WHEN IFNULL(hidden, 0) = 0 THEN 1 ELSE 0 END) AS visible_container_count,
		bill_of_lading_id
	FROM container_ext
	GROUP BY bill_of_lading_id
) AS c

ON c.bill_of_lading_id = bill_of_lading._id""")

    // Divides existing widths by 100.0, so 250 becomes 2.5, and leaves NULLs untouched; a second
    // run would divide again.
    execSQL(
        """UPDATE container SET
 width = width / 100.0
  WHERE width NOT NULL""")

    execSQL(
        """UPDATE container SET
 height = height / 100.0
  WHERE height NOT NULL""")
}

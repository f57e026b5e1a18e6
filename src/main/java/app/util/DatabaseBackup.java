package app.util;

import android.content.Context;

import app.database.ContainerDatabaseHelper;

import java.io.File;

/**
 * File copies between the live container database and one backup file. Each side is snapshotted
 * before it is overwritten.
 */
public class DatabaseBackup {
	/**
	 * keep a timestamped copy of the current backup before it is overwritten
	 */
	private static void archiveBackup(Context context) {
		File originalFile = backupFile(context);
		// The timestamp suffix keeps snapshots distinct, for example
		// "ContainerDB_exp1700000000000".
		File snapshotFile = new File(originalFile.toString() + "_exp" + System.currentTimeMillis());
		
		FileUtils.copyFileNio(originalFile, snapshotFile);
	}
	
	/**
	 * keep a timestamped copy of the live database before a restore overwrites it
	 */
	private static void snapshotDatabase(Context context) {
		File originalFile = ContainerPaths.getContainerDbFile(context);
		// Import snapshots sit beside the backup file under an "_imp" suffix, not beside the live
		// database.
		File snapshotFile = new File(backupFile(context).toString() + "_imp" + System.currentTimeMillis());
		
		snapshotFile.getParentFile().mkdirs();
		
		FileUtils.copyFileNio(originalFile, snapshotFile);
	}
	
	/**
	 * copy the database file from the app path to the backup path
	 */
	public static void backupDatabase(Context context) {
		// Runs before the copy so the previous backup survives being overwritten.
		archiveBackup(context);
		
		File origDatabaseFile = ContainerPaths.getContainerDbFile(context);
		File databaseBackupFile = backupFile(context);
		
		databaseBackupFile.getParentFile().mkdirs();
		
		FileUtils.copyFileNio(origDatabaseFile, databaseBackupFile);
	}
	
	public static File backupFile(Context context) {
		return new File(FilePaths.getStorageRoot(context) + "/dbBackup/ContainerDB");
	}
	
	/**
	 * copy database from the backup path to the app path
	 */
	public static void restoreDatabase(Context context) {
		// Taken first so the current live database can be recovered if the restore was unwanted.
		snapshotDatabase(context);
		
		File origDatabaseFile = ContainerPaths.getContainerDbFile(context);
		File databaseBackupFile = backupFile(context);
		
		FileUtils.copyFileNio(databaseBackupFile, origDatabaseFile);
		
		ContainerDatabaseHelper dbHelper = new ContainerDatabaseHelper(context);
		// Opens the restored file through the helper right after the copy, then closes it again.
		dbHelper.getWritableDatabase();
		dbHelper.close();
	}
}

/*
 * Opens one SQLite database with a single "messages" table at version 1, created on first open.
 * One helper is shared per application context. A counter pairs each getDatabase with a close, so
 * the database closes only when the last user is done.
 */
package mobilepay.lib;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The library's database (table "messages", one row a payment). One helper per application; every
 * getDatabase() is paired with a close(), and the database closes when the last user lets go.
 */
public class DatabaseHelper extends SQLiteOpenHelper {
	private static DatabaseHelper instance;

	private final Context appContext;
	private int openCount = 0;

	private DatabaseHelper(Context appContext) {
		super(appContext, "fortumo_payments.db", null, 1);
		this.appContext = appContext;
	}

	public static synchronized DatabaseHelper getInstance(Context context) {
		Context app = context.getApplicationContext();
		// A different application context replaces the shared helper with a new one. The old one's
		// open count is not carried over.
		if (instance == null || instance.appContext != app)
			instance = new DatabaseHelper(app);
		return instance;
	}

	public synchronized SQLiteDatabase getDatabase() {
		// Each call counts one user; the count decides when close() really closes.
		openCount++;
		return getWritableDatabase();
	}

	@Override
	public synchronized void close() {
		// Closes only when the count drops from 1 to 0. Calls made at count 0 do nothing, so extra
		// closes cannot go negative.
		if (openCount > 0 && --openCount == 0)
			super.close();
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Runs once, when the database file is first created.
		db.execSQL("CREATE TABLE messages (id INTEGER PRIMARY KEY AUTOINCREMENT, service_id TEXT, app_id TEXT,"
				+ " user_id TEXT, shortcode TEXT, keyword TEXT, pricecode TEXT, product TEXT, service_name TEXT,"
				+ " billing_status INTEGER, optin_status INTEGER, optin_keyword TEXT, optin_mtpattern TEXT,"
				+ " optin_mopattern TEXT, optin_shortcode TEXT, created_at INTEGER, updated_at INTEGER,"
				+ " product_type INTEGER, credit_name TEXT, credit_amount TEXT, price_currency TEXT, price_amount TEXT,"
				+ " confirm_pattern TEXT, failed_pattern TEXT, sku TEXT, request_id TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}

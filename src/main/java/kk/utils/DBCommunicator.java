/*
 * Performs insert, update and delete calls on a local SQLite database named "filelock". Each
 * method gets a writable handle from the shared helper, runs one statement, then closes the
 * handle. Any exception is only logged, so callers never learn whether a write happened.
 */
package kk.utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class DBCommunicator {

	public DBhelper dbhelper;

	public DBCommunicator(Context con) {
		// Building the helper does not open the database; that happens on the first
		// getWritableDatabase call.
		dbhelper = new DBhelper(con);

	}

	public void insertvalues(ContentValues conval, String tablename) {
		try {
			SQLiteDatabase db = dbhelper.getWritableDatabase();

			db.insert(tablename, null, conval);
			db.close();

		} catch (Exception e) {
			Log.i("DB Error", e.toString());
		}
	}

	public void deleteTable(String tablename) {
		try {
			SQLiteDatabase db = dbhelper.getWritableDatabase();

			db.delete(tablename, null, null);
			db.close();

		} catch (Exception e) {
			Log.i("DB Error", e.toString());
		}
	}

	public void deleteTableRow(String tablename, String id) {
		try {
			SQLiteDatabase db = dbhelper.getWritableDatabase();

			// Removes every row whose fileid column equals id, whichever table is named.
			db.delete(tablename, "fileid=?", new String[] { String.valueOf(id) });
			db.close();

		} catch (Exception e) {
			Log.i("DB Error", e.toString());
		}
	}

	public void updateValues(ContentValues conval, String tablename) {
		try {
			SQLiteDatabase db = dbhelper.getWritableDatabase();

			// With a null where clause, the values overwrite every row in the table, not just one.
			db.update(tablename, conval, null, null);

			db.close();

		} catch (Exception e) {
			Log.i("DB Error", e.toString());
		}
	}

	public class DBhelper extends SQLiteOpenHelper {

		public DBhelper(Context context) {
			// The version is fixed at 1 and onUpgrade is empty, so schema changes here never reach
			// an existing database.
			super(context, "filelock", null, 1);

		}

		@Override
		public void onCreate(SQLiteDatabase db) {

			// Runs only when the database file is first created.
			String tbllogin = "create table if not exists logininfo(password text, datetxt text);";
			db.execSQL(tbllogin);

			String tblrecovery = "create table if not exists passwordrecovery(question text, answer text);";
			db.execSQL(tblrecovery);

		}

		@Override
		public void onOpen(SQLiteDatabase db) {
			// The locked files table (FileLockDatabase) lives in the same database.
			db.execSQL("create table if not exists lockedfiles(fileid text, filepath text, filename text, thumbnailpath text, duration text, filesize text, type text);");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

		}

	}
}

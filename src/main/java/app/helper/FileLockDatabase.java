/*
 * Thin write helpers over the locked files table. Each call opens the writable database from the
 * helper, runs one insert or delete, and closes it again. Any exception is logged instead of
 * thrown, so callers get no signal that a write failed.
 */
package app.helper;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import kk.utils.DBCommunicator;

/**
 * The locked files table of the "filelock" database. It opens the database through
 * DBCommunicator's helper, which makes lockedfiles beside the login and recovery tables.
 */
public class FileLockDatabase {

    /**
     * Taken from a fresh DBCommunicator. It is public, so callers may also open it directly for
     * queries.
     */
    public SQLiteOpenHelper dbHelper;

    public FileLockDatabase(Context ctx) {
        dbHelper = new DBCommunicator(ctx).dbhelper;
    }

    public void insertRow(ContentValues values, String table) {
        try {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            // insert reports a constraint failure by returning -1 rather than throwing, and that
            // result is not checked here.
            db.insert(table, null, values);
            db.close();
        } catch (Exception e) {
            Log.i("DB Error", e.toString());
        }
    }

    public void deleteByFileId(String table, String id) {
        try {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            // Removes every row with that file id. The id is bound as an argument, so no quoting
            // is needed.
            db.delete(table, "fileid=?", new String[]{id});
            db.close();
        } catch (Exception e) {
            Log.i("DB Error", e.toString());
        }
    }

    public void deleteByPathAndType(String table, String path, String type) {
        try {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            // A row is removed only when both the path and the type match.
            db.delete(table, "filepath=? and type=?", new String[]{path, type});
            db.close();
        } catch (Exception e) {
            Log.i("DB Error", e.toString());
        }
    }
}

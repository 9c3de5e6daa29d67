package app.helper;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

/**
 * The locked files table of the "filelock" database that DBCommunicator also opens. Either class
 * may create the database first, so this helper creates lockedfiles on every open.
 */
public class FileLockDatabase {

    public SQLiteOpenHelper dbHelper;

    public FileLockDatabase(Context ctx) {
        dbHelper = new SQLiteOpenHelper(ctx, "filelock", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("create table if not exists logininfo(password text, datetxt text);");
                db.execSQL("create table if not exists passwordrecovery(question text, answer text);");
            }

            @Override
            public void onOpen(SQLiteDatabase db) {
                db.execSQL("create table if not exists lockedfiles(fileid text, filepath text,"
                        + " filename text, thumbnailpath text, duration text, filesize text,"
                        + " type text);");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
    }

    public void insertRow(ContentValues values, String table) {
        try {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            db.insert(table, null, values);
            db.close();
        } catch (Exception e) {
            Log.i("DB Error", e.toString());
        }
    }

    public void deleteByFileId(String table, String id) {
        try {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            db.delete(table, "fileid=?", new String[]{id});
            db.close();
        } catch (Exception e) {
            Log.i("DB Error", e.toString());
        }
    }

    public void deleteByPathAndType(String table, String path, String type) {
        try {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            db.delete(table, "filepath=? and type=?", new String[]{path, type});
            db.close();
        } catch (Exception e) {
            Log.i("DB Error", e.toString());
        }
    }
}

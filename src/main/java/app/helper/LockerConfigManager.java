/*
 * Backs up the locked-file table, the login info and the recovery mail into a serialized Section
 * stored as config.dat under CommonUtils.appDir, and restores them. exportDatabaseToConfig reads
 * the lockedfiles and logininfo tables and the recovery_mail preference into the config field,
 * then writes it out. needsRestore reports true when the backup has items while lockedfiles is
 * empty. importConfigToDatabase then inserts each saved record and puts the mail back. Every
 * constructor call replaces the static instance that getInstance returns.
 */
package app.helper;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.util.ArrayList;

import kk.model.LockedFileRecord;
import kk.model.Section;

public class LockerConfigManager {
    private FileLockDatabase database;
    private SharedPreferences prefs;
    private Context context;
    /**
     * Set by the constructor, so getInstance hands out the most recently created manager.
     */
    private static LockerConfigManager instance;
    private Section config;

    public LockerConfigManager(Context ctx) {
        this.context = ctx;
        database = new FileLockDatabase(ctx);
        prefs = ctx.getSharedPreferences("kk", Context.MODE_PRIVATE);
        instance = this;
    }

    public static LockerConfigManager getInstance(Context ctx) {
        if (instance == null) {
            // The constructor stores itself in instance, so the new object does not need to be
            // kept here.
            new LockerConfigManager(ctx);
        }
        return instance;
    }

    private void saveConfig(Section config) {
        try {
            // mkdirs creates the directory on the first backup and does nothing when it already
            // exists.
            new File(CommonUtils.appDir).mkdirs();
            ObjectOutput out = new ObjectOutputStream(new FileOutputStream(
                    CommonUtils.appDir + "/config.dat"));
            try {
                // Section and the LockedFileRecord items it holds must be Serializable. Otherwise
                // writeObject throws and the error is only printed.
                out.writeObject(config);
            } finally {
                out.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null when there is no backup file, or when the file cannot be read or cast to
     * Section.
     */
    private static Section loadConfig() {
        try {
            if (new File(CommonUtils.appDir + "/config.dat").exists()) {
                ObjectInputStream input = new ObjectInputStream(new FileInputStream(
                        CommonUtils.appDir + "/config.dat"));
                Section config = (Section) input.readObject();
                input.close();
                return config;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public void exportDatabaseToConfig() {
        config = new Section();
        config.items = new ArrayList<>();
        try {
            SQLiteDatabase db = database.dbHelper.getReadableDatabase();
            Cursor c = db.rawQuery("select * from lockedfiles", null);
            // Columns are read by position, so the table's column order must match the order here:
            // index 0 goes to fileId and so on through index 6 to type.
            if (c.getCount() > 0) {
                c.moveToFirst();
                do {
                    LockedFileRecord rec = new LockedFileRecord();
                    rec.fileId = c.getString(0);
                    rec.filePath = c.getString(1);
                    rec.fileName = c.getString(2);
                    rec.thumbnailPath = c.getString(3);
                    rec.duration = c.getString(4);
                    rec.fileSize = c.getString(5);
                    rec.type = c.getString(6);
                    config.items.add(rec);
                }
                while (c.moveToNext());
            }
            c.close();
            db.close();
            db = database.dbHelper.getReadableDatabase();
            c = db.rawQuery("select * from logininfo", null);
            if (c.getCount() > 0) {
                c.moveToFirst();
                // Only the first column of the first logininfo row is kept, in config.title.
                config.title = c.getString(0);
            }
            c.close();
            db.close();
            // A recovery mail that was never set is saved as the default given here.
            config.url = prefs.getString("recovery_mail", "");
        } catch (Exception e) {
            // A partial export would overwrite the last good backup.
            Log.i("Error", e.toString());
            return;
        }
        saveConfig(config);
    }

    public void importConfigToDatabase() {
        config = loadConfig();
        // Each saved record becomes one lockedfiles row. The table is not cleared first, which is
        // why needsRestore reports true only when the table is empty.
        for (LockedFileRecord info : config.items) {
            ContentValues values = new ContentValues();
            values.put("fileid", info.fileId);
            values.put("filepath", info.filePath);
            values.put("filename", info.fileName);
            values.put("thumbnailpath", info.thumbnailPath);
            values.put("duration", info.duration);
            values.put("filesize", info.fileSize);
            values.put("type", info.type);
            database.insertRow(values, "lockedfiles");
        }

        // commit writes synchronously, so the mail is stored before this method returns.
        prefs.edit().putString("recovery_mail", config.url).commit();
    }

    public boolean needsRestore() {
        try {
            if (new File(CommonUtils.appDir + "/config.dat").exists()) {
                CommonUtils.logInfo("TAG", "@@@@@@@@ file there");
                config = loadConfig();
                CommonUtils.logInfo("TAG", "@@@@@@@@ rowVaslues :: " + config.items.size());
                if (config.items != null && config.items.size() > 0) {
                    CommonUtils.logInfo("TAG", "@@@@@@@@ rowVaslues :: " + config.items.size());
                    SQLiteDatabase db = database.dbHelper.getReadableDatabase();
                    Cursor c = db.rawQuery("select * from lockedfiles", null);
                    CommonUtils.logInfo("TAG", "@@@@@@@@ c.getCount() :: " + c.getCount());
                    // A restore is suggested only when the backup holds records and the live table
                    // holds none.
                    if (c.getCount() == 0) {
                        c.close();
                        db.close();
                        return true;
                    }
                    c.close();
                    db.close();
                }
            }

        } catch (Exception e) {

        }
        // Any read error counts as nothing to restore.
        return false;
    }
}

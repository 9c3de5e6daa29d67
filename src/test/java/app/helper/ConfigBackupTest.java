/*
 * Checks the config backup round trip. An export captures the stored PIN, the recovery mail and a
 * locked image. Starting the PIN screen on an emptied database restores one row, and a second
 * start adds no more. A failed export leaves the last good backup in place.
 */
package app.helper;

import static kk.new_ui.Harness.*;
import static org.junit.Assert.*;

import android.content.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;

import kk.applocker.LocalLockPINActivity;
import kk.model.Section;
import kk.utils.DBCommunicator;

/** config.dat keeps the locked-file list, the PIN and the mail over a reinstall. */
@RunWith(RobolectricTestRunner.class)
public class ConfigBackupTest {

    @Before
    public void setUp() throws Exception {
        reset();
    }

    @Test
    public void backupIsRestoredOnceAfterReinstall() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        SharedPreferences prefs = app.getSharedPreferences("kk", Context.MODE_PRIVATE);
        ContentValues pin = new ContentValues();
        pin.put("password", "2468");
        new DBCommunicator(app).insertvalues(pin, "logininfo");
        prefs.edit().putString("recovery_mail", "me@example.org").commit();
        lockedImage(MediaScanner.getStorageRoots().get(0), "7", "Trip", "x.jpg");
        LockerConfigManager.getInstance(app).exportDatabaseToConfig();
        // The backup reads back as a Section whose first item carries the file id, whose title is
        // the PIN and whose url is the mail.
        Section backup = backup();
        assertEquals("7", backup.items.get(0).fileId);
        assertEquals("2468", backup.title);
        assertEquals("me@example.org", backup.url);

        app.deleteDatabase("filelock");
        prefs.edit().clear().commit();
        Robolectric.buildActivity(LocalLockPINActivity.class).setup();
        // A second start still leaves one row, so the restore is not applied twice.
        assertEquals(1, rows().size());
        assertEquals("me@example.org", prefs.getString("recovery_mail", ""));
        Robolectric.buildActivity(LocalLockPINActivity.class).setup();
        assertEquals(1, rows().size());
        // an export that fails part way leaves the last backup as it was
        FileLockDatabase db = new FileLockDatabase(app);
        // Dropping logininfo is what makes this export fail.
        db.dbHelper.getWritableDatabase().execSQL("drop table logininfo");
        db.dbHelper.close();
        LockerConfigManager.getInstance(app).exportDatabaseToConfig();
        assertEquals("2468", backup().title);
    }
}

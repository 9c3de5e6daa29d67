package kk.new_ui;

import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.database.*;
import android.database.sqlite.*;
import android.net.*;
import android.os.*;
import android.view.*;
import android.widget.*;

import java.io.*;
import java.nio.file.*;
import java.lang.reflect.Field;

import org.robolectric.*;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.*;

import app.helper.CommonUtils;
import app.helper.FileLockDatabase;
import app.helper.LockerConfigManager;
import app.helper.MediaScanner;
import inno.applocker.R;
import kk.ads.FileDeleter;
import kk.ads.StorageChecks;
import kk.model.Section;

/** Shared set-up of the screen tests: fresh statics and storage, AsyncTasks run on demand. */
public class Harness {
    private static PausedExecutorService tasks;

    /**
     * StorageChecks and LockerConfigManager keep the first context's preferences and database in
     * statics that outlive Robolectric's reset; the storage folders can outlive a test too.
     */
    public static void reset() throws Exception {
        forgetStorageRoot();
        new LockerConfigManager(RuntimeEnvironment.getApplication());
        tasks = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(tasks);
        // Robolectric's fake media store deletes by id only; with none the resolver takes the
        // lock's delete by path.
        ShadowContentResolver.registerProviderInternal("media", null);
        for (String root : MediaScanner.getStorageRoots()) {
            for (File child : new File(root).listFiles()) {
                if (!child.getName().equals("Android")) {
                    new FileDeleter().delete(child);
                }
            }
        }
    }

    /** Drops StorageChecks' cached preferences, so no root outlives the test that set it. */
    public static void forgetStorageRoot() throws Exception {
        Field prefs = StorageChecks.class.getDeclaredField("prefs");
        prefs.setAccessible(true);
        prefs.set(null, null);
    }

    /** Runs the queued background work and the main looper until both are quiet. */
    public static void idle() {
        do {
            tasks.runAll();
            shadowOf(Looper.getMainLooper()).idle();
        } while (tasks.hasQueuedTasks());
    }

    public static <T extends Activity> T open(Class<T> type, Intent intent) {
        T screen = Robolectric.buildActivity(type, intent).setup().get();
        idle();
        return screen;
    }

    public static View cell(Activity screen, int position) {
        GridView grid = screen.findViewById(R.id.imageGrid);
        return grid.getAdapter().getView(position, null, grid);
    }

    public static void tap(Activity screen, int position) {
        ((GridView) screen.findViewById(R.id.imageGrid))
                .performItemClick(cell(screen, position), position, 0);
    }

    public static void longPress(Activity screen, int position) {
        GridView grid = screen.findViewById(R.id.imageGrid);
        grid.getOnItemLongClickListener().onItemLongClick(grid, cell(screen, position), position, 0);
    }

    /** Presses the positive button of the dialog in front. */
    public static void confirm() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    public static File write(String path) throws Exception {
        new File(path).getParentFile().mkdirs();
        return Files.write(Paths.get(path), path.getBytes()).toFile();
    }

    /** A locked image as a lock leaves it: the file in .innoapplock and its row. */
    public static void lockedImage(String root, String id, String folder, String name)
            throws Exception {
        write(root + "/.innoapplock/" + id);
        ContentValues values = new ContentValues();
        values.put("fileid", id);
        values.put("filepath", folder);
        values.put("filename", name);
        values.put("type", "image");
        new FileLockDatabase(RuntimeEnvironment.getApplication()).insertRow(values, "lockedfiles");
    }

    public static int rows() {
        SQLiteDatabase db = new FileLockDatabase(RuntimeEnvironment.getApplication())
                .dbHelper.getReadableDatabase();
        Cursor c = db.rawQuery("select * from lockedfiles", null);
        int count = c.getCount();
        c.close();
        db.close();
        return count;
    }

    public static Section backup() throws Exception {
        ObjectInputStream in = new ObjectInputStream(
                new FileInputStream(CommonUtils.appDir + "/config.dat"));
        Section config = (Section) in.readObject();
        in.close();
        return config;
    }
}

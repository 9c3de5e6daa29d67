/*
 * Shared helpers for the screen tests, with reset() first in every test. reset() clears statics,
 * makes AsyncTasks queue on a paused executor and empties the storage roots. open, hiddenList and
 * picker then open screens as the app does and call idle(), which runs the queued tasks and the
 * main looper until neither has work. The cell and row helpers build views from the adapters and
 * click through the adapter views' listeners. write, file and locked lay out files and lockedfiles
 * rows, while rows, idOf and backup read state back.
 */
package kk.new_ui;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import app.helper.CommonUtils;
import app.helper.FileLockDatabase;
import app.helper.LockerConfigManager;
import app.helper.MediaScanner;
import inno.applocker.R;
import kk.ads.FileDeleter;
import kk.ads.StorageChecks;
import kk.model.Section;

/**
 * Shared set-up and steps of the screen tests: fresh statics and storage, AsyncTasks run on
 * demand, the screens opened as the app opens them.
 */
public class Harness {
    /**
     * Set only by reset(), so idle() and confirm() need reset() to have run in the same test.
     */
    private static PausedExecutorService tasks;

    /**
     * StorageChecks and LockerConfigManager keep the first context's preferences and database in
     * statics that outlive Robolectric's reset; the storage folders can outlive a test too.
     */
    public static void reset() throws Exception {
        // The cached preferences are dropped before LockerConfigManager is rebound on the new
        // application.
        forgetStorageRoot();
        new LockerConfigManager(RuntimeEnvironment.getApplication());
        tasks = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(tasks);
        // Robolectric's fake media store deletes by id only; with none the resolver takes the
        // lock's delete by path.
        ShadowContentResolver.registerProviderInternal("media", null);
        // Deletes everything under each root except "Android", so the app-specific folders survive
        // while files left by an earlier test do not.
        for (String root : MediaScanner.getStorageRoots()) {
            for (File child : new File(root).listFiles()) {
                if (!child.getName().equals("Android")) {
                    new FileDeleter().delete(child);
                }
            }
        }
    }

    /** Drops StorageChecks' cached preferences, so no root outlives the test that set it. */
    public static void forgetStorageRoot() {
        // The field is named by a string, so renaming it in StorageChecks breaks this only at run
        // time.
        ReflectionHelpers.setStaticField(StorageChecks.class, "prefs", null);
    }

    /** Runs the queued background work and the main looper until both are quiet. */
    public static void idle() {
        // Tasks post results to the main looper and looper work can queue new tasks, so both run
        // in turns. The do-while makes at least one pass even when nothing is queued.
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

    /** The hidden list of a division (1 images, 2 videos, 3 documents), as the main screen opens it. */
    public static ActivityController<ImageListHiddenActivity> hiddenList(int division) {
        ActivityController<ImageListHiddenActivity> hidden = Robolectric.buildActivity(
                ImageListHiddenActivity.class, new Intent().putExtra("currentDivision", division)).setup();
        idle();
        return hidden;
    }

    /** The hidden list's add button opens the picker, ImageListActivity. */
    public static ImageListActivity picker(ActivityController<ImageListHiddenActivity> hidden) {
        hidden.get().findViewById(R.id.fab_add_new).performClick();
        Intent pick = shadowOf(hidden.get()).getNextStartedActivity();
        // The hidden list is paused and stopped as it would be when the picker covers it.
        hidden.pause().stop();
        return open(ImageListActivity.class, pick);
    }

    /** The intent that opens the locked images of one folder. */
    public static Intent folder(String name) {
        ArrayList<String> folders = new ArrayList<String>();
        folders.add(name);
        // The folder is passed both as "foldername" and as the single entry of "allfolders".
        return new Intent().putExtra("foldername", name).putExtra("allfolders", folders);
    }

    /** The locked images of one folder. */
    public static ImageChildListHiddenActivity hiddenFolder(String name) {
        return open(ImageChildListHiddenActivity.class, folder(name));
    }

    public static View cell(Activity screen, int position) {
        AdapterView<?> grid = screen.findViewById(R.id.imageGrid);
        // With a null convertView the adapter builds a new view on each call, so the cell is not
        // the one on screen; taps on it act through the listeners that getView sets.
        return grid.getAdapter().getView(position, null, grid);
    }

    /** A folder tile's name and count, "Trip (2)". */
    public static String label(View folder) {
        return ((TextView) folder.findViewById(R.id.folderNameDisplay)).getText().toString();
    }

    /** Taps the first folder tile; returns the intent it starts. */
    public static Intent openFirstTile(Activity screen) {
        cell(screen, 0).findViewById(R.id.imageview1).performClick();
        return shadowOf(screen).getNextStartedActivity();
    }

    /** Taps a cell of the grid. */
    public static void tap(Activity screen, int position) {
        AdapterView<?> grid = screen.findViewById(R.id.imageGrid);
        // Calls the grid's item click listener with a freshly built cell; the id argument is
        // always 0.
        grid.performItemClick(cell(screen, position), position, 0);
    }

    /** Long-presses a cell of the grid. */
    public static void longPress(Activity screen, int position) {
        AdapterView<?> grid = screen.findViewById(R.id.imageGrid);
        // Calls the long-click listener directly, ignoring whether it consumed the press.
        grid.getOnItemLongClickListener().onItemLongClick(grid, cell(screen, position), position, 0);
    }

    private static ListView list(Activity screen) {
        return screen.findViewById(R.id.imageList);
    }

    /** A row of the video or document list. */
    public static View row(Activity screen, int position) {
        return list(screen).getAdapter().getView(position, null, list(screen));
    }

    /** A row as "name details". */
    public static String rowText(View row) {
        // The name and the size text joined by one space.
        return ((TextView) row.findViewById(R.id.titleTxt)).getText() + " "
                + ((TextView) row.findViewById(R.id.filesizeTxt)).getText();
    }

    /** Rows as "name details", sorted: the storage walk keeps no order. */
    public static List<String> rowTexts(Activity screen) {
        List<String> texts = new ArrayList<String>();
        for (int i = 0; i < list(screen).getCount(); i++) {
            texts.add(rowText(row(screen, i)));
        }
        Collections.sort(texts);
        return texts;
    }

    /** The position of the row of the named file. */
    public static int position(Activity screen, String name) {
        int i = 0;
        // The space after the name keeps "a" from matching a row for "ab". With no such row the
        // loop runs past the last row, so callers must name a file that is listed.
        while (!rowText(row(screen, i)).startsWith(name + " ")) {
            i++;
        }
        return i;
    }

    /** Taps the row of the named file in the list. */
    public static void tap(Activity screen, String name) {
        int pos = position(screen, name);
        list(screen).performItemClick(row(screen, pos), pos, 0);
    }

    /** Long-presses the row of the named file in the list. */
    public static void longPress(Activity screen, String name) {
        int pos = position(screen, name);
        list(screen).getOnItemLongClickListener().onItemLongClick(list(screen), row(screen, pos), pos, 0);
    }

    public static String dialogMessage() {
        // Reads the message of the latest alert dialog, whichever screen showed it.
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    /** Presses the positive button of the dialog in front. */
    public static void confirm() {
        confirmQueued();
        idle();
    }

    /** Presses the positive button of the dialog in front; the task it starts waits for idle(). */
    public static void confirmQueued() {
        // Only the main looper runs, so any AsyncTask the button starts stays queued until idle().
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The files the share chooser started last offers. */
    public static ArrayList<Uri> sharedStreams(Activity screen) {
        Intent chooser = shadowOf(screen).getNextStartedActivity();
        // The chooser carries the share intent in EXTRA_INTENT, and that intent lists the files in
        // EXTRA_STREAM.
        return ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT))
                .getParcelableArrayListExtra(Intent.EXTRA_STREAM);
    }

    /** A file whose content is its path. */
    public static File write(String path) throws Exception {
        // Parent folders are created first, and the file holds the bytes of its own path, so
        // write("/r/a.jpg") contains "/r/a.jpg".
        new File(path).getParentFile().mkdirs();
        return Files.write(Paths.get(path), path.getBytes()).toFile();
    }

    /** A file already where unlocking would put the named file; see {@link #text}. */
    public static File taken(String root, String folder, String name) throws Exception {
        // The path is "<root>/AppLock_unlocked_files/<folder>/<name>".
        return write(root + "/AppLock_unlocked_files/" + folder + "/" + name);
    }

    /** A file's content: a file from {@link #write} holds its own path until overwritten. */
    public static String text(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()));
    }

    /** A (sparse) file of the given length under the root, null for the primary storage. */
    public static File file(String root, String path, long length) throws Exception {
        // A null root means the primary external storage directory.
        File f = new File(root == null ? Environment.getExternalStorageDirectory().getPath() : root, path);
        f.getParentFile().mkdirs();
        try (RandomAccessFile out = new RandomAccessFile(f, "rw")) {
            // setLength only sets the size without writing content, so a large length costs no
            // data writes.
            out.setLength(length);
        }
        return f;
    }

    /** A locked image as a lock leaves it: the file in .innoapplock and its row. */
    public static void lockedImage(String root, String id, String folder, String name)
            throws Exception {
        locked(root, id, folder, name, "image");
    }

    /** A locked file of the type (image, video, doc) as a lock leaves it. */
    public static void locked(String root, String id, String folder, String name, String type)
            throws Exception {
        // The locked file is named by its id under .innoapplock, and the row ties that id to the
        // folder, name and type.
        write(root + "/.innoapplock/" + id);
        ContentValues values = new ContentValues();
        values.put("fileid", id);
        values.put("filepath", folder);
        values.put("filename", name);
        values.put("type", type);
        new FileLockDatabase(RuntimeEnvironment.getApplication()).insertRow(values, "lockedfiles");
    }

    /** lockedfiles rows as "fileid|filepath|filename|duration|filesize|type", in insertion order. */
    public static List<String> rows() {
        List<String> rows = new ArrayList<String>();
        FileLockDatabase db = new FileLockDatabase(RuntimeEnvironment.getApplication());
        Cursor c = db.dbHelper.getReadableDatabase().rawQuery("select * from lockedfiles", null);
        while (c.moveToNext()) {
            // Reads columns 0, 1, 2, 4, 5 and 6, so column 3 is left out of the text.
            rows.add(c.getString(0) + "|" + c.getString(1) + "|" + c.getString(2) + "|" + c.getString(4)
                    + "|" + c.getString(5) + "|" + c.getString(6));
        }
        c.close();
        // Closes the helper after each read, so every call opens the database anew.
        db.dbHelper.close();
        return rows;
    }

    /** The id of the named file's row, null with none. */
    public static String idOf(String name) {
        for (String row : rows()) {
            // The bars around the name keep "a" from matching "ab"; the first matching row wins,
            // and its id is the text before the first bar.
            if (row.contains("|" + name + "|")) {
                return row.substring(0, row.indexOf('|'));
            }
        }
        return null;
    }

    /** config.dat, the backup of the locked-file list, the PIN and the mail. */
    public static Section backup() throws Exception {
        try (ObjectInputStream in = new ObjectInputStream(
                new FileInputStream(CommonUtils.appDir + "/config.dat"))) {
            return (Section) in.readObject();
        }
    }
}

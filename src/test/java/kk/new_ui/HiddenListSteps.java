package kk.new_ui;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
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
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import app.helper.CommonUtils;
import app.helper.FileLockDatabase;
import app.helper.LockerConfigManager;
import inno.applocker.R;
import kk.ads.StorageChecks;
import kk.model.Section;

/** Steps the hide-videos and hide-documents tests share: the screens opened as the app opens them. */
final class HiddenListSteps {

    static void setUp() {
        // Background tasks run inline on execute(); their results still arrive through the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Static caches of the app that outlive Robolectric's reset and would hold the last test's app.
        ReflectionHelpers.setStaticField(StorageChecks.class, "prefs", null);
        ReflectionHelpers.setStaticField(LockerConfigManager.class, "instance", null);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A (sparse) file of the given length under the root, null for the primary storage. */
    static File file(String root, String path, long length) throws Exception {
        File f = new File(root == null ? Environment.getExternalStorageDirectory().getPath() : root, path);
        f.getParentFile().mkdirs();
        try (RandomAccessFile out = new RandomAccessFile(f, "rw")) {
            out.setLength(length);
        }
        return f;
    }

    static ActivityController<ImageListHiddenActivity> hiddenList(int division) {
        ActivityController<ImageListHiddenActivity> hidden = Robolectric.buildActivity(
                ImageListHiddenActivity.class, new Intent().putExtra("currentDivision", division)).setup();
        idle();
        return hidden;
    }

    /** The hidden list's add button opens the picker, ImageListActivity. */
    static ImageListActivity picker(ActivityController<ImageListHiddenActivity> hidden) {
        hidden.get().findViewById(R.id.fab_add_new).performClick();
        Intent pick = shadowOf(hidden.get()).getNextStartedActivity();
        hidden.pause().stop();
        ImageListActivity picker = Robolectric.buildActivity(ImageListActivity.class, pick).setup().get();
        idle();
        return picker;
    }

    static <T extends Activity> T open(Class<T> screen, Intent intent) {
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        idle();
        return activity;
    }

    static View firstTile(Activity activity, int id) {
        AdapterView<?> grid = activity.findViewById(R.id.imageGrid);
        return grid.getAdapter().getView(0, null, grid).findViewById(id);
    }

    static String firstTileName(Activity activity) {
        return ((TextView) firstTile(activity, R.id.folderNameDisplay)).getText().toString();
    }

    static Intent openFirstTile(Activity activity) {
        firstTile(activity, R.id.imageview1).performClick();
        return shadowOf(activity).getNextStartedActivity();
    }

    static ListView list(Activity activity) {
        return activity.findViewById(R.id.imageList);
    }

    static View row(Activity activity, int position) {
        return list(activity).getAdapter().getView(position, null, list(activity));
    }

    static String rowText(View row) {
        return ((TextView) row.findViewById(R.id.titleTxt)).getText() + " "
                + ((TextView) row.findViewById(R.id.filesizeTxt)).getText();
    }

    /** Rows as "name details", sorted: the storage walk keeps no order. */
    static List<String> rowTexts(Activity activity) {
        List<String> texts = new ArrayList<String>();
        for (int i = 0; i < list(activity).getCount(); i++) {
            texts.add(rowText(row(activity, i)));
        }
        Collections.sort(texts);
        return texts;
    }

    static int position(Activity activity, String name) {
        int i = 0;
        while (!rowText(row(activity, i)).startsWith(name + " ")) {
            i++;
        }
        return i;
    }

    static void tap(Activity activity, String name) {
        int pos = position(activity, name);
        list(activity).performItemClick(row(activity, pos), pos, 0);
    }

    static void longPress(Activity activity, String name) {
        int pos = position(activity, name);
        list(activity).getOnItemLongClickListener().onItemLongClick(list(activity), row(activity, pos), pos, 0);
    }

    static String dialogMessage() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    static void confirm() {
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE)
                .performClick();
        idle();
    }

    /** lockedfiles rows as "fileid|filepath|filename|duration|filesize|type", in insertion order. */
    static List<String> lockedRows(Context ctx) {
        List<String> rows = new ArrayList<String>();
        FileLockDatabase db = new FileLockDatabase(ctx);
        Cursor c = db.dbHelper.getReadableDatabase().rawQuery("select * from lockedfiles", null);
        while (c.moveToNext()) {
            rows.add(c.getString(0) + "|" + c.getString(1) + "|" + c.getString(2) + "|" + c.getString(4)
                    + "|" + c.getString(5) + "|" + c.getString(6));
        }
        c.close();
        db.dbHelper.close();
        return rows;
    }

    static String idOf(Context ctx, String name) {
        for (String row : lockedRows(ctx)) {
            if (row.contains("|" + name + "|")) {
                return row.substring(0, row.indexOf('|'));
            }
        }
        return null;
    }

    static int configRecords() throws Exception {
        try (ObjectInputStream in = new ObjectInputStream(
                new FileInputStream(CommonUtils.appDir + "/config.dat"))) {
            return ((Section) in.readObject()).items.size();
        }
    }

    static ArrayList<?> sharedStreams(Activity activity) {
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        return ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT))
                .getParcelableArrayListExtra(Intent.EXTRA_STREAM);
    }
}

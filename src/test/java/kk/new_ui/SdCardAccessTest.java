/*
 * Checks that touching files on the second storage volume first needs a document-tree grant for
 * that volume's root. setUp resets the shared harness, takes the second root reported by
 * MediaScanner and stores it under "storage_test_root" in the default preferences; tearDown calls
 * forgetStorageRoot so the grant does not carry into the next test. Locking from the image list
 * shows the access dialog and opens the tree picker with request code 42. That picker rejects a
 * pick on the primary volume, warns again after a cancel, and accepts only the card's own root.
 * Unlocking and deleting from the hidden list stop at the same dialog.
 */
package kk.new_ui;

import static kk.new_ui.Harness.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.net.*;
import android.preference.PreferenceManager;
import android.provider.DocumentsContract;

import java.io.*;
import java.util.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

import app.helper.MediaScanner;
import inno.applocker.R;
import kk.ads.StorageChecks;
import kk.model.Item;

/** Files on the SD card (Robolectric's second volume) need the tree grant first. */
@RunWith(RobolectricTestRunner.class)
public class SdCardAccessTest {
    private String card;

    @Before
    public void setUp() throws Exception {
        reset();
        // Index 1 needs at least two roots; with only one this throws IndexOutOfBoundsException.
        card = MediaScanner.getStorageRoots().get(1);
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("storage_test_root", card).commit();
    }

    @After
    public void tearDown() throws Exception {
        forgetStorageRoot();
    }

    /**
     * The access dialog is told apart from other alert dialogs by its goProDialogImage view; if no
     * alert dialog was shown, getLatestAlertDialog gives null and this throws.
     */
    private static boolean accessDialogShown() {
        return ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.goProDialogImage) != null;
    }

    private static Uri tree(String documentId) {
        return DocumentsContract.buildTreeDocumentUri("com.android.externalstorage.documents",
                documentId);
    }

    @Test
    public void lockingOnTheCardAsksForItsRoot() throws Exception {
        ArrayList<Item> items = new ArrayList<Item>();
        items.add(new Item());
        items.get(0).setTitle(write(card + "/DCIM/c.jpg").getPath());
        ImageChildListActivity screen = open(ImageChildListActivity.class,
                new Intent().putExtra("childlist", items).putExtra("foldername", "DCIM"));
        tap(screen, 0);
        screen.findViewById(R.id.lockBut).performClick();
        assertTrue(accessDialogShown());
        confirm();
        ShadowActivity shadow = shadowOf(screen);
        ShadowActivity.IntentForResult picker = shadow.getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.intent.getAction());
        assertEquals(42, picker.requestCode);

        shadow.receiveResult(picker.intent, Activity.RESULT_OK,
                new Intent().setData(tree("primary:DCIM")));
        assertEquals(screen.getString(R.string.please_select_only_sdcard),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        confirm();
        assertEquals(42, shadow.getNextStartedActivityForResult().requestCode);
        // A cancelled pick carries no data; the test expects the stronger must-select message and
        // still no permission.
        shadow.receiveResult(picker.intent, Activity.RESULT_CANCELED, null);
        assertEquals(screen.getString(R.string.must_select_only_sdcard),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        assertFalse(StorageChecks.hasExternalStoragePermission());

        // A tree document id is a volume name, a colon and a path; an empty path after the colon
        // names the card's root.
        Uri root = tree(new File(card).getName() + ":");
        shadow.receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(root));
        assertTrue(StorageChecks.hasExternalStoragePermission());
        assertEquals(root.toString(), StorageChecks.getExternalUri());
        screen.findViewById(R.id.lockBut).performClick();
        assertFalse(accessDialogShown());
    }

    @Test
    public void unlockingOrDeletingOnTheCardAsksForItsRoot() throws Exception {
        lockedImage(card, "1", "Trip", "x.jpg");
        for (int button : new int[] {R.id.unlockimages_but, R.id.delete_but}) {
            ImageChildListHiddenActivity screen = hiddenFolder("Trip");
            longPress(screen, 0);
            screen.findViewById(button).performClick();
            assertTrue(accessDialogShown());
        }
        // Both attempts stop at the dialog, so the locked file's single row remains.
        assertEquals(1, rows().size());
    }
}

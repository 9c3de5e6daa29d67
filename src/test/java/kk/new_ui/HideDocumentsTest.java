/*
 * Runs the document flow end to end under Robolectric. Files are written to emulated external
 * storage and picked from the picker's folder list. They are then locked into the hidden
 * ".innoapplock" folder, and opened, shared, unlocked and deleted from the locked list. Each test
 * starts from reset() and checks the result on disk, in the rows read by rows() and in the backup
 * list. Leaving and returning are replayed with pause, stop, restart and resume, so state that
 * must survive them is covered.
 */
package kk.new_ui;

import static kk.new_ui.Harness.*;
import static org.junit.Assert.*;
import static org.robolectric.Robolectric.buildActivity;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;

import java.io.File;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import app.helper.CommonUtils;
import inno.applocker.R;

@RunWith(RobolectricTestRunner.class)
public class HideDocumentsTest {
    /**
     * The three arrays are parallel: index i of ICONS and TYPES belongs to the name at index i, so
     * each file is checked against its own icon and MIME type, with e.txt expecting the
     * placeholder icon.
     */
    private static final String[] NAMES = {"a.pdf", "b.docx", "c.xlsx", "d.pptx", "e.txt"};
    private static final int[] ICONS = {R.drawable.pdf, R.drawable.msword, R.drawable.excel,
            R.drawable.powerpoint, R.drawable.folder_placeholder};
    private static final String[] TYPES = {"application/pdf",
            "application/vnd.openxmlformats-officedocument.wordprocessingml.document",
            "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet",
            "application/vnd.openxmlformats-officedocument.presentationml.presentation", "text/plain"};

    @Before
    public void setUp() throws Exception {
        reset();
    }

    @Test
    public void lockOpenShareUnlockAndDeleteDocuments() throws Exception {
        // All five files share one folder, so the picker shows a single tile to open.
        for (String name : NAMES) {
            file(null, "Docs/" + name, 3000);
        }
        ActivityController<ImageListHiddenActivity> hidden = hiddenList(3);
        Activity pick = open(DocChildListActivity.class, openFirstTile(picker(hidden)));
        for (int i = 0; i < NAMES.length; i++) {
            View row = row(pick, position(pick, NAMES[i]));
            // 3000 bytes divided by 1024 is about 2.93, which is shown to one decimal as "2.9 KB".
            assertEquals(NAMES[i] + " 2.9 KB", rowText(row));
            ImageView icon = row.findViewById(R.id.imageview1);
            assertEquals(NAMES[i], ICONS[i], shadowOf(icon.getDrawable()).getCreatedFromResId());
        }

        // Select-all followed by lock gives a count of 5 in the prompt, one per entry of NAMES.
        pick.onOptionsItemSelected(new RoboMenuItem(R.id.clh_selectall));
        ((DocChildListActivity) pick).lockClicked(null);
        assertEquals("You have selected 5 file(s). Do you want to lock them?", dialogMessage());
        confirm();
        // A finished lock closes the picker list, and the source folder is left empty.
        assertTrue(pick.isFinishing());
        String root = Environment.getExternalStorageDirectory().getPath();
        assertEquals(0, new File(root, "Docs").list().length);
        String idA = idOf("a.pdf");
        // The row fields are the id, the folder, the name, a duration slot that stays null for
        // documents, the size text and the kind "doc".
        assertTrue(rows().contains(idA + "|Docs|a.pdf|null|2.9 KB|doc"));
        // The locked copy is stored under its id and keeps all 3000 bytes.
        assertEquals(3000, new File(root + "/.innoapplock/" + idA).length());
        assertEquals(5, backup().items.size());

        // Restarting the hidden list makes it reload, so the new folder shows with its count of 5.
        hidden.restart().resume();
        idle();
        assertEquals("Docs (5)", label(cell(hidden.get(), 0)));
        Intent folder = openFirstTile(hidden.get());
        ActivityController<DocChildListHiddenActivity> locked =
                buildActivity(DocChildListHiddenActivity.class, folder).setup();
        idle();
        // The locked list must show exactly the same rows the picker showed before locking.
        assertEquals(rowTexts(pick), rowTexts(locked.get()));
        for (int i = 0; i < NAMES.length; i++) {
            tap(locked.get(), NAMES[i]);
            Intent view = shadowOf(locked.get()).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertEquals(TYPES[i], view.getType());
            assertEquals(Uri.fromFile(new File(root + "/.innoapplock/" + idOf(NAMES[i]))), view.getData());
            // After each viewer launch comes a leave and return, and the list must stay open
            // rather than finish.
            locked.pause().stop().restart().resume();
            assertFalse(locked.get().isFinishing());
        }

        longPress(locked.get(), "a.pdf");
        locked.get().shareButClicked(null);
        idle();
        // Sharing copies the locked file out under its real name into CommonUtils.shareDir, and
        // that copy is the only stream handed to the share intent.
        File shared = new File(CommonUtils.shareDir, "a.pdf");
        assertEquals(Arrays.asList(Uri.fromFile(shared)), sharedStreams(locked.get()));
        assertEquals(3000, shared.length());
        locked.pause().stop().restart().resume();

        longPress(locked.get(), "a.pdf");
        locked.get().unLockButtonClick(null);
        confirm();
        assertTrue(locked.get().isFinishing());
        // The unlock restores the file under AppLock_unlocked_files in a folder of the same name
        // and removes the locked copy and its row, leaving 4 of 5.
        assertEquals(3000, new File(root + "/AppLock_unlocked_files/Docs/a.pdf").length());
        assertFalse(new File(root + "/.innoapplock/" + idA).exists());
        assertEquals(4, rows().size());

        // A fresh activity is built because the unlock finished the previous one.
        locked = buildActivity(DocChildListHiddenActivity.class, folder).setup();
        idle();
        String idB = idOf("b.docx");
        longPress(locked.get(), "b.docx");
        locked.get().deleteClick(null);
        confirm();
        assertFalse(new File(root + "/.innoapplock/" + idB).exists());
        assertNull(idOf("b.docx"));
        // One unlock and one delete leave 3 of the 5 backup items.
        assertEquals(3, backup().items.size());
    }

    /** A document whose name is taken where it unlocks to stays locked, with its row. */
    @Test
    public void unlockKeepsADocumentWhoseNameIsTaken() throws Exception {
        String root = Environment.getExternalStorageDirectory().getPath();
        // A locked file with id "1" and its row are created directly, without using the picker.
        locked(root, "1", "Docs", "a.pdf", "doc");
        File taken = taken(root, "Docs", "a.pdf");
        DocChildListHiddenActivity locked = open(DocChildListHiddenActivity.class, folder("Docs"));
        longPress(locked, "a.pdf");
        locked.unLockButtonClick(null);
        confirm();
        assertEquals("1 file(s) could not be unlocked", ShadowToast.getTextOfLatestToast());
        // The file already at the target still holds its own path as text, so it was not
        // overwritten.
        assertEquals(taken.getPath(), text(taken));
        assertEquals(1, rows().size());
    }

    /** Back while a lock runs, its dialog holds the input again. */
    @Test
    public void lockKeepsItsDialogAcrossALeave() throws Exception {
        file(null, "Docs/a.pdf", 3000);
        ActivityController<DocChildListActivity> pick = buildActivity(DocChildListActivity.class,
                openFirstTile(picker(hiddenList(3)))).setup();
        tap(pick.get(), "a.pdf");
        pick.get().lockClicked(null);
        // The rows are checked only after idle(), so the lock is still pending while the activity
        // leaves and returns.
        confirmQueued();
        pick.pause().stop().restart().resume();
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        idle();
        assertEquals(1, rows().size());
    }

    /** Back while an unlock runs, the reload ends the selection, not the unlock. */
    @Test
    public void unlockKeepsItsSelectionAcrossALeave() throws Exception {
        locked(Environment.getExternalStorageDirectory().getPath(), "1", "Docs", "a.pdf", "doc");
        ActivityController<DocChildListHiddenActivity> locked =
                buildActivity(DocChildListHiddenActivity.class, folder("Docs")).setup();
        longPress(locked.get(), "a.pdf");
        locked.get().unLockButtonClick(null);
        confirmQueued();
        locked.pause().stop().restart().resume();
        idle();
        // The unlock still completes after the return, and it takes the only row with it.
        assertTrue(rows().isEmpty());
    }

    @Test
    public void pickerListsDocumentsOnlyOutsideHiddenFolders() throws Exception {
        // Only Report.PDF is listed, because the upper-case extension still matches. notes.md and
        // the extensionless "pdf" do not match, and x.pdf lies under the dot-named .private
        // folder, which the picker skips. The result is one tile, "Docs (1)", holding one 10-byte
        // row.
        file(null, "Docs/Report.PDF", 10);
        file(null, "Docs/notes.md", 10);
        file(null, "Docs/pdf", 10);
        file(null, ".private/x.pdf", 10);
        ImageListActivity picker = picker(hiddenList(3));
        assertEquals(1, ((GridView) picker.findViewById(R.id.imageGrid)).getCount());
        assertEquals("Docs (1)", label(cell(picker, 0)));
        assertEquals(Arrays.asList("Report.PDF 10 B"), rowTexts(open(DocChildListActivity.class, openFirstTile(picker))));
    }
}

/*
 * Runs the photo flow under Robolectric against the first storage root that MediaScanner reports.
 * Images are selected in the picker and locked, which moves them into ".innoapplock". They are
 * then browsed in the locked grid and the swipeable viewer, and shared, unlocked or deleted one at
 * a time or as a whole folder from its popup menu. The helpers touch and popupItem feed synthetic
 * gestures and menu clicks through the main looper. Every assert reads the end state from disk,
 * rows() and backup().
 */
package kk.new_ui;

import static kk.new_ui.Harness.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.*;
import android.net.*;
import android.os.*;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.*;
import android.widget.*;

import java.io.*;
import java.time.Duration;
import java.util.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;

import app.helper.HackyViewPager;
import app.helper.MediaScanner;
import inno.applocker.R;

/** Photos are picked and locked, then viewed, shared, unlocked and deleted. */
@RunWith(RobolectricTestRunner.class)
public class HidePhotosTest {
    private String root;

    @Before
    public void setUp() throws Exception {
        reset();
        // All paths are built on the first scanned root, so written files land where the picker
        // looks.
        root = MediaScanner.getStorageRoots().get(0);
    }

    @Test
    public void hidePhotos() throws Exception {
        write(root + "/DCIM/Holiday/a.jpg");
        write(root + "/DCIM/Holiday/b.jpg");
        ActivityController<ImageListHiddenActivity> hidden = hiddenList(1);
        ImageView none = hidden.get().findViewById(R.id.imgNoFiles);
        // With nothing locked yet, the hidden list shows the no_images empty-state image.
        assertEquals(View.VISIBLE, none.getVisibility());
        assertEquals(R.drawable.no_images, shadowOf(none.getDrawable()).getCreatedFromResId());

        ImageListActivity folders = picker(hidden);
        assertEquals("Holiday (2)", label(cell(folders, 0)));
        ImageChildListActivity images = open(ImageChildListActivity.class, openFirstTile(folders));
        // Tapping both cells selects them, so the lock takes two files.
        tap(images, 0);
        tap(images, 1);
        images.findViewById(R.id.lockBut).performClick();
        confirm();
        assertEquals("Successfully locked", ShadowToast.getTextOfLatestToast());
        assertFalse(new File(root + "/DCIM/Holiday/a.jpg").exists());
        // Each image becomes one file in .innoapplock, and its source is gone.
        assertEquals(2, new File(root + "/.innoapplock").list().length);
        assertEquals(2, rows().size());
        assertEquals(2, backup().items.size());
        // The backup item records only the folder name "Holiday" as filePath, not a full path.
        assertEquals("Holiday", backup().items.get(0).filePath);

        hidden.restart().resume();
        idle();
        assertEquals("Holiday (2)", label(cell(hidden.get(), 0)));
        ImageChildListHiddenActivity locked = open(ImageChildListHiddenActivity.class,
                openFirstTile(hidden.get()));
        assertEquals(2, ((GridView) locked.findViewById(R.id.imageGrid)).getAdapter().getCount());
        // Tapping the second cell opens the viewer at the same index, 1.
        tap(locked, 1);
        ImageViewerActivity viewer = open(ImageViewerActivity.class,
                shadowOf(locked).getNextStartedActivity());
        HackyViewPager pager = viewer.findViewById(R.id.image_pager);
        ActionBar bar = viewer.getSupportActionBar();
        assertEquals(1, pager.getCurrentItem());
        String first = bar.getTitle().toString();
        // Dragging rightward from 10% to 90% of the width pages back from item 1 to 0, and the
        // title follows the shown image.
        touch(pager, 0.1f, 0.9f); // a swipe: the other image
        assertEquals(0, pager.getCurrentItem());
        assertNotEquals(first, bar.getTitle().toString());
        // Pressing and lifting at the same spot, with no movement, counts as a tap, and the action
        // bar is hidden.
        touch(pager, 0.5f, 0.5f); // a tap: the bar hides
        assertFalse(bar.isShowing());
    }

    /** A finger pressed at one share of the width and lifted at another, then time to settle. */
    private static void touch(View view, float from, float to) {
        // Twelve events are sent 10 ms apart: DOWN at i=0, MOVE for i from 1 to 10, and UP at
        // i=11. Math.min keeps UP at the last MOVE position. For example, from 0.1 to 0.9 on a
        // 1000 px view gives x values of 100, 180, …, 900, and then UP at 900.
        long t = SystemClock.uptimeMillis();
        // The gesture runs along the vertical middle of the view, so only x varies.
        float y = view.getHeight() / 2f;
        for (int i = 0; i <= 11; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN
                    : i == 11 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            float x = view.getWidth() * (from + (to - from) * Math.min(i, 10) / 10);
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, action, x, y, 0));
        }
        // Advancing the main looper one second lets the pager finish scrolling and run any delayed
        // callbacks before the asserts read it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void selectedLockedImages() throws Exception {
        lockedImage(root, "1", "Trip", "x.jpg");
        lockedImage(root, "2", "Trip", "y.jpg");
        lockedImage(root, "3", "Trip", "z.jpg");
        ImageChildListHiddenActivity locked = hiddenFolder("Trip");
        ((Toolbar) locked.findViewById(R.id.my_awesome_toolbar)).getMenu()
                .performIdentifierAction(R.id.clh_edit, 0);
        android.app.Dialog shown = ShadowAlertDialog.getLatestDialog();
        // With nothing selected, Share, Unlock and Delete must do nothing: the same dialog stays
        // the latest one and no activity is started.
        for (int button : new int[] {R.id.shareBut, R.id.unlockimages_but, R.id.delete_but}) {
            locked.findViewById(button).performClick();
        }
        idle();
        assertSame(shown, ShadowAlertDialog.getLatestDialog());
        assertNull(shadowOf(locked).getNextStartedActivity());

        // In edit mode taps select, so x.jpg and y.jpg are chosen.
        tap(locked, 0);
        tap(locked, 1);
        locked.findViewById(R.id.shareBut).performClick();
        idle();
        ArrayList<Uri> files = sharedStreams(locked);
        assertEquals(2, files.size());
        // The shared uris point to copies that exist on disk.
        assertTrue(new File(files.get(1).getPath()).exists());
        locked.findViewById(R.id.unlockimages_but).performClick();
        // Before the confirm all 3 rows remain, because the unlock waits on its dialog.
        idle();
        assertEquals(3, rows().size());
        confirm();
        assertTrue(new File(root + "/AppLock_unlocked_files/Trip/x.jpg").exists());
        assertTrue(new File(root + "/AppLock_unlocked_files/Trip/y.jpg").exists());
        // After the confirm x and y are back under AppLock_unlocked_files/Trip, and only z.jpg
        // keeps a row and a backup item.
        assertEquals(1, rows().size());
        assertEquals("z.jpg", backup().items.get(0).fileName);

        locked = hiddenFolder("Trip");
        // The long press selects the single remaining image, which is the one Delete then removes.
        longPress(locked, 0);
        locked.findViewById(R.id.delete_but).performClick();
        idle();
        confirm();
        // Deleting removes the locked file named by id 3 together with its row and backup item.
        assertFalse(new File(root + "/.innoapplock/3").exists());
        assertEquals(0, rows().size());
        assertEquals(0, backup().items.size());
    }

    /** Back from the share chooser nothing is selected: Unlock takes only the file picked then. */
    @Test
    public void shareEndsTheSelection() throws Exception {
        lockedImage(root, "1", "Trip", "x.jpg");
        lockedImage(root, "2", "Trip", "y.jpg");
        lockedImage(root, "3", "Trip", "z.jpg");
        ActivityController<ImageChildListHiddenActivity> locked = Robolectric.buildActivity(
                ImageChildListHiddenActivity.class, folder("Trip")).setup();
        idle();
        // A long press selects cell 0, and the tap adds cell 1, before sharing.
        longPress(locked.get(), 0);
        tap(locked.get(), 1);
        locked.get().findViewById(R.id.shareBut).performClick();
        idle();
        // This leave and return stands for coming back from the share chooser, and it must clear
        // the earlier selection.
        locked.pause().stop().restart().resume();
        longPress(locked.get(), 2);
        locked.get().findViewById(R.id.unlockimages_but).performClick();
        confirm();
        // Only z.jpg is unlocked, so 2 of 3 rows stay and the target folder holds a single file.
        assertEquals(2, rows().size());
        assertEquals(1, new File(root + "/AppLock_unlocked_files/Trip").list().length);
    }

    @Test
    public void folderPopup() throws Exception {
        lockedImage(root, "1", "Trip", "x.jpg");
        lockedImage(root, "2", "Trip", "y.jpg");
        lockedImage(root, "3", "Cats", "z.jpg");
        ImageListHiddenActivity hidden = open(ImageListHiddenActivity.class, new Intent());
        // Cell 0 is Trip here, so its more-button popup acts on both Trip images.
        cell(hidden, 0).findViewById(R.id.albumMoreBut).performClick();
        popupItem("Unlock folder");
        confirm();
        assertTrue(new File(root + "/AppLock_unlocked_files/Trip/y.jpg").exists());
        assertEquals(1, rows().size());
        assertEquals(1, backup().items.size());
        // After the reload, Cats is the only folder left and moves to cell 0.
        assertEquals("Cats (1)", label(cell(hidden, 0)));

        // A long click on the tile opens the same kind of popup, whose Delete removes the whole
        // folder. With nothing left, the empty-state image shows again.
        cell(hidden, 0).findViewById(R.id.imageview1).performLongClick();
        popupItem("Delete");
        confirm();
        assertFalse(new File(root + "/.innoapplock/3").exists());
        assertEquals(0, rows().size());
        assertEquals(0, backup().items.size());
        assertEquals(View.VISIBLE, hidden.findViewById(R.id.imgNoFiles).getVisibility());
    }

    /** Back while the lock runs, its progress dialog holds the input again. */
    @Test
    public void lockKeepsItsDialogAcrossALeave() throws Exception {
        write(root + "/DCIM/Holiday/a.jpg");
        ActivityController<ImageChildListActivity> images = Robolectric.buildActivity(
                ImageChildListActivity.class, openFirstTile(picker(hiddenList(1)))).setup();
        tap(images.get(), 0);
        images.get().findViewById(R.id.lockBut).performClick();
        // The lock is confirmed but left pending until idle(), so the leave and return happen
        // mid-lock.
        confirmQueued();
        images.pause().stop().restart().resume();
        assertTrue(ShadowDialog.getLatestDialog() instanceof android.app.ProgressDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        idle();
        // The lock still completes once the looper runs.
        assertEquals(1, rows().size());
    }

    /** Back while an unlock runs, the reload ends the selection, not the unlock. */
    @Test
    public void unlockKeepsItsSelectionAcrossALeave() throws Exception {
        lockedImage(root, "1", "Trip", "x.jpg");
        lockedImage(root, "2", "Trip", "y.jpg");
        ActivityController<ImageChildListHiddenActivity> locked = Robolectric.buildActivity(
                ImageChildListHiddenActivity.class, folder("Trip")).setup();
        // Only x.jpg is selected, and after the leave the unlock still runs and leaves y.jpg's
        // row.
        longPress(locked.get(), 0);
        locked.get().findViewById(R.id.unlockimages_but).performClick();
        confirmQueued();
        locked.pause().stop().restart().resume();
        idle();
        assertEquals(1, rows().size());
    }

    /** A file whose name is taken where it unlocks to stays locked, with its row. */
    @Test
    public void unlockKeepsWhatItCannotMove() throws Exception {
        lockedImage(root, "1", "Trip", "x.jpg");
        lockedImage(root, "2", "Trip", "y.jpg");
        // A file already sits at AppLock_unlocked_files/Trip/y.jpg, so that unlock target is
        // blocked.
        File taken = taken(root, "Trip", "y.jpg");
        ImageListHiddenActivity hidden = open(ImageListHiddenActivity.class, new Intent());
        cell(hidden, 0).findViewById(R.id.albumMoreBut).performClick();
        popupItem("Unlock folder");
        confirm();
        assertEquals("1 file(s) could not be unlocked", ShadowToast.getTextOfLatestToast());
        // x.jpg moves out while y.jpg stays locked: its row is unchanged, the folder shows one
        // file, and the toast counts one failure.
        assertTrue(new File(root + "/AppLock_unlocked_files/Trip/x.jpg").exists());
        assertEquals(taken.getPath(), text(taken));
        assertEquals(Arrays.asList("2|Trip|y.jpg|null|null|image"), rows());
        assertEquals("Trip (1)", label(cell(hidden, 0)));

        ImageChildListHiddenActivity locked = hiddenFolder("Trip"); // the same from the folder
        longPress(locked, 0);
        locked.findViewById(R.id.unlockimages_but).performClick();
        confirm();
        assertEquals("1 file(s) could not be unlocked", ShadowToast.getTextOfLatestToast());
        assertEquals(taken.getPath(), text(taken));
        assertEquals(1, rows().size());

        lockedImage(root, "3", "Cats", "z.jpg");
        write(root + "/AppLock_unlocked_files/Cats"); // a file where the folder would go: the move fails
        hidden = open(ImageListHiddenActivity.class, new Intent());
        // Trip still holds y.jpg, so Cats is the second cell.
        cell(hidden, 1).findViewById(R.id.albumMoreBut).performClick();
        popupItem("Unlock folder");
        confirm();
        // Both rows remain, y.jpg from Trip and z.jpg, since Cats could not be created.
        assertEquals(2, rows().size());
    }

    /** A long press on a folder shows its menu and opens no folder on release. */
    @Test
    public void longPressOnAFolderOnlyShowsItsMenu() throws Exception {
        lockedImage(root, "1", "Trip", "x.jpg");
        ImageListHiddenActivity hidden = open(ImageListHiddenActivity.class, new Intent());
        View tile = ((GridView) hidden.findViewById(R.id.imageGrid)).getChildAt(0).findViewById(R.id.imageview1);
        long t = SystemClock.uptimeMillis();
        // A raw DOWN at (5, 5) and one second of looper time pass before the UP.
        tile.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // held past the long-press time
        tile.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_UP, 5, 5, 0));
        shadowOf(Looper.getMainLooper()).idle();
        // The popup appears and no activity starts, so the release was not taken as a click.
        assertNotNull(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow());
        assertNull(shadowOf(hidden).getNextStartedActivity());
    }

    /**
     * Reads the latest popup window's ListView and clicks every entry whose title equals the given
     * text; with no match nothing is clicked, and idle() then lets the chosen action run.
     */
    private static void popupItem(String title) {
        ListView list = (ListView) shadowOf(RuntimeEnvironment.getApplication())
                .getLatestPopupWindow().getContentView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((MenuItem) list.getAdapter().getItem(i)).getTitle().equals(title)) {
                list.performItemClick(null, i, 0);
            }
        }
        idle();
    }
}

/*
 * Runs the video flow under Robolectric. Files get durations and frames through
 * ShadowMediaMetadataRetriever, are picked and locked, and are then played, shared, unlocked and
 * deleted from the locked list. Another test checks that VideoThumbnailHandler turns a video into
 * a thumbnail bitmap and fails on a missing file. The last test points the app at the second
 * storage root as an SD card, where locking first asks for tree access and then warns for files
 * over 100 MiB.
 */
package kk.new_ui;

import static kk.new_ui.Harness.*;
import static org.junit.Assert.*;
import static org.robolectric.Robolectric.buildActivity;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.DocumentsContract;

import com.squareup.picasso.Request;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

import app.helper.MediaScanner;
import app.helper.VideoThumbnailHandler;
import inno.applocker.R;

@RunWith(RobolectricTestRunner.class)
public class HideVideosTest {

    @Before
    public void setUp() throws Exception {
        reset();
    }

    @Test
    public void lockPlayShareUnlockAndDeleteVideos() throws Exception {
        // The sizes are 2048 and 1024 bytes, which show as "2.0 KB" and "1.0 KB".
        File a = file(null, "Movies/Trip/a.mp4", 2048);
        File b = file(null, "Movies/Trip/b.3gp", 1024);
        // Durations are given in milliseconds. 65000 ms is 65 s and shows as 1:05. 3725000 ms is 1
        // h 2 min 5 s, so hours are added, giving 1:02:05.
        ShadowMediaMetadataRetriever.addMetadata(a.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "65000");
        ShadowMediaMetadataRetriever.addMetadata(b.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "3725000");
        ActivityController<ImageListHiddenActivity> hidden = hiddenList(2);
        Activity pick = open(VideoChildListActivity.class, openFirstTile(picker(hidden)));
        assertEquals(Arrays.asList("a.mp4 1:05, 2.0 KB", "b.3gp 1:02:05, 1.0 KB"), rowTexts(pick));

        pick.onOptionsItemSelected(new RoboMenuItem(R.id.clh_selectall));
        ((VideoChildListActivity) pick).lockClicked(null);
        // Select-all over the two files gives a count of 2.
        assertEquals("You have selected 2 file(s). Do you want to lock them?", dialogMessage());
        confirm();
        assertTrue(pick.isFinishing());
        String root = Environment.getExternalStorageDirectory().getPath();
        assertFalse(a.exists());
        String idA = idOf("a.mp4"), idB = idOf("b.3gp");
        // For videos the fourth field holds the duration text, and the kind is "video".
        assertEquals(Arrays.asList(idA + "|Trip|a.mp4|1:05|2.0 KB|video", idB + "|Trip|b.3gp|1:02:05|1.0 KB|video"),
                rows());
        assertEquals(2048, new File(root + "/.innoapplock/" + idA).length());
        assertEquals(2, backup().items.size());

        hidden.restart().resume();
        idle();
        assertEquals("Trip (2)", label(cell(hidden.get(), 0)));
        Intent folder = openFirstTile(hidden.get());
        ActivityController<VideoChildListHiddenActivity> locked =
                buildActivity(VideoChildListHiddenActivity.class, folder).setup();
        idle();
        assertEquals(Arrays.asList("a.mp4 1:05, 2.0 KB", "b.3gp 1:02:05, 1.0 KB"), rowTexts(locked.get()));
        tap(locked.get(), "a.mp4");
        Intent view = shadowOf(locked.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("video/*", view.getType());
        assertEquals(Uri.fromFile(new File(root + "/.innoapplock/" + idA)), view.getData());
        locked.pause().stop().restart().resume();
        // Returning from the player must leave the list open.
        assertFalse(locked.get().isFinishing());

        longPress(locked.get(), "a.mp4");
        locked.get().shareButClicked(null);
        idle();
        // The share copy goes to CommonUtils.shareDir under its real name and keeps all 2048
        // bytes.
        File shared = new File(app.helper.CommonUtils.shareDir, "a.mp4");
        assertEquals(Arrays.asList(Uri.fromFile(shared)), sharedStreams(locked.get()));
        assertEquals(2048, shared.length());
        locked.pause().stop().restart().resume();

        longPress(locked.get(), "a.mp4");
        locked.get().unLockButtonClick(null);
        confirm();
        assertTrue(locked.get().isFinishing());
        // The unlock puts the file back under AppLock_unlocked_files/Trip and finishes the list.
        assertEquals(2048, new File(root + "/AppLock_unlocked_files/Trip/a.mp4").length());
        assertFalse(new File(root + "/.innoapplock/" + idA).exists());

        // A fresh activity is needed because the unlock finished the previous one.
        locked = buildActivity(VideoChildListHiddenActivity.class, folder).setup();
        idle();
        longPress(locked.get(), "b.3gp");
        locked.get().deleteClick(null);
        confirm();
        assertFalse(new File(root + "/.innoapplock/" + idB).exists());
        assertTrue(rows().isEmpty());
        assertEquals(0, backup().items.size());
    }

    /** A video whose name is taken where it unlocks to stays locked, with its row. */
    @Test
    public void unlockKeepsAVideoWhoseNameIsTaken() throws Exception {
        String root = Environment.getExternalStorageDirectory().getPath();
        // A locked video with id "1" and its row are created directly.
        locked(root, "1", "Trip", "a.mp4", "video");
        File taken = taken(root, "Trip", "a.mp4");
        VideoChildListHiddenActivity locked = open(VideoChildListHiddenActivity.class, folder("Trip"));
        longPress(locked, "a.mp4");
        locked.unLockButtonClick(null);
        confirm();
        assertEquals("1 file(s) could not be unlocked", ShadowToast.getTextOfLatestToast());
        // The blocking file still holds its own path as text, so it was not overwritten.
        assertEquals(taken.getPath(), text(taken));
        assertEquals(1, rows().size());
    }

    /** Back while an unlock runs, the reload ends the selection, not the unlock. */
    @Test
    public void unlockKeepsItsSelectionAcrossALeave() throws Exception {
        locked(Environment.getExternalStorageDirectory().getPath(), "1", "Trip", "a.mp4", "video");
        ActivityController<VideoChildListHiddenActivity> locked =
                buildActivity(VideoChildListHiddenActivity.class, folder("Trip")).setup();
        longPress(locked.get(), "a.mp4");
        locked.get().unLockButtonClick(null);
        // The unlock stays pending across the leave and return, and it still removes the row once
        // idle() runs.
        confirmQueued();
        locked.pause().stop().restart().resume();
        idle();
        assertTrue(rows().isEmpty());
    }

    @Test
    public void thumbnailIsAFrameOfTheVideoElseLoadFailsAndThePlaceholderStays() throws Exception {
        String path = file(null, "a.mp4", 2048).getPath();
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, "4000");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "64");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "48");
        // Frame times are in microseconds: 2,000,000 µs is 2 s into the 4000 ms clip, and it is
        // the only frame registered. Loading it returns a bitmap 64 px wide.
        ShadowMediaMetadataRetriever.addFrame(path, 2000000, Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888));
        VideoThumbnailHandler handler = new VideoThumbnailHandler();
        // The uri is the handler's own scheme followed by the file path, which canHandleRequest
        // accepts.
        Request request = new Request.Builder(Uri.parse(VideoThumbnailHandler.scheme + ":" + path)).build();
        assertTrue(handler.canHandleRequest(request));
        assertEquals(64, handler.load(request, 0).getBitmap().getWidth());
        try {
            // /none.mp4 has no file or metadata, so load throws IOException rather than returning
            // an image.
            handler.load(new Request.Builder(Uri.parse(VideoThumbnailHandler.scheme + ":/none.mp4")).build(), 0);
            fail();
        } catch (IOException expected) {
        }
    }

    @Test
    public void onTheSdCardLockAsksForAccessFirstThenOnceMoreForFilesOver100Mb() throws Exception {
        // The second scanned root plays the SD card, and the preference key points the app at it.
        String sd = MediaScanner.getStorageRoots().get(1);
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("storage_test_root", sd).commit();
        // 100L << 20 is exactly 100 MiB, 101L << 20 is one MiB above that, and 1L << 30 is 1 GiB.
        file(sd, "Clips/ok.mp4", 100L << 20);
        file(sd, "Clips/big.mp4", 101L << 20);
        file(sd, "Clips/huge.mp4", 1L << 30);
        VideoChildListActivity pick = open(VideoChildListActivity.class, openFirstTile(picker(hiddenList(2))));

        tap(pick, "ok.mp4");
        pick.lockClicked(null);
        confirm();
        // The first confirmed lock on the card asks for tree access with
        // ACTION_OPEN_DOCUMENT_TREE, using the same request code the result comes back with.
        ShadowActivity.IntentForResult picker = shadowOf(pick).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.intent.getAction());
        assertEquals(42, picker.requestCode);
        // The granted tree's document id is the volume directory name plus ":", which is the root
        // of that volume. After this result the storage check reports access.
        pick.onActivityResult(42, Activity.RESULT_OK, new Intent().setData(DocumentsContract.buildTreeDocumentUri(
                "com.android.externalstorage.documents", new File(sd).getName() + ":")));
        assertTrue(kk.ads.StorageChecks.hasExternalStoragePermission());

        pick.lockClicked(null);
        String one = "You have selected 1 file(s). Do you want to lock them?";
        // At exactly 100 MiB, ok.mp4 gets only the normal count prompt, so the size limit is
        // strictly "over".
        assertEquals(one, dialogMessage());
        String large = RuntimeEnvironment.getApplication().getString(R.string.file_large_msg);
        // Tapping ok.mp4 again deselects it, so big.mp4 is selected alone and triggers the size
        // warning.
        tap(pick, "ok.mp4");
        tap(pick, "big.mp4");
        pick.lockClicked(null);
        assertEquals(large, dialogMessage());
        confirm();
        // Confirming the warning leads on to the normal count prompt for the one file.
        assertEquals(one, dialogMessage());
        // Swapping big.mp4 for huge.mp4 brings the warning back, so a confirmation does not carry
        // over to the next selection.
        tap(pick, "big.mp4");
        tap(pick, "huge.mp4");
        pick.lockClicked(null);
        assertEquals(large, dialogMessage());
    }
}

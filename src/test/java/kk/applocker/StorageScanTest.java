/*
 * Checks the first-run storage scan, which runs on its own thread and records in the default
 * preferences the storage root that plain file calls could not write. When it is done it clears
 * "storage_test_first_time". ReadOnlyCardApp makes the second volume fail the scan's mkdir before
 * the app starts. The other test shows that writable storage records no root and that files move
 * within it directly.
 */
package kk.applocker;

import static org.junit.Assert.*;

import android.content.*;
import android.preference.PreferenceManager;

import java.io.*;
import java.nio.file.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.Config;

import app.helper.MediaScanner;
import kk.ads.FileUtils;
import kk.new_ui.Harness;

/** The first run keeps the root plain file calls can't write (the SD card). */
@RunWith(RobolectricTestRunner.class)
public class StorageScanTest {
    /**
     * Static because the application instance creates the link and tearDown must remove it, so no
     * link outlives its test.
     */
    private static Path probe;

    /**
     * Root writes anywhere, so a dangling link where the scan makes its probe folder fails that
     * mkdir as a read-only card would; laid on Robolectric's second volume before the scan.
     */
    public static class ReadOnlyCardApp extends UILApplication {
        @Override
        public void onCreate() {
            String files = getExternalFilesDir(null).getPath();
            // Cuts the files dir at "/Android/data", so "<root>/Android/data/<pkg>/files" gives
            // "<root>/test" on the same volume.
            probe = Paths.get(files.substring(0, files.indexOf("/Android/data")), "test");
            try {
                Files.deleteIfExists(probe);
                // The link's target does not exist, so making a folder through it fails.
                Files.createSymbolicLink(probe, Paths.get("/nonexistent/test"));
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            // Runs only after the link exists, so the scan the application starts finds it in
            // place.
            super.onCreate();
        }
    }

    @After
    public void tearDown() throws Exception {
        if (probe != null) {
            Files.deleteIfExists(probe);
            probe = null;
        }
    }

    /** The scan runs once, on its own thread, 2 s after the start. */
    private static SharedPreferences afterFirstScan() throws Exception {
        SharedPreferences prefs =
                PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // Polls every 50 ms up to 400 times, about 20 s, until the scan clears the flag; the
        // assert below fails if it never does.
        for (int i = 0; i < 400 && prefs.getBoolean("storage_test_first_time", true); i++) {
            Thread.sleep(50);
        }
        assertFalse(prefs.getBoolean("storage_test_first_time", true));
        return prefs;
    }

    @Test
    @Config(application = ReadOnlyCardApp.class)
    public void readOnlyCardIsKept() throws Exception {
        // Index 1 is the second volume, where ReadOnlyCardApp laid the link.
        assertEquals(MediaScanner.getStorageRoots().get(1),
                afterFirstScan().getString("storage_test_root", null));
    }

    @Test
    public void writableStorageKeepsNoneAndMovesPlainly() throws Exception {
        // No root is stored when every volume is writable. A file on the card then moves into its
        // .innoapplock folder by a plain move.
        assertFalse(afterFirstScan().contains("storage_test_root"));
        Harness.reset();
        String card = MediaScanner.getStorageRoots().get(1);
        File image = Harness.write(card + "/DCIM/c.jpg");
        FileUtils.ensureDirectory(new File(card + "/.innoapplock"));
        assertTrue(FileUtils.moveFile(image.getPath(), card + "/.innoapplock/1"));
        assertTrue(new File(card + "/.innoapplock/1").exists());
    }
}

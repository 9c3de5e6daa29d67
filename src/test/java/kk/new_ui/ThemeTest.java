/*
 * Exercises the lock-screen theme picker: four background pictures are downloaded from a local
 * VendorServer into CommonUtils.themeDir, one is chosen, and it is seen drawn on the PIN or
 * pattern lock named by the "activity" extra. Graphics run in native mode so views really draw and
 * pixel colours can be read back. Most checks sample a view's centre pixel with centre and compare
 * it with near, polling through waitFor because Picasso loads off the main thread. Other tests
 * cover the offline state, Up versus Done on the pattern lock, keeping the saved theme after a
 * cancelled pick, and cropping a picked picture for the sixth slot. All tests share themeDir and
 * the default preferences, and emptyThemeDir clears the pictures before each one.
 */
package kk.new_ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import app.helper.CommonUtils;
import com.soundcloud.android.crop.CropImageActivity;
import inno.applocker.R;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import kk.ads.LockSetup;
import kk.applocker.LocalLockPINActivity;
import kk.applocker.LocalLockPatternActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

import vendor.VendorServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ThemeTest {

    /** The one colour of each stand-in picture, remote 2.jpg to 5.jpg (= local 1.jpg to 4.jpg). */
    private static final int[] COLOURS = {0xff1d89e4, 0xff43a047, 0xff8e24ac, 0xfff5511e};
    /**
     * The third and fifth tests copy pictures straight from here, so they run without the server.
     */
    private static final File REMOTE = new File("stubs/vendor/data/Themes/App_Locker");

    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * LockSetup's saved theme number and the "lock_theme_image" path are read back from these
     * default preferences.
     */
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

    @Before
    public void emptyThemeDir() {
        // CommonUtils.themeDir is static and outlives a test: start each one without pictures
        File[] old = new File(CommonUtils.themeDir).listFiles();
        // listFiles returns null when the directory is missing, hence the null check; only entries
        // directly inside are deleted.
        for (int i = 0; old != null && i < old.length; i++) {
            old[i].delete();
        }
    }

    private static int centre(View view) {
        // The view must already be laid out, since createBitmap refuses a zero width or height.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        // Only the centre pixel is read, so each picture is expected to be one colour; a 200 by
        // 100 view is sampled at (100, 50).
        return bitmap.getPixel(view.getWidth() / 2, view.getHeight() / 2);
    }

    /** Runs the main looper, and the clock Picasso's batches wait on, until done (10 s at most). */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // 500 rounds of a 20 ms real sleep, each advancing the looper 50 ms, give about 10 s of
        // wall time; the final assertion fails if done never holds.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        assertTrue(done.getAsBoolean());
    }

    /** The same colour, give or take what RGB_565 and JPEG re-encoding change. */
    private static boolean near(int a, int b) {
        // Shifts 0, 8 and 16 check blue, green and red; alpha at shift 24 is ignored. Each channel
        // may differ by at most 8, so 0x1d against 0x25 passes but against 0x26 fails.
        for (int shift = 0; shift < 24; shift += 8) {
            if (Math.abs((a >> shift & 0xff) - (b >> shift & 0xff)) > 8) {
                return false;
            }
        }
        return true;
    }

    private static boolean ticked(Activity a, int id) {
        // A button counts as ticked when its drawable is a BitmapDrawable with a non-null bitmap;
        // any other drawable type throws ClassCastException here.
        return ((BitmapDrawable) ((ImageView) a.findViewById(id)).getDrawable()).getBitmap() != null;
    }

    private static void waitForColour(Activity a, int id, int colour) throws InterruptedException {
        View view = a.findViewById(id);
        waitFor(() -> near(centre(view), colour));
    }

    private static Activity open(String caller) {
        // The "activity" extra names the lock screen the theme screen returns to, "pin_lock" or
        // "pattern_lock".
        return Robolectric.buildActivity(ThemeActivity.class, new Intent().putExtra("activity", caller)).setup().get();
    }

    private static String started(Activity a) {
        // Throws NullPointerException when nothing was started, so each call expects one pending
        // start.
        return shadowOf(a).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void downloadChooseAndSeeItOnThePinLock() throws Exception {
        VendorServer server = new VendorServer(new File("stubs/vendor/data"));
        server.start();
        try {
            Activity a = open("pin_lock");
            int[] buttons = {R.id.theme_background1_but, R.id.theme_background2_but,
                    R.id.theme_background3_but, R.id.theme_background4_but};
            // Button n must show COLOURS[n], and its download must leave (n+1).jpg in themeDir; n
            // = 0 gives 1.jpg.
            for (int n = 0; n < 4; n++) {
                waitForColour(a, buttons[n], COLOURS[n]);
                assertTrue(new File(CommonUtils.themeDir, (n + 1) + ".jpg").isFile());
            }
            // theme2_but picks the second picture, so the preview must take COLOURS[1] and Done
            // must save theme 2.
            a.findViewById(R.id.theme2_but).performClick();
            assertTrue(ticked(a, R.id.theme2_but));
            assertFalse(ticked(a, R.id.theme5_but));
            waitForColour(a, R.id.imageview_background1, COLOURS[1]);
            shadowOf(a).clickMenuItem(R.id.action_done);
            assertEquals(2, LockSetup.getSelectedTheme(prefs));
            assertEquals(LocalLockPINActivity.class.getName(), started(a));
        } finally {
            server.stop();
        }
        // Built after the server has stopped, so the PIN lock has to draw from the saved file.
        Activity pin = Robolectric.buildActivity(LocalLockPINActivity.class).setup().get();
        View keys = ((ViewGroup) pin.findViewById(android.R.id.content)).getChildAt(0);
        // Samples pixel (0, 0) of the background bitmap on the content view's first child.
        assertTrue(near(COLOURS[1], ((BitmapDrawable) keys.getBackground()).getBitmap().getPixel(0, 0)));
    }

    @Test
    public void withoutNetworkTheDownloadButtonsAreOff() {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        Activity a = open("pin_lock");
        // Offline, the screen shows the internet-required toast and disables the download buttons,
        // of which the first and fourth are checked; theme5, the built-in background, stays
        // enabled.
        assertEquals(app.getString(R.string.internet_required), ShadowToast.getTextOfLatestToast());
        assertFalse(a.findViewById(R.id.theme1_but).isEnabled());
        assertFalse(a.findViewById(R.id.theme4_but).isEnabled());
        assertTrue(a.findViewById(R.id.theme5_but).isEnabled());
    }

    @Test
    public void upKeepsTheThemeDoneSavesItForThePatternLock() throws Exception {
        // The four local pictures exist before the screen opens, so nothing has to be fetched and
        // no server is started.
        for (int n = 1; n <= 4; n++) { // present pictures are not fetched again
            Files.copy(new File(REMOTE, (n + 1) + ".jpg").toPath(), new File(CommonUtils.themeDir, n + ".jpg").toPath());
        }
        // Theme 3 and its picture path are saved first, so the screen opens showing the third
        // picture.
        LockSetup.saveTheme(3, CommonUtils.themeDir + "/3.jpg", prefs);
        Activity a = open("pattern_lock");
        waitForColour(a, R.id.imageview_background1, COLOURS[2]);
        a.findViewById(R.id.theme5_but).performClick();
        // theme5 previews the lock_screen_bg drawable, so that drawable's centre colour is the
        // expected preview.
        Bitmap bg = BitmapFactory.decodeResource(app.getResources(), R.drawable.lock_screen_bg);
        int bgColour = bg.getPixel(bg.getWidth() / 2, bg.getHeight() / 2);
        waitForColour(a, R.id.imageview_background1, bgColour);
        // Up leaves the saved theme at 3 although theme5 was chosen, and still starts the pattern
        // lock, which must draw the third picture.
        shadowOf(a).clickMenuItem(android.R.id.home);
        assertEquals(3, LockSetup.getSelectedTheme(prefs));
        assertEquals(LocalLockPatternActivity.class.getName(), started(a));
        waitForColour(Robolectric.buildActivity(LocalLockPatternActivity.class).setup().get(),
                R.id.pattern_lock_bg, COLOURS[2]);

        // A second visit that ends with Done saves theme5, so the pattern lock then draws the
        // default background.
        a = open("pattern_lock");
        a.findViewById(R.id.theme5_but).performClick();
        shadowOf(a).clickMenuItem(R.id.action_done);
        assertEquals(LocalLockPatternActivity.class.getName(), started(a));
        waitForColour(Robolectric.buildActivity(LocalLockPatternActivity.class).setup().get(),
                R.id.pattern_lock_bg, bgColour);
    }

    /** Done without a choice, or after a cancelled pick, keeps the saved theme. */
    @Test
    public void doneKeepsTheSavedThemeUntilAnotherIsChosen() {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Offline, so no downloads start; path names a picture that is never written here, and
        // only the stored string is compared.
        shadowOf(cm).setActiveNetworkInfo(null);
        String path = CommonUtils.themeDir + "/3.jpg";
        LockSetup.saveTheme(3, path, prefs);
        Activity a = open("pin_lock");
        // Done with no choice made must keep theme 3.
        shadowOf(a).clickMenuItem(R.id.action_done);
        a = open("pin_lock");
        a.findViewById(R.id.theme6_but).performClick();
        // Cancelling the picker that theme6 started must not replace the saved choice either.
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        shadowOf(a).clickMenuItem(R.id.action_done);
        assertEquals(3, LockSetup.getSelectedTheme(prefs));
        assertEquals(path, prefs.getString("lock_theme_image", ""));
    }

    @Test
    public void theme6CropsAPickedPicture() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null); // no downloads here
        Activity a = open("pin_lock");
        a.findViewById(R.id.theme6_but).performClick();
        IntentForResult pick = shadowOf(a).getNextStartedActivityForResult();
        // The sixth slot asks for a picture with ACTION_GET_CONTENT; the reply gives a file URI to
        // a copy of REMOTE's 4.jpg, whose colour is COLOURS[2].
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        File mine = new File(app.getCacheDir(), "mine.jpg");
        Files.copy(new File(REMOTE, "4.jpg").toPath(), mine.toPath());
        shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(mine)));

        IntentForResult crop = shadowOf(a).getNextStartedActivityForResult();
        CropImageActivity cropper = Robolectric.buildActivity(CropImageActivity.class, crop.intent).setup().get();
        View done = cropper.findViewById(com.soundcloud.android.crop.R.id.btn_done);
        // performClick returns true whenever a listener ran, so the loop keeps clicking until a
        // click actually starts a save.
        waitFor(() -> done.performClick() && cropper.isSaving()); // Done counts once the crop frame is up
        waitFor(cropper::isFinishing);
        // The crop screen's result code and intent are handed back by hand to the theme screen's
        // onActivityResult.
        shadowOf(a).receiveResult(crop.intent, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());

        // The cropped picture is stored as 5.jpg, one past the four downloaded pictures.
        assertTrue(new File(CommonUtils.themeDir, "5.jpg").isFile());
        assertTrue(ticked(a, R.id.theme6_but));
        waitForColour(a, R.id.imageview_background1, COLOURS[2]);
    }
}

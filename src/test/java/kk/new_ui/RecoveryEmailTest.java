/*
 * Drives the recovery e-mail flow end to end under Robolectric. With no config.dat present, the
 * main screen starts RecoveryEmailActivity within about a second, and that screen refuses an empty
 * address with a toast and stays open. Once an address is typed and Done is pressed, the test
 * checks that the address is saved in the "kk" shared preferences under "recovery_mail" and as the
 * url field of the first Section serialized in config.dat. It then checks that a freshly opened
 * main screen starts nothing. setUp must rebuild LockerConfigManager and make AsyncTasks run
 * inline before any activity is built.
 */
package kk.new_ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import app.helper.CommonUtils;
import app.helper.LockerConfigManager;
import inno.applocker.R;
import kk.applocker.AppLockMainActivity;
import kk.model.Section;

import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/** The recovery e-mail: the main screen asks for it until one is saved; config.dat carries it. */
@RunWith(RobolectricTestRunner.class)
public class RecoveryEmailTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // LockerConfigManager keeps a static instance bound to an earlier test's context.
        new LockerConfigManager(app);
        // The main screen's app list loads in an AsyncTask: run it at once, on the test's thread.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    /** Opens the main screen and returns what it starts within its prompt's delay. */
    private Intent mainScreenPrompt() {
        AppLockMainActivity main = Robolectric.buildActivity(AppLockMainActivity.class).setup().get();
        // Advancing the paused main looper by one second lets a delayed prompt fire; a prompt
        // posted later than that would be missed and read as no prompt.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Returns null when nothing was started, which the last assertion relies on.
        return shadowOf(main).getNextStartedActivity();
    }

    @Test
    public void promptedUntilSavedAndConfigCarriesIt() throws Exception {
        // Deleting the file first makes the prompt depend only on this test; File.delete simply
        // returns false when the file is absent.
        new File(CommonUtils.appDir, "config.dat").delete(); // appDir is static: another test's copy
        Intent prompt = mainScreenPrompt();
        assertEquals(RecoveryEmailActivity.class.getName(), prompt.getComponent().getClassName());
        RecoveryEmailActivity act = Robolectric.buildActivity(RecoveryEmailActivity.class, prompt).setup().get();

        // Done with the field still empty: the expected outcome is a toast, no finish and no saved
        // preference.
        shadowOf(act).clickMenuItem(R.id.action_done);
        assertEquals(act.getString(R.string.recovery_email_empty), ShadowToast.getTextOfLatestToast());
        assertFalse(act.isFinishing());
        assertFalse(app.getSharedPreferences("kk", 0).contains("recovery_mail"));

        ((EditText) act.findViewById(R.id.recovery_email_edit)).setText("me@example.com");
        shadowOf(act).clickMenuItem(R.id.action_done);
        assertTrue(act.isFinishing());
        assertEquals("me@example.com", app.getSharedPreferences("kk", 0).getString("recovery_mail", null));
        // The cast assumes the first object in config.dat is a Section; any other first object
        // would fail with ClassCastException rather than a failed assertion.
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(CommonUtils.appDir + "/config.dat"))) {
            assertEquals("me@example.com", ((Section) in.readObject()).url);
        }
        assertNull(mainScreenPrompt());
    }
}

/*
 * Drives the app's PIN screens through Robolectric and checks what each screen decided. Each test
 * launches LocalLockPINActivity and presses its keypad by view tag through type(). It then reads
 * the prompt text, the latest toast or dialog and the next started activity. The PIN and the
 * recovery answers sit in tables reached through DBCommunicator. Tests either seed those rows
 * first or let the screens write them and count the rows afterwards. setUp must run before any
 * screen opens, because it rebinds LockerConfigManager and makes AsyncTasks run inline.
 */
package kk.applocker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import app.helper.LockerConfigManager;
import inno.applocker.R;
import kk.new_ui.InfoActivity;
import kk.utils.DBCommunicator;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/** The app's own PIN lock (the launcher), the recovery questions in settings and the recovery. */
@RunWith(RobolectricTestRunner.class)
public class PinLockTest {
    /**
     * Opened on this test's application; used both to seed the logininfo and passwordrecovery
     * tables and to count their rows.
     */
    private DBCommunicator db;

    @Before
    public void setUp() {
        // LockerConfigManager keeps a static instance bound to an earlier test's context.
        new LockerConfigManager(RuntimeEnvironment.getApplication());
        // AsyncTasks (the main screen's app list) run at once, on the test's thread.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        db = new DBCommunicator(RuntimeEnvironment.getApplication());
    }

    private LocalLockPINActivity launch() {
        // setup() takes the activity through create, start and resume and makes it visible, so the
        // keypad exists and the prompt already shows create or enter mode.
        return Robolectric.buildActivity(LocalLockPINActivity.class).setup().get();
    }

    /** Presses the keypad keys (tags 1-9, 10 = B backspace, 11 = 0, 12 = OK), then OK. */
    private void type(LocalLockPINActivity lock, String digits) {
        ViewGroup keys = lock.findViewById(R.id.keyContainer);
        // "K" is appended so every call ends with OK; for example "12B3" presses 1, 2, backspace,
        // 3 and then OK.
        for (char c : (digits + "K").toCharArray()) {
            // Maps 'K' to 12, 'B' to 10 and '0' to 11, and any other digit to its own value, so
            // '7' gives tag 7.
            int tag = c == 'K' ? 12 : c == 'B' ? 10 : c == '0' ? 11 : c - '0';
            keys.findViewWithTag(tag).performClick();
        }
        // Runs the work that OK posted to the main looper (toasts, dialogs, started activities) so
        // the caller's assertions see it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String prompt(LocalLockPINActivity lock) {
        return ((TextView) lock.findViewById(R.id.txtDisplay)).getText().toString();
    }

    private String next(android.app.Activity a) {
        Intent i = shadowOf(a).getNextStartedActivity();
        // Gives the class name for an explicit intent, the action for an implicit one and null
        // when nothing was started. Each call consumes the intent it returns, so a later call sees
        // the next one.
        return i == null ? null : i.getComponent() == null ? i.getAction() : i.getComponent().getClassName();
    }

    /**
     * A logininfo row means a PIN exists, so the lock then opens in "Enter password" mode instead
     * of create mode.
     */
    private void savePin(String pin) {
        ContentValues cv = new ContentValues();
        cv.put("password", pin);
        db.insertvalues(cv, "logininfo");
    }

    private int count(String table) {
        // The table name is concatenated into the SQL, so callers pass only the fixed table names
        // used in these tests.
        Cursor c = db.dbhelper.getReadableDatabase().rawQuery("select * from " + table, null);
        int n = c.getCount();
        c.close();
        return n;
    }

    @Test
    public void firstRunCreatesPinThenPinOpensMainScreen() {
        LocalLockPINActivity lock = launch();
        assertEquals("Create Password [Length 4-8]", prompt(lock));
        type(lock, "1234");
        assertEquals("Re-Enter Password", prompt(lock));
        type(lock, "1234");
        assertEquals("Password Saved", ShadowToast.getTextOfLatestToast());
        assertEquals(AppLockMainActivity.class.getName(), next(lock));

        lock = launch();
        type(lock, "1234");
        assertEquals(AppLockMainActivity.class.getName(), next(lock));
    }

    @Test
    public void createRules() {
        LocalLockPINActivity lock = launch();
        type(lock, "123");
        assertEquals("", ((EditText) lock.findViewById(R.id.editPwd)).getText().toString());
        assertEquals("Create Password [Length 4-8]", prompt(lock));
        type(lock, "123456789"); // the ninth digit is refused, the eight before it are taken
        assertEquals("Re-Enter Password", prompt(lock));
        type(lock, "12345670");
        assertEquals("Incorrect", ShadowToast.getTextOfLatestToast());
        assertEquals("Create Password [Length 4-8]", prompt(lock));
        type(lock, "5555");
        assertEquals("Re-Enter Password", prompt(lock));
    }

    @Test
    public void wrongPinWithoutAnswersOffersNoHelp() {
        savePin("1234");
        LocalLockPINActivity lock = launch();
        assertEquals("Enter password", prompt(lock));
        for (int i = 0; i < 3; i++) {
            type(lock, "9999");
        }
        assertEquals("Wrong Password", prompt(lock));
        assertNull(ShadowDialog.getLatestDialog());
        type(lock, "1234");
        assertEquals(AppLockMainActivity.class.getName(), next(lock));
    }

    @Test
    public void settingsStoresRecoveryAnswersAndRecoveryShowsPin() {
        savePin("4321");
        ContentValues old = new ContentValues();
        old.put("question", "old");
        db.insertvalues(old, "passwordrecovery");
        AppLockMainActivity main = Robolectric.buildActivity(AppLockMainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // Drawer item 8 starts the settings screen; the intent is consumed here, and the settings
        // menu item below is what opens the instance under test.
        shadowOf((ListView) main.findViewById(R.id.drawer_list)).performItemClick(8);
        assertEquals(AppLockerPreferenceActivity.class.getName(), next(main));
        shadowOf(main).clickMenuItem(R.id.action_settings);
        Intent open = shadowOf(main).getNextStartedActivity();
        ActivityController<AppLockerPreferenceActivity> controller =
                Robolectric.buildActivity(AppLockerPreferenceActivity.class, open).setup();
        AppLockerPreferenceActivity settings = controller.get();
        ListView list = settings.findViewById(R.id.settings_list);
        shadowOf(list).performItemClick(0);
        // The first settings row opens the answers dialog, which is the latest dialog at this
        // point.
        Dialog d = ShadowDialog.getLatestDialog();
        ((EditText) d.findViewById(R.id.recover_txt1)).setText("a");
        ((EditText) d.findViewById(R.id.recover_txt2)).setText("b");
        // Only two of the three answers are filled, so the save toasts and stores nothing.
        d.findViewById(R.id.save_click).performClick();
        assertEquals("Answers should not be Empty", ShadowToast.getTextOfLatestToast());
        assertEquals(1, count("passwordrecovery"));
        ((Spinner) d.findViewById(R.id.recovery2)).setSelection(3);
        ((EditText) d.findViewById(R.id.recover_txt3)).setText("c");
        d.findViewById(R.id.save_click).performClick();
        assertEquals(3, count("passwordrecovery"));
        shadowOf(Looper.getMainLooper()).idle();
        controller.pause(); // Home after saving still closes the settings
        assertTrue(settings.isFinishing());

        // A fresh lock screen sees the stored answers. The first wrong PIN shows "Wrong Password",
        // the second still shows no help dialog, and the third brings up the "Help" dialog.
        LocalLockPINActivity lock = launch();
        type(lock, "1111");
        assertEquals("Wrong Password", prompt(lock));
        type(lock, "1111");
        assertFalse(ShadowDialog.getLatestDialog() instanceof AlertDialog);
        type(lock, "1111");
        AlertDialog help = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Help", shadowOf(help).getTitle().toString());
        // The positive button of the Help dialog opens the recovery dialog, which shows the two
        // stored questions.
        help.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog forgot = ShadowDialog.getLatestDialog();
        assertEquals("What is your best friends name?",
                ((TextView) forgot.findViewById(R.id.recovery1)).getText().toString());
        assertEquals("What is your favorite food?",
                ((TextView) forgot.findViewById(R.id.recovery2)).getText().toString());
        ((EditText) forgot.findViewById(R.id.recover_txt1)).setText("a");
        ((EditText) forgot.findViewById(R.id.recover_txt2)).setText("b");
        // With the third answer blank the dialog toasts "Answers should not be Empty"; with a
        // wrong third answer it toasts "Sorry mismatch"; with the matching answer it shows the
        // saved PIN.
        forgot.findViewById(R.id.save_click).performClick();
        assertEquals("Answers should not be Empty", ShadowToast.getTextOfLatestToast());
        ((EditText) forgot.findViewById(R.id.recover_txt3)).setText("x");
        forgot.findViewById(R.id.save_click).performClick();
        assertEquals("Sorry mismatch", ShadowToast.getTextOfLatestToast());
        ((EditText) forgot.findViewById(R.id.recover_txt3)).setText("c");
        forgot.findViewById(R.id.save_click).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog shown = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Your password is 4321", shadowOf(shown).getMessage().toString());
    }

    /** Clicks the view under root whose text is text (the lock screens' buttons have no id). */
    private static boolean clickText(View root, String text) {
        // Searches depth first and returns performClick's result from the first TextView whose
        // text equals the given string.
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
            return root.performClick();
        }
        // Non-groups fail the instanceof check and end the loop at once, so leaves are only
        // compared by text.
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            if (clickText(((ViewGroup) root).getChildAt(i), text)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void infoOpensFromLockScreensAndDrawerAndBackGoesHome() {
        LocalLockPINActivity lock = launch();
        clickText(lock.getWindow().getDecorView(), "Info");
        assertEquals(InfoActivity.class.getName(), next(lock));
        LockScreenActivity other = Robolectric.buildActivity(LockScreenActivity.class).setup().get();
        clickText(other.getWindow().getDecorView(), "Info");
        assertEquals(InfoActivity.class.getName(), next(other));
        AppLockMainActivity main = Robolectric.buildActivity(AppLockMainActivity.class).setup().get();
        shadowOf((ListView) main.findViewById(R.id.drawer_list)).performItemClick(7);
        Intent info = shadowOf(main).getNextStartedActivity();
        assertEquals(InfoActivity.class.getName(), info.getComponent().getClassName());
        InfoActivity screen = Robolectric.buildActivity(InfoActivity.class, info).setup().get();
        assertEquals("Version 1.0", ((TextView) screen.findViewById(R.id.info_version_txt)).getText().toString());

        // Back does not return into the app: it starts a MAIN intent with CATEGORY_HOME and
        // finishes the lock.
        lock.onBackPressed();
        Intent home = shadowOf(lock).getNextStartedActivity();
        assertEquals(Intent.ACTION_MAIN, home.getAction());
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
        assertTrue(lock.isFinishing());
    }
}

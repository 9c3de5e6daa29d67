/*
 * Exercises the lock screen against a stored PIN of 1234 and three recovery questions. Wrong
 * entries lead to a Help dialog on the third try, and Back leaves for the home screen. type() is
 * also used by ApplicationListTest.
 */
package kk.applocker;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import inno.applocker.R;

import kk.utils.DBCommunicator;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class LockScreenActivityTest {
    private LockScreenActivity screen;

    @Before
    public void setUp() {
        DBCommunicator db = new DBCommunicator(RuntimeEnvironment.getApplication());
        ContentValues cv = new ContentValues();
        cv.put("password", "1234");
        db.insertvalues(cv, "logininfo");
        for (int i = 1; i <= 3; i++) {
            cv = new ContentValues();
            cv.put("question", "q" + i);
            cv.put("answer", "a" + i);
            db.insertvalues(cv, "passwordrecovery");
        }
        screen = Robolectric.buildActivity(LockScreenActivity.class,
                new Intent().putExtra(LockScreenActivity.BlockedPackageName, "com.x")).setup().get();
    }

    /** Types the digits on the keypad (0 is tag 11), then OK (tag 12). */
    static void type(android.app.Activity screen, String pin) {
        View keys = screen.findViewById(R.id.keyContainer);
        // Char arithmetic turns '1' to '9' into tags 1 to 9. findViewWithTag matches with equals,
        // so the tag is an autoboxed Integer.
        for (char c : pin.toCharArray()) keys.findViewWithTag(c == '0' ? 11 : c - '0').performClick();
        keys.findViewWithTag(12).performClick();
    }

    @Test
    public void thirdWrongPinOffersRecovery() {
        type(screen, "5555");
        // The first miss only shows the message, with no dialog yet.
        assertEquals("Wrong Password", ((TextView) screen.findViewById(R.id.txtDisplay)).getText().toString());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        type(screen, "5555");
        type(screen, "5555");
        // After the third miss the screen stays open and offers Help.
        assertFalse(screen.isFinishing());
        AlertDialog help = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Help", shadowOf(help).getTitle().toString());
        help.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowDialog.getLatestDialog() instanceof ForgotDialog);
        // Taking the help path opens ForgotDialog and sends no broadcast.
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().isEmpty());
    }

    @Test
    public void backGoesToTheHomeScreen() {
        // Back starts a HOME-category intent and finishes the screen.
        screen.onBackPressed();
        Intent home = shadowOf(screen).getNextStartedActivity();
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
        assertTrue(screen.isFinishing());
    }
}

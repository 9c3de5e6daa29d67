/*
 * Tests setting a lock pattern and then unlocking with it, by feeding real touch strokes to
 * PatternView. draw maps cell numbers to the centres of a 3 by 3 grid inside the view and sends
 * down, move and up events. The first test sets a pattern in two confirm steps and checks the
 * saved string. It then checks that the PIN launcher forwards to the pattern lock, which rejects a
 * wrong stroke and opens the main screen on the right one. The second test covers a stroke that is
 * too short, a mismatched redraw, and the Back and Cancel steps, none of which save a pattern.
 */
package kk.otherlocker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.Button;
import android.widget.TextView;

import inno.applocker.R;

import java.time.Duration;

import kk.ads.FileUtils;
import kk.applocker.AppLockMainActivity;
import kk.applocker.LocalLockPINActivity;
import kk.applocker.LocalLockPatternActivity;
import kk.applocker.PatternChangesActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PatternLockTest {

    /** One stroke through the cells (0..8, row by row) with real touch events, then the finger lifts. */
    static void draw(PatternView view, int... cells) {
        // The grid is a centred square whose side is the smaller dimension; cell is one third of
        // that side.
        float cell = Math.min(view.getWidth(), view.getHeight()) / 3f;
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i <= cells.length; i++) {
            // The extra pass at i == cells.length reuses the last cell, so ACTION_UP lands where
            // the stroke ended; an empty cells array would index -1 and throw.
            int c = cells[Math.min(i, cells.length - 1)];
            // A 300 by 450 view gives cell = 100 and a 75 px vertical offset; cell 5 is column 2,
            // row 1, at x = 250, y = 225.
            float x = (view.getWidth() - cell * 3) / 2 + cell * (c % 3 + 0.5f);
            float y = (view.getHeight() - cell * 3) / 2 + cell * (c / 3 + 0.5f);
            int action = i == 0 ? MotionEvent.ACTION_DOWN
                    : i == cells.length ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            // Event times step by 1 ms from a single down time, so the view sees one continuous
            // gesture.
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i, action, x, y, 0));
        }
        // Idling runs whatever the view posted after the finger lifted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static String started(Activity a) {
        return shadowOf(a).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void setPatternThenTheLauncherAsksForIt() {
        Activity setup = Robolectric.buildActivity(PatternChangesActivity.class).setup().get();
        PatternView view = setup.findViewById(R.id.patternView);
        Button confirm = setup.findViewById(R.id.button_confirm);
        draw(view, 0, 2, 5); // the stroke from 0 to 2 takes the dot 1 it passes over
        // The string numbers dots 1 to 9, one above the cells, so cells 0, 1, 2, 5 read "1236".
        assertEquals("1236", view.getPatternString());
        confirm.performClick();
        assertEquals(setup.getString(R.string.redraw_pattern_to_confirm), text(setup, R.id.textview_info));
        draw(view, 0, 1, 2, 5);
        confirm.performClick();
        assertEquals("1236", FileUtils.loadPattern(setup));
        assertEquals(setup.getString(R.string.pattern_saved), ShadowToast.getTextOfLatestToast());
        assertTrue(setup.isFinishing());

        // With a pattern saved, opening the PIN lock must start the pattern lock instead.
        Activity launcher = Robolectric.buildActivity(LocalLockPINActivity.class).setup().get();
        assertEquals(LocalLockPatternActivity.class.getName(), started(launcher));
        Activity lock = Robolectric.buildActivity(LocalLockPatternActivity.class).setup().get();
        PatternView lockView = lock.findViewById(R.id.pattern_lock_view);
        draw(lockView, 0, 3, 6, 7);
        assertEquals(lock.getString(R.string.pattern_lock_wrong), text(lock, R.id.pattern_lock_info_txt));
        // A wrong stroke shows the error text and starts nothing.
        assertNull(shadowOf(lock).getNextStartedActivity());
        draw(lockView, 0, 1, 2, 5);
        assertEquals(AppLockMainActivity.class.getName(), started(lock));
    }

    @Test
    public void shortOrDifferentPatternsAreRefused() {
        Activity a = Robolectric.buildActivity(PatternChangesActivity.class).setup().get();
        PatternView view = a.findViewById(R.id.patternView);
        Button cancel = a.findViewById(R.id.button_cancel);
        Button confirm = a.findViewById(R.id.button_confirm);
        // Three dots are fewer than the four required, so the view keeps no pattern and the info
        // asks for four dots.
        draw(view, 0, 1, 4);
        assertEquals(a.getString(R.string.connect_4dots), text(a, R.id.textview_info));
        assertEquals("", view.getPatternString());
        confirm.performClick(); // nothing drawn: stays in the first step
        assertEquals(a.getString(R.string.continue_txt), confirm.getText().toString());

        draw(view, 0, 1, 2, 5);
        confirm.performClick();
        draw(view, 0, 3, 6, 7);
        confirm.performClick();
        assertEquals(a.getString(R.string.pattern_change_not_match), ShadowToast.getTextOfLatestToast());
        assertEquals(a.getString(R.string.draw_an_unlock_pattern), text(a, R.id.textview_info));
        assertEquals(a.getString(R.string.continue_txt), confirm.getText().toString());
        // 600 ms of looper time lets the view clear the pattern still shown after the mismatch.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals("", view.getPatternString());
        // Nothing was saved, so loadPattern returns null.
        assertNull(FileUtils.loadPattern(a));

        draw(view, 0, 1, 2, 5);
        confirm.performClick();
        cancel.performClick(); // Back: the first step again
        assertEquals(a.getString(R.string.continue_txt), confirm.getText().toString());
        assertFalse(a.isFinishing());
        cancel.performClick(); // Cancel
        assertTrue(a.isFinishing());
        assertNull(FileUtils.loadPattern(a));
    }
}

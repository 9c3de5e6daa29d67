/*
 * Gates the main screen behind a drawn pattern. The background takes the user's theme from the
 * default preferences, and the theme button swaps this screen for ThemeActivity. Each finished
 * drawing on the 3-by-3 PatternView is compared, as a string, with the one FileUtils.loadPattern
 * returns. A match starts AppLockMainActivity and finishes this screen so Back cannot return to
 * the lock; a mismatch marks the drawing Wrong and wipes it a second later.
 */
package kk.applocker;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import inno.applocker.R;

import kk.ads.FileUtils;
import kk.ads.LockSetup;
import kk.new_ui.ThemeActivity;
import kk.otherlocker.PatternView;

/**
 * The app's own pattern lock, shown instead of the PIN lock while the pattern lock is on. The
 * saved pattern opens AppLockMainActivity; any other is shown as Wrong.
 */
public class LocalLockPatternActivity extends Activity {
    private PatternView patternView;
    private TextView infoText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pattern_lock_activity);
        LockSetup.showTheme((ImageView) findViewById(R.id.pattern_lock_bg),
                PreferenceManager.getDefaultSharedPreferences(this));
        findViewById(R.id.pattern_theme_but).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ThemeActivity reopens this lock on back
                startActivity(new Intent(LocalLockPatternActivity.this, ThemeActivity.class)
                        .putExtra("activity", "pattern_lock"));
                finish();
            }
        });

        infoText = (TextView) findViewById(R.id.pattern_lock_info_txt);
        patternView = (PatternView) findViewById(R.id.pattern_lock_view);
        // The touched-circle bitmap and the 3-dot size are set before setUp is called; keep that
        // order when changing the grid.
        patternView.setSelectedBitmap(R.drawable.pattern_touched_circle);
        patternView.setSize(3);
        patternView.setUp();
        patternView.setOnPatternListener(new PatternView.PatternListener() {
            @Override
            public void onPatternStarted() {
                // Starting a new drawing replaces the Wrong message with the draw prompt again.
                infoText.setText(R.string.pattern_lock_draw);
            }

            @Override
            public void onPatternCleared() {
            }

            @Override
            public void onPatternComplete() {
                // If loadPattern returns null, equals gives false and every drawing is treated as
                // wrong.
                if (patternView.getPatternString().equals(FileUtils.loadPattern(LocalLockPatternActivity.this))) {
                    startActivity(new Intent(LocalLockPatternActivity.this, AppLockMainActivity.class));
                    finish();
                } else {
                    patternView.setDisplayMode(PatternView.DisplayMode.Wrong);
                    infoText.setText(R.string.pattern_lock_wrong);
                    // The 1000 ms delay keeps the wrong drawing on screen for one second before
                    // the grid clears for another try.
                    patternView.clearPatternDelayed(1000L);
                }
            }

            @Override
            public void onPatternDetected() {
            }
        });
    }
}

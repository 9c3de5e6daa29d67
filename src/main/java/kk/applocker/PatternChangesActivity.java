/*
 * Runs a two-step pattern setup screen: the user draws a pattern and presses continue, which
 * captures it, then redraws it and presses confirm, which compares the two. On a match the pattern
 * is saved through FileUtils, the "locktype" preference is set and the screen closes; on a
 * mismatch everything returns to the first step. The stage and buttonMode fields are shared state
 * that decide what each button does, and resetPattern is what returns them to the first step. The
 * containers are laid out side by side in landscape and stacked in portrait.
 */
package kk.applocker;

import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import inno.applocker.R;

import kk.ads.FileUtils;
import kk.ads.DeviceUtils;
import kk.ads.LockSetup;
import kk.new_ui.BaseActivity;
import kk.otherlocker.PatternView;

public class PatternChangesActivity extends BaseActivity {

    private PatternView patternView;
    private PatternView.PatternListener patternListener;
    private SharedPreferences prefs;
    private Button cancelButton, confirmButton;

    private TextView infoText;
    /**
     * Holds the first drawing's string while confirming; it is null during the first step.
     */
    private String savedPattern;
    private ImageView logoImage;
    private LinearLayout fullContainer;
    private LinearLayout topContainer;
    private LinearLayout bottomContainer;
    private RelativeLayout rootLayout;

    /**
     * BACK makes the cancel button return to the first step; CANCEL makes it close the screen.
     */
    private enum ButtonMode {BACK, CANCEL}

    private ButtonMode buttonMode;

    /**
     * CONTINUE is the first drawing; CONFIRM is the redraw checked against savedPattern.
     */
    private enum Stage {CONFIRM, CONTINUE}

    private Stage stage;


    /**
     * Gives the top and bottom containers a zero size along the split axis with weights 0.4 and
     * 0.6, so they share the free space 40/60. In landscape that space is the width and in
     * portrait the height. This needs the containers found by onCreate first.
     */
    private void applyOrientation() {
        if (DeviceUtils.isLandscape()) {
            fullContainer.setOrientation(LinearLayout.HORIZONTAL);
            topContainer.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
            topContainer.getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;
            bottomContainer.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
            bottomContainer.getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;
            fullContainer.setOrientation(LinearLayout.HORIZONTAL);
            final LinearLayout.LayoutParams topParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT);
            topParams.weight = (float) 0.4;
            topParams.gravity = Gravity.CENTER;
            topContainer.setLayoutParams(topParams);
            topContainer.setOrientation(LinearLayout.VERTICAL);
            final LinearLayout.LayoutParams bottomParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT);
            bottomParams.weight = (float) 0.6;
            topParams.gravity = Gravity.CENTER;
            bottomContainer.setLayoutParams(bottomParams);
            bottomContainer.setOrientation(LinearLayout.VERTICAL);
        } else {
            fullContainer.setOrientation(LinearLayout.VERTICAL);
            final LinearLayout.LayoutParams topParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0);
            topParams.weight = (float) 0.4;
            topParams.gravity = Gravity.CENTER;
            topContainer.setLayoutParams(topParams);
            topContainer.setOrientation(LinearLayout.VERTICAL);
            final LinearLayout.LayoutParams bottomParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0);
            bottomParams.weight = (float) 0.6;
            topParams.gravity = Gravity.CENTER;
            bottomContainer.setLayoutParams(bottomParams);
            bottomContainer.setOrientation(LinearLayout.VERTICAL);
        }
    }

    /**
     * Re-applies the split when a configuration change is delivered to the running activity.
     */
    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        applyOrientation();
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The preferences are read before the theme is set, and the theme is set before
        // setContentView so the inflated views use it.
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        LockSetup.setActivityTheme(this, prefs);

        setContentView(R.layout.create_pattern_activity);

        rootLayout = (RelativeLayout) findViewById(R.id.parent_relative);
        logoImage = (ImageView) findViewById(R.id.imgLogo);
        fullContainer = (LinearLayout) findViewById(R.id.full_container);
        topContainer = (LinearLayout) findViewById(R.id.top_container);
        bottomContainer = (LinearLayout) findViewById(R.id.bottom_container);


        infoText = (TextView) findViewById(R.id.textview_info);
        cancelButton = (Button) findViewById(R.id.button_cancel);
        confirmButton = (Button) findViewById(R.id.button_confirm);

        patternListener = new PatternEventListener();
        patternView = (PatternView) findViewById(R.id.patternView);
        patternView.setOnPatternListener(patternListener);
        patternView.setSelectedBitmap(R.drawable.pattern_touched_circle);
        // A 3 by 3 dot grid.
        patternView.setSize(3);
        patternView.setTactileFeedbackEnabled(false);
        patternView.setInStealthMode(false);
        patternView.setInErrorStealthMode(false);
        patternView.setUp();
        patternView.setVisibility(View.VISIBLE);
        logoImage.setImageResource(R.drawable.lock_screen_icon);
        applyOrientation();
        // Sets the first stage and the button labels that both click handlers depend on.
        resetPattern();

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (buttonMode == ButtonMode.BACK) {
                    resetPattern();
                } else {
                    closeActivity();
                }
            }
        });

        confirmButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (stage == Stage.CONTINUE) {
                    startConfirm();
                } else {
                    verifyAndSave();
                }
            }
        });
    }


    /**
     * Returns to the first step. Clearing is delayed by 600 ms so a pattern just shown, such as
     * one marked Wrong by verifyAndSave, stays visible briefly.
     */
    private void resetPattern() {
        patternView.setInStealthMode(false);
        patternView.clearPatternDelayed(600L);
        infoText.setText(R.string.draw_an_unlock_pattern);
        savedPattern = null;
        cancelButton.setText(android.R.string.cancel);
        confirmButton.setText(R.string.continue_txt);
        buttonMode = ButtonMode.CANCEL;
        stage = Stage.CONTINUE;
    }


    private class PatternEventListener implements PatternView.PatternListener {

        @Override
        public void onPatternStarted() {
        }

        @Override
        public void onPatternCleared() {
        }

        @Override
        public void onPatternComplete() {
            // At least four dots are required; for example, a three-dot stroke is cleared and the
            // user is asked to connect four.
            if (patternView.getPattern().size() >= 4) {
                infoText.setText(R.string.pattern_detected);
            } else {
                // too short
                infoText.setText(R.string.connect_4dots);
                patternView.clearPattern();
            }
        }

        @Override
        public void onPatternDetected() {
            // Shows the drawing as correct and sets the prompt by stage: the first-step prompt
            // during CONTINUE, the redraw prompt during CONFIRM.
            patternView.resetState();
            patternView.setDisplayMode(PatternView.DisplayMode.Correct);
            if (stage == Stage.CONTINUE) {
                infoText.setText(R.string.draw_an_unlock_pattern);
            } else {
                infoText.setText(R.string.redraw_pattern_to_confirm);
            }

        }
    }


    private void startConfirm() {
        savedPattern = patternView.getPatternString();
        // With nothing drawn the string is empty, so pressing continue leaves the stage and labels
        // unchanged.
        if (savedPattern.length() != 0) {
            infoText.setText(R.string.redraw_pattern_to_confirm);
            patternView.clearPattern();
            cancelButton.setText(R.string.back);
            confirmButton.setText(R.string.confirm);
            buttonMode = ButtonMode.BACK;
            stage = Stage.CONFIRM;
        }
    }


    private void verifyAndSave() {
        final String pattern = patternView.getPatternString();
        // A mismatch marks the drawing Wrong and then resets, which discards savedPattern, so the
        // user must draw both times again.
        if (!pattern.equals(savedPattern)) {
            Toast.makeText(this, R.string.pattern_change_not_match, Toast.LENGTH_SHORT).show();
            patternView.setDisplayMode(PatternView.DisplayMode.Wrong);
            resetPattern();
        } else {
            FileUtils.savePattern(pattern, PatternChangesActivity.this);
            Toast.makeText(this, getString(R.string.pattern_saved), Toast.LENGTH_SHORT)
                    .show();
            // The preference is committed synchronously, so it is stored before the screen
            // finishes.
            prefs.edit().putString("locktype", getString(R.string.enable)).commit();
            closeActivity();
        }
    }

    /**
     * Both the first-step cancel and a successful save end here.
     */
    private void closeActivity() {
        finish();
    }
}

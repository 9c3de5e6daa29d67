/*
 * Gives subclasses one call that turns a support ActionBar into a titled bar with an Up arrow. It
 * does not act on Up itself.
 */
package kk.new_ui;

import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;

/**
 * Base of the app's toolbar screens.
 */
public class BaseActivity extends AppCompatActivity {

    /**
     * Shows the title bar with the Up arrow; the screens handle android.R.id.home themselves.
     */
    public void setupActionBar(ActionBar actionBar) {
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayShowTitleEnabled(true);
    }
}

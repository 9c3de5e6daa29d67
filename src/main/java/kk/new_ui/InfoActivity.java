/*
 * Shows the about screen with the installed version name filled into the info_version format
 * string; Up closes it.
 */
package kk.new_ui;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.TextView;

import inno.applocker.R;

/**
 * About screen: the app's name and version.
 */
public class InfoActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.info_activity);
        setSupportActionBar((Toolbar) findViewById(R.id.my_awesome_toolbar));
        setupActionBar(getSupportActionBar());
        getSupportActionBar().setTitle(R.string.info_title);
        // Starts empty so a failed lookup still formats the text, just without a version number.
        String version = "";
        try {
            // Looks up this app's own package, whose versionName is all that is needed here.
            version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }
        ((TextView) findViewById(R.id.info_version_txt)).setText(
                String.format(getString(R.string.info_version), version));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}

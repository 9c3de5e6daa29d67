package kk.applocker;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import inno.applocker.R;

import kk.ads.FileUtils;
import kk.new_ui.BaseActivity;

/**
 * Settings: the password recovery questions (RecoveryOptionDialog) and the pattern lock
 * ("locktype", set to R.string.enable by PatternChangesActivity). A pause while isHomePress is
 * true finishes the screen with result 1234, which closes the caller too.
 */
public class AppLockerPreferenceActivity extends BaseActivity {
    public boolean isHomePress;
    private SharedPreferences prefs;
    private ArrayAdapter<String> adapter;

    private boolean isPatternLockOn() {
        return getString(R.string.enable).equals(prefs.getString("locktype", ""))
                && FileUtils.loadPattern(this) != null;
    }

    private void refreshList() {
        adapter.clear();
        adapter.add(getString(R.string.settings_password_recovery));
        adapter.add(getString(isPatternLockOn() ? R.string.settings_pattern_lock_on
                : R.string.settings_pattern_lock_off));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        setContentView(R.layout.preference_activity);
        setSupportActionBar((Toolbar) findViewById(R.id.my_awesome_toolbar));
        setupActionBar(getSupportActionBar());
        getSupportActionBar().setTitle(R.string.settings_title);
        ListView listView = (ListView) findViewById(R.id.settings_list);
        adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (position == 0) {
                    new RecoveryOptionDialog(AppLockerPreferenceActivity.this);
                } else if (isPatternLockOn()) {
                    prefs.edit().remove("locktype").commit();
                    refreshList();
                } else {
                    // PatternChangesActivity turns the pattern lock on once a pattern is saved.
                    isHomePress = false;
                    startActivity(new Intent(AppLockerPreferenceActivity.this,
                            PatternChangesActivity.class));
                }
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        isHomePress = true;
        refreshList();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (isHomePress) {
            setResult(1234, new Intent());
            finish();
        }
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

/*
 * Settings screen with one entry, which opens RecoveryOptionDialog. onStart sets isHomePress every
 * time, so leaving for anything else pauses the screen with the flag still set. The screen then
 * finishes and returns result 1234. Code that opens a dialog or another screen from here must
 * clear the flag first, or the screen closes underneath it.
 */
package kk.applocker;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import inno.applocker.R;

import kk.new_ui.BaseActivity;

/**
 * Settings: the password recovery questions (RecoveryOptionDialog). A pause while isHomePress is
 * true finishes the screen with result 1234, which closes the caller too.
 */
public class AppLockerPreferenceActivity extends BaseActivity {
    /**
     * Public, so code outside this activity can clear it before a pause it causes itself.
     */
    public boolean isHomePress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.preference_activity);
        setSupportActionBar((Toolbar) findViewById(R.id.my_awesome_toolbar));
        setupActionBar(getSupportActionBar());
        getSupportActionBar().setTitle(R.string.settings_title);
        ListView listView = (ListView) findViewById(R.id.settings_list);
        // The list holds a single item, so the click listener never checks position. Adding items
        // needs a test on position.
        listView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1,
                new String[] {getString(R.string.settings_password_recovery)}));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                new RecoveryOptionDialog(AppLockerPreferenceActivity.this)
                        .setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                // The dialog's buttons clear isHomePress; a pause after it still
                                // closes the screen.
                                isHomePress = true;
                            }
                        });
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs on every return to the screen, so a flag cleared for a dialog is set again once the
        // screen comes back.
        isHomePress = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (isHomePress) {
            // Sends an empty Intent with code 1234, for the caller's onActivityResult to act on.
            setResult(1234, new Intent());
            finish();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The toolbar's up arrow closes the screen.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}

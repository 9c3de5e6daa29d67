/*
 * Asks for the recovery address and keeps it. The field is prefilled from recovery_mail. On Done
 * the text is trimmed, an empty value is refused with a toast, and any other value is saved before
 * the backup is rewritten. Up leaves without saving.
 */
package kk.new_ui;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;

import inno.applocker.R;

import app.helper.LockerConfigManager;
import kk.androidutils.InstanceMessageUtils;

/**
 * Asks for the recovery e-mail address. Done saves it as recovery_mail in the "kk" preferences and
 * rewrites the config backup, which carries the address.
 */
public class RecoveryEmailActivity extends BaseActivity {
    private EditText emailEdit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.recovery_email_activity);
        setSupportActionBar((Toolbar) findViewById(R.id.my_awesome_toolbar));
        setupActionBar(getSupportActionBar());
        getSupportActionBar().setTitle(R.string.recovery_email_title);
        emailEdit = (EditText) findViewById(R.id.recovery_email_edit);
        emailEdit.setText(getSharedPreferences("kk", Context.MODE_PRIVATE).getString("recovery_mail", ""));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.recovery_email_activity_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_done:
                // trim makes a field of spaces count as empty; no format check is made, so any
                // other text is saved.
                String mail = emailEdit.getText().toString().trim();
                if (TextUtils.isEmpty(mail)) {
                    InstanceMessageUtils.showToast(this, getString(R.string.recovery_email_empty));
                } else {
                    // commit writes synchronously, so the new address is stored before
                    // exportDatabaseToConfig runs.
                    getSharedPreferences("kk", Context.MODE_PRIVATE).edit().putString("recovery_mail", mail).commit();
                    LockerConfigManager.getInstance(getApplicationContext()).exportDatabaseToConfig();
                    finish();
                }
                break;
            case android.R.id.home:
                finish();
                break;
        }
        // Returns true for every item, so no id reaches the superclass handler.
        return true;
    }
}

/*
 * Loads the suggestion list off the main thread through NotificationStore, then fills a ListView
 * whose rows show each item's name and source text. Each row also shows an image that Picasso
 * loads from the item's version path. Tapping a row opens its checksum string as a link with
 * ACTION_VIEW, clearing lockOnPause first so that leaving for the link does not finish this
 * screen. An ad is placed in the ad container when the screen is created.
 */
package kk.new_ui;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import inno.applocker.R;

import java.util.ArrayList;

import kk.ads.AdLoader;
import kk.ads.NotificationStore;
import kk.applocker.UILApplication;
import kk.model.Metadata;

/**
 * Lists the vendor's suggestions (title, description, image); a tap opens the link. Public
 * lockOnPause: a pause while it is true finishes the screen with result 1234.
 */
public class NotificationActivity extends BaseActivity {
    /**
     * Set true on every onStart, so coming back from an opened link turns the finish-on-pause rule
     * on again.
     */
    public boolean lockOnPause;
    private ListView listView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.notification_activity);
        setSupportActionBar((Toolbar) findViewById(R.id.my_awesome_toolbar));
        setupActionBar(getSupportActionBar());
        getSupportActionBar().setTitle(R.string.notification_title);
        listView = (ListView) findViewById(R.id.notification_list);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Metadata item = (Metadata) parent.getItemAtPosition(position);
                lockOnPause = false;
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(item.getChecksum())));
            }
        });
        // Loading starts once per create; a rotation recreates the activity and loads again.
        new LoadTask().execute();
        AdLoader.showAd(this, (RelativeLayout) findViewById(R.id.ad_container));
    }

    @Override
    protected void onStart() {
        super.onStart();
        lockOnPause = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (lockOnPause) {
            // Same 1234 result code and empty intent as the image viewer.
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

    private class LoadTask extends AsyncTask<Void, Void, ArrayList<Metadata>> {
        @Override
        protected ArrayList<Metadata> doInBackground(Void... params) {
            // Runs on a background thread, keeping the activity as context while it loads.
            return NotificationStore.loadNotifications(NotificationActivity.this);
        }

        @Override
        protected void onPostExecute(ArrayList<Metadata> result) {
            // No network and no cached copy gives null: an empty list.
            listView.setEmptyView(findViewById(R.id.notification_empty_txt));
            listView.setAdapter(new NotificationAdapter(
                    result != null ? result : new ArrayList<Metadata>()));
        }
    }

    private class NotificationAdapter extends ArrayAdapter<Metadata> {
        NotificationAdapter(ArrayList<Metadata> items) {
            super(NotificationActivity.this, R.layout.notification_item, items);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows are recycled: a reused view keeps its old texts and image until the lines below
            // overwrite all three.
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.notification_item, parent, false);
            }
            Metadata item = getItem(position);
            ((TextView) convertView.findViewById(R.id.notification_title_txt)).setText(item.getName());
            ((TextView) convertView.findViewById(R.id.notification_desc_txt)).setText(item.getSource());
            // Picasso refuses an empty path; null shows the placeholder.
            UILApplication.picasso.load(TextUtils.isEmpty(item.getVersion()) ? null : item.getVersion())
                    .placeholder(R.drawable.loading_placeholder)
                    .into((ImageView) convertView.findViewById(R.id.notification_img));
            return convertView;
        }
    }
}

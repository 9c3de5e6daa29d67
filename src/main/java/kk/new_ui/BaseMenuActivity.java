/*
 * Builds the shared shell for drawer screens. A toolbar from the layout becomes the action bar,
 * and a drawer toggle links it to the DrawerLayout. Subclasses put their own views into the
 * content frame with setContentLayout. The drawer list is built from two parallel arrays, and a
 * click closes the drawer and hands the subclass a fixed entry number instead of a row index, so
 * entries keep their meaning when the purchase row is hidden. Subclasses supply hooks to hide and
 * show their menu as the drawer opens and closes, and one to handle a chosen entry.
 */
package kk.new_ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;

import inno.applocker.R;

import java.util.ArrayList;

/**
 * A toolbar screen with a navigation drawer. Each drawer entry reports its fixed position number
 * to onDrawerItemSelected: 2 photos, 3 videos, 4 documents, 5 and 6 the two other apps, 7
 * purchase (listed only while ads are on), 8 FAQ, 9 info, 100 settings.
 */
public abstract class BaseMenuActivity extends BaseActivity {
    /**
     * POSITIONS and LABELS are parallel: index i pairs a reported number with its label, so both
     * arrays must change together.
     */
    private static final int[] POSITIONS = {2, 3, 4, 5, 6, 7, 8, 9, 100};
    private static final int[] LABELS = {R.string.hide_photos, R.string.hide_videos,
            R.string.hide_doc, R.string.drawer_other_app_messages, R.string.drawer_other_app_cleaner,
            R.string.drawer_remove_ads, R.string.drawer_faq, R.string.drawer_info,
            R.string.drawer_settings};

    protected SharedPreferences prefs;
    private DrawerLayout drawerLayout;
    private ActionBarDrawerToggle drawerToggle;
    private FrameLayout contentFrame;
    private ArrayAdapter<String> drawerAdapter;
    /**
     * Maps a drawer row to its entry number; setAdsEnabled keeps it in step with drawerAdapter.
     */
    private final ArrayList<Integer> drawerPositions = new ArrayList<Integer>();

    public abstract void hideOptionsMenu();

    public abstract void showOptionsMenu();

    public abstract void onDrawerItemSelected(int position);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // prefs is ready once super.onCreate returns, before any subclass code runs.
        prefs = getSharedPreferences("kk", Context.MODE_PRIVATE);
        setContentView(R.layout.base_menu_activity);
        Toolbar toolbar = (Toolbar) findViewById(R.id.my_awesome_toolbar);
        setSupportActionBar(toolbar);
        contentFrame = (FrameLayout) findViewById(R.id.content_frame);
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        // Opening the drawer hides the screen's options menu and closing it brings the menu back,
        // through the two abstract hooks.
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar,
                R.string.drawer_open, R.string.drawer_close) {
            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                hideOptionsMenu();
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
                showOptionsMenu();
            }
        };
        drawerLayout.addDrawerListener(drawerToggle);

        ListView drawerList = (ListView) findViewById(R.id.drawer_list);
        drawerAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
        drawerList.setAdapter(drawerAdapter);
        drawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                drawerLayout.closeDrawer(GravityCompat.START);
                // The row index is mapped through drawerPositions, so with ads off row 5 reports
                // 8, not 7.
                onDrawerItemSelected(drawerPositions.get(position));
            }
        });
        // The drawer starts with the purchase entry listed; calling setAdsEnabled(false) later
        // drops it.
        setAdsEnabled(true);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Called after the activity's state is restored so the toggle icon matches whether the
        // drawer is open.
        drawerToggle.syncState();
    }

    public ActionBarDrawerToggle getDrawerToggle() {
        return drawerToggle;
    }

    /**
     * Puts the screen's own content below the toolbar.
     */
    public void setContentLayout(View view) {
        // Removing first makes each call replace the content instead of stacking views.
        contentFrame.removeAllViews();
        contentFrame.addView(view, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /**
     * The purchase entry (7) is listed only while ads are on.
     */
    public void setAdsEnabled(boolean enabled) {
        // Both lists are cleared and refilled together so adapter row i always matches
        // drawerPositions.get(i); that gives 9 rows with ads on and 8 with ads off.
        drawerPositions.clear();
        drawerAdapter.clear();
        for (int i = 0; i < POSITIONS.length; i++) {
            if (POSITIONS[i] != 7 || enabled) {
                drawerPositions.add(POSITIONS[i]);
                drawerAdapter.add(getString(LABELS[i]));
            }
        }
    }
}

/*
 * Shows full-screen images in a paging view. The items arrive in the intent as a serialized list.
 * Each page loads its file through Universal Image Loader, using a path built from the item's url.
 * The toolbar title follows the detail of the current page. lockOnPause is set again in every
 * onStart, so the finish-on-pause rule applies each time the screen comes back.
 */
package kk.new_ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;

import inno.applocker.R;

import java.util.ArrayList;

import app.helper.HackyViewPager;
import app.helper.MediaScanner;
import kk.model.Item;

/**
 * Pages through the locked images of one folder ("childlist"), opened at "position". A tap shows
 * or hides the title bar. A pause other than leaving by Back/Up finishes it with result 1234.
 */
public class ImageViewerActivity extends BaseActivity {
    private ArrayList<Item> items;
    private boolean lockOnPause;

    @SuppressWarnings("unchecked")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.image_viewer_activity);
        setSupportActionBar((Toolbar) findViewById(R.id.my_awesome_toolbar));
        setupActionBar(getSupportActionBar());
        // The extra must be an ArrayList of Item; with erased generics a wrong element type fails
        // only when that element is used.
        items = (ArrayList<Item>) getIntent().getSerializableExtra("childlist");
        // position defaults to 0 and must lie within the list, because it indexes items directly
        // below.
        int position = getIntent().getIntExtra("position", 0);

        HackyViewPager pager = (HackyViewPager) findViewById(R.id.image_pager);
        pager.setAdapter(new ImagePagerAdapter());
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                getSupportActionBar().setTitle(items.get(position).getDetail());
            }
        });
        pager.setClickEvent(new HackyViewPager.OnPageTapListener() {
            @Override
            public void onTap(View v) {
                // A tap toggles the bar, giving the image the whole screen when it is hidden.
                if (getSupportActionBar().isShowing()) {
                    getSupportActionBar().hide();
                } else {
                    getSupportActionBar().show();
                }
            }
        });
        pager.setCurrentItem(position);
        // The title of the opening page is set directly here as well as in the page listener.
        getSupportActionBar().setTitle(items.get(position).getDetail());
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
            // Result 1234 with an empty intent goes back to the caller for such a pause.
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

    private class ImagePagerAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Each page object is its own ImageView, so the view and the key object are the same.
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            ImageView imageView = new ImageView(ImageViewerActivity.this);
            // A page that takes the touch lets the pager's tap detector see the finger lift
            imageView.setClickable(true);
            String url = items.get(position).getUrl();
            ImageLoader.getInstance().displayImage("file://" + MediaScanner.findStorageRoot(url)
                    + "/.innoapplock/" + url, imageView);
            container.addView(imageView, ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
            return imageView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Drops pages the pager discards; revisiting one builds a new ImageView and loads the
            // image again.
            container.removeView((View) object);
        }
    }
}

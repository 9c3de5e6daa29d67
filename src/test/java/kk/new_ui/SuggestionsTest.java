/*
 * Tests the suggestions list against a local VendorServer serving files from stubs/vendor/data,
 * with AsyncTasks run inline so the list is filled before setup returns. open builds
 * NotificationActivity, drains the main looper and forces a measure and layout so that rows exist
 * as child views. The first test reaches the list from the main screen's info item, waits for the
 * row's picture to arrive through Picasso, and checks that a tap starts a view of the suggestion's
 * link. The other tests cover the list kept from an earlier load when network and server are gone,
 * and an empty list with its empty view when the server answers with the error file.
 */
package kk.new_ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import inno.applocker.R;
import kk.applocker.AppLockMainActivity;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import vendor.VendorServer;

/** The vendor's suggestions (NotificationActivity). */
@RunWith(RobolectricTestRunner.class)
public class SuggestionsTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private VendorServer server;

    @Before
    public void setUp() throws Exception {
        // The list loads in an AsyncTask: run it at once, on the test's thread.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        server = new VendorServer(new File("stubs/vendor/data"));
        server.start();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private ListView open(Intent intent) {
        NotificationActivity act = Robolectric.buildActivity(NotificationActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = act.findViewById(R.id.notification_list);
        // Without measure and layout the ListView has no children, and getChildAt(0) would return
        // null.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        return list;
    }

    private static boolean isPicture(ImageView img) {
        // Compared by simple class name, so the class itself need not be referenced; any other
        // drawable, the placeholder included, counts as not yet loaded.
        return img.getDrawable().getClass().getSimpleName().equals("PicassoDrawable");
    }

    @Test
    public void infoItemListsServerSuggestionsAndTapOpensLink() throws Exception {
        AppLockMainActivity main = Robolectric.buildActivity(AppLockMainActivity.class).setup().get();
        shadowOf(main).clickMenuItem(R.id.action_info);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(NotificationActivity.class.getName(), intent.getComponent().getClassName());
        ListView list = open(intent);
        assertEquals(2, list.getAdapter().getCount());
        View row = list.getChildAt(0);
        assertEquals("Photo Vault", ((TextView) row.findViewById(R.id.notification_title_txt)).getText().toString());
        assertEquals("Keeps your photos private.", ((TextView) row.findViewById(R.id.notification_desc_txt)).getText().toString());
        ImageView img = row.findViewById(R.id.notification_img);
        // The placeholder is a plain BitmapDrawable; Picasso sets its own drawable once the picture arrives.
        for (int i = 0; i < 200 && !isPicture(img); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
        }
        assertTrue(isPicture(img));
        // Position 0 and id 0 match the first row inspected above.
        list.performItemClick(row, 0, 0);
        Intent link = shadowOf((Activity) list.getContext()).getNextStartedActivity();
        assertEquals("https://play.google.com/store/apps/details?id=example.photovault", link.getDataString());
        // An empty ad_container means no ad view was added on this screen.
        assertEquals(0, ((ViewGroup) ((Activity) list.getContext()).findViewById(R.id.ad_container)).getChildCount());
    }

    @Test
    public void withoutNetworkShowsKeptList() {
        // This first open, with the network on, loads the list so a copy can be kept; the second
        // open then runs with no active network and the server stopped, and must still show both
        // entries.
        open(null);
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        server.stop();
        assertEquals(2, open(null).getAdapter().getCount());
    }

    @Test
    public void otherStatusShowsNone() throws Exception {
        server.stop();
        File data = tmp.newFolder();
        // The error file is served under the name the list requests, so the screen gets an answer
        // other than a normal list.
        Files.copy(new File("stubs/vendor/data/error.json").toPath(),
                new File(data, "Suggestion_app_locker.json").toPath());
        server = new VendorServer(data);
        server.start();
        ListView list = open(null);
        assertEquals(0, list.getAdapter().getCount());
        assertEquals(list.getEmptyView(), ((Activity) list.getContext()).findViewById(R.id.notification_empty_txt));
    }
}

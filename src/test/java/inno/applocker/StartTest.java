/*
 * Smoke tests of the app's entry points under Robolectric. A fresh install shows the
 * create-password prompt, and every activity declared in the manifest gets through setup when
 * given one common set of extras.
 */
package inno.applocker;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;

import kk.applocker.LocalLockPINActivity;
import kk.model.Item;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void firstRunAsksToCreateThePassword() {
        Activity lock = Robolectric.buildActivity(LocalLockPINActivity.class).setup().get();
        // No password is stored in this fresh environment, so the launcher asks for a new one.
        assertEquals("Create Password [Length 4-8]",
                ((TextView) lock.findViewById(R.id.txtDisplay)).getText().toString());
    }

    /** Each activity of the manifest opens, with the extras its callers hand it. */
    @Test
    public void everyActivityOpens() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ActivityInfo[] activities = context.getPackageManager().getPackageInfo(
                context.getPackageName(), PackageManager.GET_ACTIVITIES).activities;
        // A single file-like entry, passed in childlist, for screens that show or open one item at
        // position 0.
        Item item = new Item();
        item.setUrl("1");
        item.setTitle("/folder/a.pdf");
        item.setDetail("a.pdf");
        item.setTag("1.0 KB");
        for (ActivityInfo info : activities) {
            // Every activity receives the same superset of extras and reads only the keys it uses.
            // The test fails only if some setup throws.
            Intent intent = new Intent()
                    .setClassName(context, info.name)
                    .putExtra("activity", "pin_lock")
                    .putExtra("currentDivision", 1)
                    .putExtra("foldername", "folder")
                    .putExtra("allfolders", new ArrayList<String>(Arrays.asList("folder")))
                    .putExtra("childlist", new ArrayList<Item>(Arrays.asList(item)))
                    .putExtra("position", 0)
                    .putExtra("BlockedPackageName", "com.example.locked");
            // asSubclass throws if a declared class is not an Activity.
            Robolectric.buildActivity(Class.forName(info.name).asSubclass(Activity.class), intent)
                    .setup();
        }
    }
}

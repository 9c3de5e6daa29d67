/*
 * Supplies a list of Metadata entries built from a remote suggestion service, with a cache on disk
 * for offline use. loadNotifications fetches over the network when a connection is available and
 * otherwise reads the cache. A completed fetch overwrites the cache in the files directory, and
 * any failed fetch falls back to the cache. Callers can get null when the cache file does not
 * exist or cannot be read.
 */
package kk.ads;

import android.app.Activity;
import android.util.Log;

import app.helper.CommonUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.util.ArrayList;

import kk.model.Metadata;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class NotificationStore {
    /**
     * Network availability is checked first, but fetchNotifications still falls back to the cache
     * when the request fails.
     */
    public static ArrayList<Metadata> loadNotifications(Activity act) {
        if (CommonUtils.isNetworkAvailable(act)) {
            return fetchNotifications(act);
        } else {
            return loadCachedNotifications(act);
        }
    }

    /**
     * Serializes the whole list, so Metadata must be Serializable. Write errors are ignored.
     */
    private static void saveNotifications(ArrayList<Metadata> data, Activity act) {
        try {
            ObjectOutput out = new ObjectOutputStream(new FileOutputStream(
                    act.getFilesDir() + "/notification_data"));
            try {
                out.writeObject(data);
            } finally {
                out.close();
            }
        } catch (Exception e) {
        }
    }

    private static ArrayList<Metadata> fetchNotifications(Activity act) {
        ArrayList<Metadata> data = new ArrayList<Metadata>();
        try {
            String my_url = "http://www.app-backend.example/mobileAPI/index.php";
            OkHttpClient client = new OkHttpClient();
            FormBody.Builder formBody = new FormBody.Builder().add("Method", "Suggestion").add("AppName", "app_locker");
            Request request = new Request.Builder()
                    .url(my_url)
                    .post(formBody.build())
                    .build();
            // execute blocks the calling thread until the response arrives, so this must not run
            // on the main thread.
            Response response = client.newCall(request).execute();
            if (!response.isSuccessful()) {
                response.close();
                throw new IOException("Unexpected code " + response);
            }
            // The whole body is read into a string. It must be an object whose output member holds
            // Result.status and a Suggestion array.
            String output = response.body().string();

            JSONObject jobj = new JSONObject(output);
            JSONObject outputObject = jobj.getJSONObject("output");
            JSONObject messageInfo = outputObject.getJSONObject("Result");

            String status = messageInfo.getString("status");
            CommonUtils.logInfo("TAG", "@@@@@@@@@ output :: " + output);
            // Any status other than success yields an empty list. That empty list is still cached
            // and replaces the earlier entries.
            if (status.equals("success")) {
                JSONArray jsonArray = outputObject.getJSONArray("Suggestion");
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject objResultValues = jsonArray.getJSONObject(i);
                    Metadata info = new Metadata();
                    // Each JSON key is stored in a Metadata field: Title in name, Description in
                    // source, Link in checksum and ImgPath in version.
                    info.setName(objResultValues.getString("Title"));
                    info.setSource(objResultValues.getString("Description"));
                    info.setChecksum(objResultValues.getString("Link"));
                    info.setVersion(objResultValues.getString("ImgPath"));
                    // A Notification value equal to the string 0 disables the entry, and any other
                    // value, such as 1, enables it.
                    info.setEnabled(!objResultValues.getString("Notification").equals("0"));
                    data.add(info);
                }
            }
            saveNotifications(data, act);
        } catch (Exception e) {
            Log.i("Error", e.toString());
            // Network, HTTP status and JSON errors all land here and return the cached list
            // instead.
            return loadCachedNotifications(act);
        }
        return data;
    }

    @SuppressWarnings("unchecked")
    private static ArrayList<Metadata> loadCachedNotifications(Activity act) {
        try {
            if (new File(act.getFilesDir() + "/notification_data").exists()) {
                ObjectInputStream input = new ObjectInputStream(new FileInputStream(
                        act.getFilesDir() + "/notification_data"));
                try {
                    return (ArrayList<Metadata>) input.readObject();
                } finally {
                    input.close();
                }
            }

        } catch (Exception e) {

        }
        return null;
    }
}

/*
 * Lets Picasso load an installed app's icon from a URI whose scheme is app-icon and whose
 * remainder is the package name. canHandleRequest claims only those URIs. load asks the
 * PackageManager for the icon and turns whatever drawable comes back into a Bitmap that Picasso
 * can cache and display.
 */
package app.helper;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Request;
import com.squareup.picasso.RequestHandler;

import java.io.IOException;

public class ContextRequestHandler extends RequestHandler {
    private PackageManager packageManager;

    public ContextRequestHandler(Context context) {
        this.packageManager = context.getPackageManager();
    }

    @Override
    public boolean canHandleRequest(Request data) {
        String scheme = data.uri.getScheme();
        // The comparison is case-sensitive. A URI without a scheme gives null, which simply fails
        // to match.
        return ("app-icon".equals(scheme));
    }

    @Override
    public Result load(Request request, int networkPolicy) throws IOException {
        Drawable applicationIcon = null;
        try {
            // Removing the scheme prefix leaves the package name, so app-icon:com.example.app
            // becomes com.example.app. An unknown package leaves the drawable null, and that ends
            // in the IOException below.
            applicationIcon = packageManager.getApplicationIcon(request.uri.toString().replace("app-icon:", ""));
        } catch (PackageManager.NameNotFoundException e) {

        }
        Bitmap iconBmp;
        // A BitmapDrawable already holds pixels, so its bitmap is reused and nothing is drawn.
        if (applicationIcon instanceof BitmapDrawable)
            iconBmp = ((BitmapDrawable) applicationIcon).getBitmap();
        else if (applicationIcon != null) {
            // Adaptive and vector icons are drawn into a bitmap of their own size.
            iconBmp = Bitmap.createBitmap(applicationIcon.getIntrinsicWidth(),
                    applicationIcon.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(iconBmp);
            applicationIcon.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            applicationIcon.draw(canvas);
        } else throw new IOException("No icon for " + request.uri);
        return new Result(iconBmp, Picasso.LoadedFrom.DISK);
    }
}

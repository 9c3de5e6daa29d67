package app.helper;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Request;
import com.squareup.picasso.RequestHandler;

public class ContextRequestHandler extends RequestHandler {
    private PackageManager packageManager;

    public ContextRequestHandler(Context context) {
        this.packageManager = context.getPackageManager();
    }

    @Override
    public boolean canHandleRequest(Request data) {
        String scheme = data.uri.getScheme();
        return ("app-icon".equals(scheme));
    }

    @Override
    public Result load(Request request, int networkPolicy) {
        Drawable applicationIcon = null;
        try {
            applicationIcon = packageManager.getApplicationIcon(request.uri.toString().replace("app-icon:", ""));
        } catch (PackageManager.NameNotFoundException e) {

        }
        Bitmap iconBmp;
        if (applicationIcon != null)
            iconBmp = ((BitmapDrawable) applicationIcon).getBitmap();
        else iconBmp = null;
        return new Result(iconBmp, Picasso.LoadedFrom.DISK);
    }
}

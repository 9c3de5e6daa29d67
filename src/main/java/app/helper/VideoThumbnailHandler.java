/*
 * Picasso request handler that claims uris with the video-thumbnail scheme. It returns a small
 * frame taken from the video file at the path after the colon.
 */
package app.helper;

import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Request;
import com.squareup.picasso.RequestHandler;

import java.io.IOException;

/**
 * Loads a frame of a video for Picasso from uris of the form scheme + ":" + path.
 */
public class VideoThumbnailHandler extends RequestHandler {
    public static final String scheme = "video-thumbnail";

    @Override
    public boolean canHandleRequest(Request data) {
        return scheme.equals(data.uri.getScheme());
    }

    @Override
    public Result load(Request request, int networkPolicy) throws IOException {
        // Strips the scheme and the colon: "video-thumbnail:/sdcard/a.mp4" leaves "/sdcard/a.mp4".
        // The path is cut from the whole uri string, not from a parsed part of it.
        String path = request.uri.toString().substring(scheme.length() + 1);
        Bitmap bitmap = ThumbnailUtils.createVideoThumbnail(path,
                MediaStore.Images.Thumbnails.MINI_KIND);
        // Throwing makes Picasso report this load as failed.
        if (bitmap == null) {
            throw new IOException("No frame in " + path);
        }
        return new Result(bitmap, Picasso.LoadedFrom.DISK);
    }
}

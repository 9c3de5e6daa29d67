/*
 * Shorthands for one-off feedback: an alert with only an ok button, an ok/cancel alert that
 * reports ok to a small callback, and a short toast. Each one builds and shows at once. The
 * dialogs therefore need an activity context that is still showing.
 */
package kk.androidutils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.Toast;

public class InstanceMessageUtils {

    /**
     * A callback without the dialog arguments, so callers need not deal with DialogInterface.
     */
    public interface OkClickListener {
        void onClick();
    }

    public static void showMessage(Context ctx, String title, String msg, String ok) {
        // A null listener means the button only closes the dialog.
        new AlertDialog.Builder(ctx).setTitle(title).setMessage(msg).setPositiveButton(ok, null)
                .show();
    }

    /**
     * The ok button calls the listener; the cancel button only closes the dialog.
     */
    public static void showMessage(Context ctx, String title, String msg, String ok, String cancel,
                                   final OkClickListener listener) {
        new AlertDialog.Builder(ctx).setTitle(title).setMessage(msg)
                .setPositiveButton(ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Called without a check, so the listener must not be null.
                        listener.onClick();
                    }
                }).setNegativeButton(cancel, null).show();
    }

    public static void showToast(Context ctx, String msg) {
        Toast.makeText(ctx, msg, Toast.LENGTH_SHORT).show();
    }
}

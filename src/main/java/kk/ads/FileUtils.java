/*
 * File helpers for copying, moving and deleting files, and for saving or loading a pattern string
 * serialized to pattern2 in the app's files directory. Paths under the storage root configured in
 * StorageChecks are routed through UriUtils. moveFile tries a rename first and falls back to
 * copyFileChecked followed by deleteFile, so all three routing rules meet there. Failures come
 * back as return values or are swallowed, never thrown.
 */
package kk.ads;

import android.content.Context;

import app.helper.CommonUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.io.OutputStream;

public class FileUtils {
    /**
     * Returns 0 on success and -1 on any failure. The destination is created or truncated, and a
     * copy that fails midway can leave a partial file.
     */
    private static int copyStream(File src, File dst) {

        int returnValue = 0;
        InputStream in = null;
        OutputStream out = null;
        try {


            int BUFFER_SIZE = 2048;
            byte[] buffer = new byte[BUFFER_SIZE];
            out = new BufferedOutputStream(new FileOutputStream(dst));
            in = new BufferedInputStream(new FileInputStream(src));
            int len;
            // read returns -1 at the end of the stream, and only len bytes of the last chunk are
            // written. A 5000-byte file is therefore written as 2048, 2048 and 904 bytes.
            while ((len = in.read(buffer, 0, BUFFER_SIZE)) != -1) {
                out.write(buffer, 0, len);
            }
            out.flush();
            in.close();
            out.close();
        } catch (Exception e) {
            e.printStackTrace();
            returnValue = -1;
            try {
                if (in != null) in.close();
                if (out != null) out.close();
            } catch (Exception ignored) {
            }
        }
        return returnValue;
    }

    /**
     * Returns null when the file is missing or unreadable, so callers can treat null as no saved
     * pattern.
     */
    public static String loadPattern(Context context) {
        try {
            if (new File(context.getFilesDir() + "/pattern2").exists()) {
                ObjectInputStream input = new ObjectInputStream(new FileInputStream(
                        context.getFilesDir() + "/pattern2"));
                try {
                    return (String) input.readObject();
                } finally {
                    input.close();
                }
            }
        } catch (Exception e) {

        }
        return null;
    }

    public static void ensureDirectory(File dir) {
        // Only directories under the configured storage root go through UriUtils. Every other
        // directory, or every directory when no root is set, uses plain mkdirs.
        if (StorageChecks.isRootConfigured()) {
            if (dir.toString().startsWith(StorageChecks.getStorageRoot())) {
                UriUtils.mkdirs(dir);
            } else {
                dir.mkdirs();
            }
        } else {
            dir.mkdirs();
        }
    }

    public static void deleteFile(String path) {
        File file = new File(path);
        // Under the storage root, UriUtils deletes first. The plain delete below still runs, which
        // covers files UriUtils left in place and all other paths.
        if (StorageChecks.isRootConfigured()) {
            if (path.startsWith(StorageChecks.getStorageRoot())) {
                UriUtils.delete(file);
            }
        }
        if (file.exists()) {
            if (file.isFile()) {
                // Directories and read-only files are never deleted here.
                if (file.canWrite()) {
                    file.delete();
                }
            }
        }
    }

    public static void savePattern(String pattern, Context context) {
        try {

            ObjectOutput out = new ObjectOutputStream(new FileOutputStream(
                    context.getFilesDir() + "/pattern2"));
            out.writeObject(pattern);
            out.close();

        } catch (Exception e) {

        }
    }

    public static boolean moveFile(String source, String destination) {

        boolean returnValue = true;
        try {
            File sourceFile = new File(source);
            File destinationFile = new File(destination);
            // Rename can fail, for example across filesystems. The fallback copies the file and
            // deletes the source only when the copy returned 0, so a failed move leaves the source
            // in place.
            if (!sourceFile.renameTo(destinationFile)) {
                int status = copyFileChecked(sourceFile.getAbsolutePath(), destinationFile.getAbsolutePath());
                if (status == 0) {
                    deleteFile(source);
                }
                returnValue = status == 0;
            }
        } catch (Exception e) {
            returnValue = false;
            e.printStackTrace();
        }
        return returnValue;
    }

    /**
     * Reports no outcome. copyFileChecked returns the copy status instead.
     */
    public static void copyFile(String oldLocation, String newLocation) {
        try {

            File oldFile = new File(oldLocation);
            File newFile = new File(newLocation);
            copyStream(oldFile, newFile);
            System.out.println("File is copied successful!");

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static int copyFileChecked(String oldLocation, String newLocation) {
        // Starts at -1 and becomes 0 only when the source is a regular file and the chosen copy
        // path succeeds. A missing source or a directory returns -1.
        int status = -1;

        try {
            File oldFile = new File(oldLocation);
            File newFile = new File(newLocation);
            if (oldFile.isFile()) {
                CommonUtils.logInfo("", "@@@@@@@ copy place reached");
                if (StorageChecks.isRootConfigured()) {
                    // Routing depends on the destination, not the source. Writes under the storage
                    // root go through UriUtils.
                    if (newLocation.startsWith(StorageChecks.getStorageRoot())) {
                        if (!UriUtils.copy(oldFile, newFile)) {
                            return status;
                        }
                    } else {
                        if (copyStream(oldFile, newFile) != 0) {
                            return status;
                        }
                    }
                } else {
                    if (copyStream(oldFile, newFile) != 0) {
                        return status;
                    }
                }
                status = 0;
            }
        } catch (Exception e) {
            status = -1;
        }
        return status;
    }
}

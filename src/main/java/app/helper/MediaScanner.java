/*
 * Walks the whole tree of every storage root, collecting files whose extension is in one of three
 * lists and recording their distinct parent folders as it goes. It also maps a file or file id to
 * the volume that holds it. getStorageRoots drives everything: the primary storage first, then
 * volume roots derived from the app's per-volume files folders. The folders list is instance state
 * that each find replaces, so getImageFolders reflects the last search.
 */
package app.helper;

import android.os.Environment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import kk.applocker.UILApplication;

/**
 * Finds media files on the storage volumes and the volume that holds a file. Locked files live in
 * the hidden folder ".innoapplock" at the root of their volume, named by their file id.
 */
public class MediaScanner {
    /**
     * Extensions are compared in lower case, so entries in these lists must be lower case too.
     */
    private static final List<String> IMAGE_TYPES = Arrays.asList("jpg", "jpeg", "png", "gif",
            "bmp", "webp");
    private static final List<String> VIDEO_TYPES = Arrays.asList("mp4", "3gp", "mkv", "webm",
            "avi", "mov", "m4v", "flv", "wmv");
    // The types FileIconResolver draws, plus plain text.
    private static final List<String> DOCUMENT_TYPES = Arrays.asList("pdf", "doc", "docx", "xls",
            "xlsx", "ppt", "pptx", "txt");

    /**
     * Replaced rather than cleared at the start of each find, so a list handed out earlier keeps
     * its old contents.
     */
    private ArrayList<String> folders = new ArrayList<String>();

    public static void createAppFolders() {
        new File(CommonUtils.appDir).mkdirs();
        new File(CommonUtils.themeDir).mkdirs();
    }

    /**
     * The primary external storage first, then each removable volume's root.
     */
    public static ArrayList<String> getStorageRoots() {
        ArrayList<String> roots = new ArrayList<String>();
        roots.add(Environment.getExternalStorageDirectory().getAbsolutePath());
        // One entry per volume, each a folder of the form root/Android/data/package/files. An
        // entry is null for a volume that is not mounted.
        File[] dirs = UILApplication.getAppContext().getExternalFilesDirs(null);
        for (File dir : dirs) {
            if (dir != null) {
                String path = dir.getAbsolutePath();
                // Cutting at "/Android/data" turns the app folder back into the volume root. The
                // end > 0 test leaves a path without that part unchanged.
                int end = path.indexOf("/Android/data");
                if (end > 0) {
                    path = path.substring(0, end);
                }
                // The primary volume's entry usually reduces to the path already added first, and
                // this check drops such duplicates.
                if (!roots.contains(path)) {
                    roots.add(path);
                }
            }
        }
        return roots;
    }

    /**
     * The root whose .innoapplock folder holds the locked file, else the primary storage.
     */
    public static String findStorageRoot(String fileId) {
        ArrayList<String> roots = getStorageRoots();
        for (String root : roots) {
            // Roots are tried in order, so the primary storage wins when more than one root holds
            // the id.
            if (new File(root + "/.innoapplock/" + fileId).exists()) {
                return root;
            }
        }
        // Always present, because getStorageRoots adds the primary storage before anything else.
        return roots.get(0);
    }

    /**
     * The root the path lies under, else the primary storage.
     */
    public static String findStorageRootContaining(String path) {
        ArrayList<String> roots = getStorageRoots();
        for (String root : roots) {
            // The trailing slash stops "/storage/A" from matching "/storage/AB/x". A path equal to
            // a root matches none and falls back to the primary storage.
            if (path.startsWith(root + "/")) {
                return root;
            }
        }
        return roots.get(0);
    }

    public ArrayList<String> findImages() {
        return find(IMAGE_TYPES);
    }

    public ArrayList<String> findVideos() {
        return find(VIDEO_TYPES);
    }

    public ArrayList<String> findDocuments() {
        return find(DOCUMENT_TYPES);
    }

    /**
     * The folders, as File.getParent spells them, of the files the last find returned.
     */
    public ArrayList<String> getImageFolders() {
        return folders;
    }

    private ArrayList<String> find(List<String> types) {
        ArrayList<String> files = new ArrayList<String>();
        folders = new ArrayList<String>();
        for (String root : getStorageRoots()) {
            walk(new File(root), types, files);
        }
        return files;
    }

    private void walk(File dir, List<String> types, ArrayList<String> files) {
        File[] children = dir.listFiles();
        if (children == null) {
            return;
        }
        for (File child : children) {
            // Skips hidden files and folders, which includes the .innoapplock folder of locked
            // files and the app's own data folder.
            if (child.getName().startsWith(".")) {
                continue;
            }
            if (child.isDirectory()) {
                walk(child, types, files);
            } else {
                String name = child.getName();
                // lastIndexOf returns -1 when there is no dot, which makes the whole name the
                // extension. The indexOf test below then rejects that name.
                String extension = name.substring(name.lastIndexOf(".") + 1)
                        .toLowerCase(Locale.US);
                // "photo.JPG" passes as "jpg". Names with no dot, or whose only leading character
                // is a dot, are rejected by indexOf > 0.
                if (name.indexOf('.') > 0 && types.contains(extension)) {
                    files.add(child.getPath());
                    // contains is a linear search, so each matching file scans the folders found
                    // so far.
                    if (!folders.contains(child.getParent())) {
                        folders.add(child.getParent());
                    }
                }
            }
        }
    }
}

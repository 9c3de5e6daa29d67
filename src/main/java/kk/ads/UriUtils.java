/*
 * Maps a granted document tree back to a file path, and performs mkdirs, delete and copy through
 * DocumentFile where direct File writes fail. Each operation resolves its target by walking down
 * from the tree's root document, one findFile per path segment. The tree uri and the storage root
 * that segments are measured from both come from StorageChecks. They must describe the same place
 * for the walk to land on the right document.
 */
package kk.ads;

import android.content.Context;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.support.v4.provider.DocumentFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

import app.helper.MediaScanner;
import kk.applocker.UILApplication;

/**
 * File operations on the storage root that plain file calls cannot write, through the document
 * tree the user granted (StorageChecks.getExternalUri).
 */
public class UriUtils {

    /**
     * The file system path of a picked document tree: "primary:Pictures" gives the primary
     * storage's Pictures folder, "1234-ABCD:" the root of that volume.
     */
    public static String getPath(Uri treeUri) {
        // The limit of 2 keeps any later colons inside the folder part.
        String[] parts = DocumentsContract.getTreeDocumentId(treeUri).split(":", 2);
        ArrayList<String> roots = MediaScanner.getStorageRoots();
        // This is the default for a non-primary volume. The loop below prefers a known root whose
        // folder name equals the volume id.
        String volume = "primary".equals(parts[0]) ? roots.get(0) : "/storage/" + parts[0];
        for (String root : roots) {
            if (new File(root).getName().equals(parts[0])) {
                volume = root;
            }
        }
        // An empty or missing folder part gives the volume root itself.
        return parts.length > 1 && parts[1].length() > 0 ? volume + "/" + parts[1] : volume;
    }

    /**
     * The document of the file under the granted tree, walking from the storage root. Missing
     * folders are created when create is set, and the last one as a file unless it is a folder.
     */
    private static DocumentFile getDocument(File file, boolean create, boolean isFolder) {
        Context ctx = UILApplication.getAppContext();
        DocumentFile doc = DocumentFile.fromTreeUri(ctx, Uri.parse(StorageChecks.getExternalUri()));
        // The file must lie under the storage root. The rest of its path is split into names, and
        // the empty name before the first slash is skipped below.
        String relative = file.getAbsolutePath().substring(StorageChecks.getStorageRoot().length());
        String[] names = relative.split("/");
        for (int i = 0; i < names.length && doc != null; i++) {
            if (names[i].length() == 0) {
                continue;
            }
            // findFile lists the folder on every call, so a deep path costs one listing per level.
            DocumentFile next = doc.findFile(names[i]);
            if (next == null && create) {
                // Every name before the last one is a folder. The last one becomes a file only
                // when isFolder is false.
                if (i < names.length - 1 || isFolder) {
                    next = doc.createDirectory(names[i]);
                } else {
                    next = doc.createFile("application/octet-stream", names[i]);
                }
            }
            // A null here ends the loop. Null is returned when any level is missing and create is
            // off, or when creation failed.
            doc = next;
        }
        return doc;
    }

    public static boolean mkdirs(File dir) {
        return getDocument(dir, true, true) != null;
    }

    public static boolean delete(File file) {
        DocumentFile doc = getDocument(file, false, false);
        // With create off, a missing target returns false without creating anything.
        return doc != null && doc.delete();
    }

    public static boolean copy(File source, File target) {
        // Creates the target and any missing folders first. An existing file of that name is found
        // and reused as the target.
        DocumentFile doc = getDocument(target, true, false);
        if (doc == null) {
            return false;
        }
        try {
            InputStream in = new FileInputStream(source);
            OutputStream out = UILApplication.getAppContext().getContentResolver()
                    .openOutputStream(doc.getUri());
            // Copies in 8 KB chunks. read returns -1 at the end of the source.
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            in.close();
            out.close();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
}

/*
 * Recursive delete of a folder tree, removing the children before the folder itself.
 */
package kk.ads;

import java.io.File;

public class FileDeleter {

    /**
     * Deletes the folder with everything in it.
     */
    public void delete(File dir) {
        File[] children = dir.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        // Runs after the children are gone, since File.delete does not remove a folder that still
        // has entries. For a plain file, listFiles gives null and only this delete runs.
        dir.delete();
    }
}

/*
 * Counts the entries of one directory, with -1 standing for a path that cannot be listed.
 */
package jp.co.welrirel.bsfw.serversync;

import java.io.File;

/**
 * Counts the entries of a download directory before a new file is written there.
 */
public final class SCCountFiles {

    private SCCountFiles() {
    }

    /**
     * Returns the number of entries in the directory, or -1 when the path is null or is not a
     * readable directory.
     */
    public static int countFiles(String dirName) {
        if (dirName == null) {
            return -1;
        }
        // File.list gives null for a missing path, a plain file or an I/O error, and all of these
        // become -1. An empty directory gives 0.
        String[] names = new File(dirName).list();
        return names == null ? -1 : names.length;
    }
}

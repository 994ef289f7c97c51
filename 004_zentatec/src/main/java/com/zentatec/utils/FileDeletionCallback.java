package com.zentatec.utils;

import java.io.File;

/**
 * A callback class for
 * {@link FileUtils#deleteFile(File, int[], FileDeletionCallback)}
 * and
 * {@link FileUtils#deleteUnmatchedFiles(File, File, int[], FileDeletionCallback)}.
 */

public interface FileDeletionCallback {

    /**
     * If this returns false,
     *  the given file will not be deleted.
    */
    public boolean isFileDeletable(File file);

    /**
     * Called after each delete attempt. isDir is true when listFiles returned a non-null array for
     * the entry.
     */
    public void deletionResult(
            File file, boolean success, boolean isDir);
}

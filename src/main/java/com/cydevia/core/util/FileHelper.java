package com.cydevia.core.util;

import org.apache.commons.io.FileSystem;

public final class FileHelper {

    private FileHelper() {
    }

    /**
     * @return true if the text can be used as it is as a file name on Windows (which forbids more than other systems)
     */
    public static boolean isValidFileName(String name) {
        return FileSystem.WINDOWS.isLegalFileName(name);
    }
}

/*
 * Deletes a file by path; failure, including a missing file, is reported by returning false.
 */
package com.galratix.asdk.core.anystore.util;

import java.io.File;

/**
 * ファイル操作。
 */
public final class FileUtil {

    private FileUtil() {
    }

    /**
     * @return 削除した場合true
     */
    public static boolean removeFile(String filePath) {
        return new File(filePath).delete();
    }
}

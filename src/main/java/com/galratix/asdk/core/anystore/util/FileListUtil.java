/*
 * Lists the entries of a directory by wrapping File.listFiles with a filter built from the type
 * flag, keeping only subdirectories, only plain files, or everything.
 */
package com.galratix.asdk.core.anystore.util;

import java.io.File;
import java.io.FileFilter;

/**
 * ディレクトリの一覧。
 */
public class FileListUtil {

    /** ディレクトリのみ */
    public static final int TYPE_DIRECTORY = 1;
    /** ファイルのみ */
    public static final int TYPE_FILE = 2;

    /**
     * @param dirPath ディレクトリのパス
     * @param type    TYPE_DIRECTORY / TYPE_FILE (それ以外: すべて)
     * @return ディレクトリ内のエントリー
     * @throws IllegalArgumentException パスがディレクトリでない場合
     */
    public File[] listFiles(String dirPath, final int type) {
        // A null path becomes a null dir so it fails the same check as a non-directory.
        File dir = dirPath == null ? null : new File(dirPath);
        if (dir == null || !dir.isDirectory()) {
            throw new IllegalArgumentException("not a directory: " + dirPath);
        }
        // File.listFiles can still return null when the directory cannot be read.
        return dir.listFiles(new FileFilter() {
            @Override
            public boolean accept(File file) {
                // Type 2 keeps files only and type 1 keeps directories only; any other value, such
                // as 0, makes the expression true, so every entry passes.
                return type == TYPE_FILE ? file.isFile() : type != TYPE_DIRECTORY || file.isDirectory();
            }
        });
    }
}

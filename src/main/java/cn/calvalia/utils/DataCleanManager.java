/*
 * Deletes the contents of the app's cache, external cache, preferences and files directories, each
 * through one recursive helper.
 */
package cn.calvalia.utils;

import android.content.Context;

import java.io.File;

/**
 * 清除本应用的缓存与数据文件(只删目录里的内容，目录本身保留)
 */
public class DataCleanManager {

    // 清除 /data/data/包名/cache
    public static void cleanInternalCache(Context context) {
        deleteFilesByDirectory(context.getCacheDir());
    }

    // 清除外部存储上的 Android/data/包名/cache，无外部存储时为null
    public static void cleanExternalCache(Context context) {
        // A null directory here is handled by deleteFilesByDirectory.
        deleteFilesByDirectory(context.getExternalCacheDir());
    }

    // 清除 /data/data/包名/shared_prefs
    public static void cleanSharedPreference(Context context) {
        deleteFilesByDirectory(new File(context.getFilesDir().getParentFile(), "shared_prefs"));
    }

    // 清除 /data/data/包名/files
    public static void cleanFiles(Context context) {
        deleteFilesByDirectory(context.getFilesDir());
    }

    private static void deleteFilesByDirectory(File directory) {
        if (directory == null) {
            return;
        }
        File[] files = directory.listFiles();
        // listFiles returns null for a non-directory or when the directory cannot be read.
        if (files == null) {
            return;
        }
        for (File item : files) {
            if (item.isDirectory()) {
                // The subdirectory is emptied first, since delete fails on a non-empty directory.
                deleteFilesByDirectory(item);
            }
            // The delete result is not checked, so files that cannot be removed stay in place.
            item.delete();
        }
    }
}

package com.miriren.visitor.core;

import android.content.Context;

import com.miriren.visitor.MyApplication;
import com.miriren.visitor.utils.AppUtils;

import java.io.File;

/**
 * The app's data cache folder: the external cache directory, or a private folder when there is no
 * external storage.
 */
public class StorageManager {

    private static File cacheDir;

    public static void init() {
        Context context = MyApplication.getAppContext();
        File dir = context.getExternalCacheDir();
        if (dir == null) dir = context.getDir("data_cache", Context.MODE_PRIVATE);
        dir.mkdirs();
        cacheDir = dir;
    }

    public static File getCacheDir() {
        if (cacheDir == null) init();
        return cacheDir;
    }

    public static void clearCache(Context context) {
        AppUtils.clearFolder(getCacheDir());
    }
}

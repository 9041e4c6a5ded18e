/*
 * Trims the data cache folder at start. It gathers every file under StorageManager's folder,
 * subfolders included, and sorts them oldest first by modification time. It then deletes from the
 * front until the counted total is at most MAX_SIZE.
 */
package com.miriren.visitor.data.cache;

import com.miriren.visitor.core.StorageManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Keeps the data cache folder under MAX_SIZE bytes: at start the oldest files go first.
 */
public class CacheManager {

    /**
     * 50 × 1024 × 1024 = 52,428,800 bytes; the L keeps the product in long.
     */
    private static final long MAX_SIZE = 50L * 1024 * 1024;

    private static final CacheManager instance = new CacheManager();

    public static CacheManager getInstance() {
        return instance;
    }

    public void init() {
        List<File> files = new ArrayList<>();
        collect(StorageManager.getCacheDir(), files);
        long size = 0;
        for (File f : files) size += f.length();
        Collections.sort(files, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                return Long.compare(a.lastModified(), b.lastModified());
            }
        });
        // With 60 MiB in total, the oldest files go one by one until the count is at most 50 MiB;
        // folders are kept even when emptied.
        for (int i = 0; i < files.size() && size > MAX_SIZE; i++) {
            size -= files.get(i).length();
            files.get(i).delete();
        }
    }

    private static void collect(File dir, List<File> out) {
        File[] files = dir.listFiles();
        if (files == null) return;
        for (File f : files) {
            if (f.isDirectory()) collect(f, out);
            else out.add(f);
        }
    }
}

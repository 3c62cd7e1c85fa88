package com.welvavex.ag.web;

import android.content.Context;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * A simple file cache that is cleared when less than 4MB of usable space is left.
 *
 */

public class DashboardCache {
    private static final String LOG_TAG = "DashboardUtils";

    private static final String CACHE_DIR = "connectedfarmdashboard";

    // 4 MB of usable space below which the cache gets cleared
    private static final int MAX_CACHE_SIZE = 4194304;

    /**
     * Write entry to file cache. Stream will be closed internally.
     *
     * @param cacheKey Identifies the entry
     */
    public static void writeCache(byte[] bytes, String cacheKey, Context ctx) {
        FileOutputStream fileOutputStream = null;
        try {
            fileOutputStream = new FileOutputStream(createCacheFile(ctx, cacheKey));
            fileOutputStream.write(bytes);
        } catch (IOException e) {
            Log.e(LOG_TAG, "Couldn't use the stream.", e);
        } finally {
            if (fileOutputStream != null) {
                try {
                    fileOutputStream.close();
                } catch (IOException e) {
                    Log.e(LOG_TAG, "Couldn't close stream.", e);
                }
            }
        }
    }

    /**
     * Read entry from file cache. Stream will be closed internally.
     *
     * @param cacheKey Identifies the entry
     * @return The byte representation of the entry if available, otherwise null is returned
     */
    public static byte[] readCache(String cacheKey, Context ctx) {
        FileInputStream fis = null;
        ByteArrayOutputStream outputStream = null;
        try {
            fis = new FileInputStream(getCacheFile(ctx, cacheKey));
            try {
                byte[] buffer = new byte[1024];
                outputStream = new ByteArrayOutputStream(fis.available());
                int len;
                while ((len = fis.read(buffer)) != -1) {
                    outputStream.write(buffer, 0, len);
                }
                byte[] out = outputStream.toByteArray();
                return out;
            } catch (Exception e) {
                Log.e(LOG_TAG, "Couldn't read from cache.", e);
            } finally {
                if (outputStream != null) {
                    try {
                        outputStream.close();
                    } catch (IOException e) {
                        Log.e(LOG_TAG, "Couldn't close stream.", e);
                    }
                }
                if (fis != null) {
                    try {
                        fis.close();
                    } catch (IOException e) {
                        Log.e(LOG_TAG, "Couldn't close stream.", e);
                    }
                }
            }
        } catch (FileNotFoundException e) {
            Log.e(LOG_TAG, "Cache file couldn't be opened.", e);
        }
        return null;
    }

    public static void trimCache(Context ctx) {
        File dir = new File(ctx.getCacheDir(), CACHE_DIR);
        if (dir.exists() && dir.isDirectory()) {
            if (dir.getUsableSpace() < MAX_CACHE_SIZE) {
                Log.d("ASU", "Cache reaches maximum. Start deleting...");
                for (File file : dir.listFiles()) {
                    if (!file.delete()) {
                        Log.w(LOG_TAG, "Cache file could not be deleted: " + file.getName());
                    }
                }
            }
        }
    }

    /**
     * Gets a file handle for the given key in the following format, relative to
     * the app's cache directory:
     *  {@code CACHE_DIR/key }
     *
     * @return File handle
     */
    public static File getCacheFile(Context ctx, String key) {
        return new File(ctx.getCacheDir(), CACHE_DIR + "/" + key);
    }

    private static File createCacheFile(Context ctx, String key) {
        File cacheDir = new File(ctx.getCacheDir(), CACHE_DIR);
        if (!cacheDir.exists() || !cacheDir.isDirectory()) {
            if (!cacheDir.mkdirs()) {
                Log.w(LOG_TAG, "Cache directory couldn't be created.");
            }
        }
        File cacheFile = new File(cacheDir, key);
        return cacheFile;
    }
}

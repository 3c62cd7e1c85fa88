/*
 * Maps image URLs to files inside a named cache subfolder, placed under external cache storage
 * when it is mounted and under internal cache otherwise. The constructor creates that folder.
 * getFile and getFileIn only build paths and never read or write content. clear empties the
 * folder.
 */
package com.welvavex.ag.imagecache;

import android.content.Context;
import android.os.Environment;

import java.io.File;

public class DiskCache {
	public static final String IMAGERY = "Imagery";
	public static final String FIELD = "Field";
	public static final String FLAGS = "Flags";
	public static final String MORE_APPS = "MoreApps";
	private File directory;

    public DiskCache(Context context, String subfolder) {
        // The folder is created here so that later writes to paths from getFile already have a
        // parent directory; the result of mkdirs is not checked.
        this.directory = getCacheDirectory(context, subfolder);
        if (!directory.exists()) {
            directory.mkdirs();
        }
    }

    public static File getCacheDirectory(Context context, String subfolder) {
        // When external storage is not mounted, the same subfolder is created inside the app's
        // internal cache root instead.
        boolean mounted = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
        if (mounted) {
            File cache = context.getExternalCacheDir();
            return new File(cache, subfolder);
        }
        return new File(context.getCacheDir(), subfolder);
    }

    public File getFile(String url) {
        // The name is the decimal hash code of the URL, so any URLs with equal hash codes resolve
        // to the same file.
        String filename = String.valueOf(url.hashCode());
        return new File(directory, filename);
    }

    public File getFileIn(String url, File dir) {
        String filename = String.valueOf(url.hashCode());
        // Unlike getFile, this creates the caller's folder on demand, because that folder is not
        // prepared by the constructor.
        if(!dir.exists()) {
        	dir.mkdirs();
        }
        return new File(dir, filename);
    }
    
    public void clear() {
        // listFiles returns null when the folder is missing or cannot be read, and clear then does
        // nothing; subfolders that still hold files are not removed by delete.
        File[] files = directory.listFiles();
        if (files != null)
            for (File f : files)
                f.delete();
    }
}

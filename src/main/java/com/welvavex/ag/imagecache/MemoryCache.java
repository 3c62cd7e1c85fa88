/*
 * Holds decoded bitmaps by URL through soft references that the collector may clear under memory
 * pressure, in a synchronized map shared by all threads.
 */
package com.welvavex.ag.imagecache;

import android.graphics.Bitmap;

import java.lang.ref.SoftReference;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class MemoryCache {
    private Map<String, SoftReference<Bitmap>> bitmaps = Collections.synchronizedMap(new HashMap<String, SoftReference<Bitmap>>());

    public Bitmap get(String id){
        if(!bitmaps.containsKey(id))
            return null;
        SoftReference<Bitmap> ref = bitmaps.get(id);
        // Returns null for an unknown id and also for a bitmap that was reclaimed; that entry
        // stays until clear is called.
        return ref.get();
    }

    public void put(String id, Bitmap bitmap){
        bitmaps.put(id, new SoftReference<Bitmap>(bitmap));
    }

    public void clear() {
        bitmaps.clear();
    }
}

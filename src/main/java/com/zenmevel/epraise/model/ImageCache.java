/*
 * Process-wide in-memory bitmap cache keyed by string and sized in kilobytes. init must run before
 * either accessor, because both use the static cache it creates.
 */
package com.zenmevel.epraise.model;

import android.graphics.Bitmap;
import android.util.LruCache;

public class ImageCache 
{
	private static LruCache<String, Bitmap> mMemoryCache;
	
	public static void init()
	{
		// Converts the heap limit to kilobytes and gives the cache one eighth of it. For example,
		// a 256 MB heap gives 262144 KB and a 32768 KB cache.
		final int maxMemory = (int)(Runtime.getRuntime().maxMemory() / 1024);
        
		final int cacheSize = maxMemory / 8;
	 
        mMemoryCache = new LruCache<String, Bitmap>(cacheSize) 
        {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) 
            {
                // Reports each entry's size in KB to match cacheSize's unit. Least recently used
                // entries are evicted once the total exceeds it.
                return bitmap.getByteCount() / 1024;
            }
        };
	}
	
	public static void setBitmapToMemoryCache(String key, Bitmap bitmap) 
    {
        // An existing entry for the key is kept, not replaced.
        if (getBitmapFromMemoryCache(key) == null) 
        {
        	mMemoryCache.put(key, bitmap);
        }
    }
	
    public static Bitmap getBitmapFromMemoryCache(String key) 
    {
        return mMemoryCache.get(key);
    }
}

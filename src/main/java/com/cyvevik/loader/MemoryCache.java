package com.cyvevik.loader;

import android.graphics.Bitmap;
import android.support.v4.util.LruCache;

/**
 * This class helps to store bitmap in in-memory cache
 *
 */
public class MemoryCache {

	private LruCache<String, Bitmap> mBitmapCache;

	public MemoryCache() {
		// The budget is a quarter of the heap limit, in bytes. For example, a 256 MB limit gives
		// 64 MB of bitmaps.
		Long max_memory = new Long(Runtime.getRuntime().maxMemory() / 4);

		if (mBitmapCache == null) {
			mBitmapCache = new LruCache<String, Bitmap>(max_memory.intValue()) {
				@Override
				protected int sizeOf(String key, Bitmap bitmap) {
					// Weigh each entry by its pixel bytes so the limit counts bytes rather than
					// entries.
					return bitmap.getByteCount();
				}
			};
		}
	}

	/**
	 * This method helps to get Bitmap from in-memory cache from cache key.
	 * 
	 * @param id cache key
	 * @return cached bitmap or null
	 */
	public Bitmap get(String id) {
		return mBitmapCache.get(id);
	}

	/**
	 * This method helps to store Bitmap in in-memory cache
	 * 
	 * @param key cache key
	 * @param bitmap bitmap to store
	 */
	public void put(String key, Bitmap bitmap) {
		// Null keys or bitmaps are skipped silently, because LruCache throws on null.
		if (key != null && bitmap != null) {
			mBitmapCache.put(key, bitmap);
		}
	}

	/**
	 * This method helps to clear the cache memory.
	 */
	public void clear() {
		mBitmapCache.evictAll();
	}

}

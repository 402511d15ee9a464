/*
 * Lazy singleton around an LruCache; null keys or bitmaps are ignored.
 */
package com.britelix.carcamera.utils;

import android.graphics.Bitmap;
import android.util.LruCache;

/**
 * Process-wide bitmap cache keyed by file path, sized to an eighth of the VM heap.
 */
public class ImageMemoryCache {
	private static ImageMemoryCache sInstance = null;
	private LruCache<String, Bitmap> mCache;

	private ImageMemoryCache() {
		// The limit is in bytes because sizeOf counts each bitmap's bytes: a 256 MB heap allows 32
		// MB, and the least recently used entries are evicted beyond that.
		int maxSize = (int) (Runtime.getRuntime().maxMemory() / 8);
		mCache = new LruCache<String, Bitmap>(maxSize) {
			@Override
			protected int sizeOf(String key, Bitmap value) {
				return value.getByteCount();
			}
		};
	}

	/**
	 * synchronized so that concurrent first calls create only one instance.
	 */
	public static synchronized ImageMemoryCache get() {
		if (sInstance == null) {
			sInstance = new ImageMemoryCache();
		}
		return sInstance;
	}

	public Bitmap getBitmapFromMemory(String key) {
		if (key == null) return null;
		return mCache.get(key);
	}

	public void addBitmapToMemory(String key, Bitmap bitmap) {
		if (key == null || bitmap == null) return;
		mCache.put(key, bitmap);
	}

	public void removeBitmapFromMemory(String key) {
		if (key == null) return;
		mCache.remove(key);
	}

	public void clearCache() {
		mCache.evictAll();
	}
}

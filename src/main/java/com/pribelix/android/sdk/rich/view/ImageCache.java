package com.pribelix.android.sdk.rich.view;

import android.graphics.Bitmap;
import android.util.LruCache;

/**
 * Memory cache of downloaded card images by URL, using an eighth of the heap.
 */
class ImageCache {

	private static final LruCache<String, Bitmap> memoryCache = new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 1024 / 8)) {
		@Override
		protected int sizeOf(String url, Bitmap bitmap) {
			return bitmap.getByteCount() / 1024;
		}
	};

	static Bitmap getBitmapFromMemCache(String url) {
		return memoryCache.get(url);
	}

	static void addBitmapToMemoryCache(String url, Bitmap bitmap) {
		memoryCache.put(url, bitmap);
	}
}

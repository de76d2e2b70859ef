/*
 * Keeps a single Volley request queue and image loader for the whole app, each created on first
 * use, and the image loader runs on the same queue that addToRequestQueue feeds. onCreate stores
 * the application in a static field, so getInstance returns null until the application has been
 * created.
 */
package com.pelvelor.anar;

import android.graphics.Bitmap;
import android.util.LruCache;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;

/**
 * The application class: ACRA comes from AnarApplication, plus one Volley queue and image loader
 * for the whole app.
 */
public class AnarController extends AnarApplication {

	private static AnarController mInstance;
	private RequestQueue mRequestQueue;
	private ImageLoader mImageLoader;

	@Override
	public void onCreate() {
		super.onCreate();
		mInstance = this;
	}

	public static synchronized AnarController getInstance() {
		return mInstance;
	}

	private RequestQueue getRequestQueue() {
		if (mRequestQueue == null) {
			mRequestQueue = Volley.newRequestQueue(getApplicationContext());
		}
		return mRequestQueue;
	}

	public ImageLoader getImageLoader() {
		if (mImageLoader == null) {
			mImageLoader = new ImageLoader(getRequestQueue(), new ImageLoader.ImageCache() {
				// At most 20 bitmaps are cached, counted as entries since sizeOf is not
				// overridden; on overflow the least recently used one is evicted.
				private final LruCache<String, Bitmap> mCache = new LruCache<String, Bitmap>(20);

				@Override
				public Bitmap getBitmap(String url) {
					return mCache.get(url);
				}

				@Override
				public void putBitmap(String url, Bitmap bitmap) {
					mCache.put(url, bitmap);
				}
			});
		}
		return mImageLoader;
	}

	public <T> void addToRequestQueue(Request<T> req) {
		getRequestQueue().add(req);
	}
}

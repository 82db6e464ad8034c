// A small working replacement of xUtils 2's bitmap part: loads an image over HTTP on a background
// thread and sets it on the ImageView on the main thread (or the configured load-failed image).
package com.lidroid.xutils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.LruCache;
import android.widget.ImageView;

import java.io.IOException;
import java.util.Map;
import java.util.WeakHashMap;

public class BitmapUtils {
	private static final String TAG = "BitmapUtils";
	/** The url each view waits for: a recycled list row shows only the image it was last given. */
	private final Map<ImageView, String> pending = new WeakHashMap<ImageView, String>();
	private final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(32);
	private int loadFailedResId;

	public BitmapUtils(Context context) {
	}

	public void configDefaultLoadFailedImage(int resId) {
		loadFailedResId = resId;
	}

	public void display(final ImageView view, final String url) {
		Bitmap cached = cache.get(url);
		if (cached != null) {
			pending.remove(view);
			view.setImageBitmap(cached);
			return;
		}
		pending.put(view, url);
		final Handler mainHandler = new Handler(Looper.getMainLooper());
		HttpUtils.EXECUTOR.execute(new Runnable() {
			@Override
			public void run() {
				Bitmap bitmap = null;
				try {
					byte[] bytes = HttpUtils.load("GET", url, null);
					bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
				} catch (IOException e) {
					Log.w(TAG, "load failed: " + url, e);
				}
				final Bitmap result = bitmap;
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						if (!url.equals(pending.get(view))) {
							return;
						}
						pending.remove(view);
						if (result != null) {
							cache.put(url, result);
							view.setImageBitmap(result);
						} else if (loadFailedResId != 0) {
							view.setImageResource(loadFailedResId);
						}
					}
				});
			}
		});
	}
}

/*
 * Loads bitmaps from file paths and caches each one behind a SoftReference keyed by path. A live
 * cache hit returns at once. A miss returns null, decodes on a new thread and delivers the bitmap
 * to the listener.
 */
package com.zenmenix.weekly.utils;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.widget.ImageView;

import java.lang.ref.SoftReference;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * 异步加载图片，用SoftReference缓存已加载的Bitmap。
 */
public class AsyncBitmapLoader {

	private Map<String, SoftReference<Bitmap>> cache = Collections.synchronizedMap(new HashMap<String, SoftReference<Bitmap>>());

	public Bitmap loadBitmap(final String url, final int width, final int height, final ImageView imageView, final BitmapLoadListener listener) {
		// 如果缓存过就会从缓存中取出数据
		if (cache.containsKey(url)) {
			Bitmap bitmap = cache.get(url).get();
			if (bitmap != null) {
				return bitmap;
			}
		}

		// The no-argument Handler binds to the calling thread's Looper, so loadBitmap must run on
		// a Looper thread such as the main thread. The listener is called on that thread.
		final Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				listener.onBitmapLoaded((Bitmap) msg.obj, imageView, url);
			}
		};

		// 新建线程加载图片
		new Thread() {
			@Override
			public void run() {
				Bitmap bitmap = BitmapUtil.decodeSampledFile(url, width, height);
				cache.put(url, new SoftReference<Bitmap>(bitmap));
				Message msg = handler.obtainMessage(0, bitmap);
				handler.sendMessage(msg);
			}
		}.start();
		return null;
	}

	/**
	 * 图片加载完成后的回调
	 */
	public interface BitmapLoadListener {
		public void onBitmapLoaded(Bitmap bitmap, ImageView imageView, String imageUrl);
	}

}

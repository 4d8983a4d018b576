package com.zenmenix.weekly.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.io.InputStream;

/**
 * 图片显示参数与资源图片解码
 */
public class ImageOptions {

	private static DisplayImageOptions displayOptions;

	/**
	 * ImageLoader 显示图片的参数：内存和磁盘缓存，复用的视图先清空
	 */
	public static synchronized DisplayImageOptions getDisplayOptions() {
		if (displayOptions == null) {
			displayOptions = new DisplayImageOptions.Builder()
					.cacheInMemory(true)
					.cacheOnDisk(true)
					.resetViewBeforeLoading(true)
					.build();
		}
		return displayOptions;
	}

	/**
	 * 把资源图片解码成新的 Bitmap，用完由调用者回收；lowMemory 时用 RGB_565 省内存。失败返回 null
	 */
	public static Bitmap decodeBitmap(Context context, int resId, boolean lowMemory) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		if (lowMemory) {
			options.inPreferredConfig = Bitmap.Config.RGB_565;
		}
		try {
			InputStream is = context.getResources().openRawResource(resId);
			try {
				return BitmapFactory.decodeStream(is, null, options);
			} finally {
				is.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
		}
		return null;
	}
}

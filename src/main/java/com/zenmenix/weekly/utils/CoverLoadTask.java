package com.zenmenix.weekly.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.webkit.URLUtil;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 在后台读取封面（本地文件或网络地址）并显示到 ImageView。
 * 视图以期刊 ID 为 tag，复用后换了期刊的视图不再显示旧封面
 */
public class CoverLoadTask extends AsyncTask<Void, Void, Bitmap> {

	private ImageView imageView;
	private String magazineId;
	private String path;

	public CoverLoadTask(ImageView imageView, String magazineId, String path, Context context) {
		this.imageView = imageView;
		this.magazineId = magazineId;
		this.path = path;
		imageView.setTag(magazineId);
	}

	@Override
	protected Bitmap doInBackground(Void... params) {
		if (!URLUtil.isHttpUrl(path)) {
			return BitmapUtil.decodeFile(path);
		}
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(path).openConnection();
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(10000);
			InputStream is = conn.getInputStream();
			try {
				return BitmapFactory.decodeStream(is);
			} finally {
				is.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
		return null;
	}

	@Override
	protected void onPostExecute(Bitmap bitmap) {
		if (bitmap != null && magazineId.equals(imageView.getTag())) {
			imageView.setImageBitmap(bitmap);
		}
	}
}

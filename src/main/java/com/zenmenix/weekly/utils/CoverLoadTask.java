package com.zenmenix.weekly.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.webkit.URLUtil;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * 在后台读取封面（本地文件或网络地址，经 ImageLoader 缓存）并显示到 ImageView。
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
		String uri = URLUtil.isHttpUrl(path) ? path : "file://" + path;
		return ImageLoader.getInstance().loadImageSync(uri, ImageOptions.getDisplayOptions());
	}

	@Override
	protected void onPostExecute(Bitmap bitmap) {
		if (bitmap != null && magazineId.equals(imageView.getTag())) {
			imageView.setImageBitmap(bitmap);
		}
	}
}

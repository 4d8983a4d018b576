package com.zenmenix.weekly.view;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.zenmenix.weekly.R;
import com.zenmenix.weekly.activity.ArticlePagesActivity;

/**
 * 杂志视频页：页面中的WebView，视频可全屏播放
 */
public class ArticleWebController implements VideoChromeClient.OnProgressListener {

	private VideoEnabledWebView webView;
	private ProgressBar progressBar;
	private VideoChromeClient chromeClient;

	/**
	 * page is an inflated magazine_content_ads_layout. The video itself is played by the page
	 * loaded into it, so videoUrl is not needed here.
	 */
	public ArticleWebController(ArticlePagesActivity activity, View page, String videoUrl) {
		webView = (VideoEnabledWebView) page.findViewById(R.id.ads_webview);
		webView.getSettings().setJavaScriptEnabled(true);
		progressBar = (ProgressBar) page.findViewById(R.id.probar_webview);
		chromeClient = new VideoChromeClient(page.findViewById(R.id.nonVideoLayout),
				(ViewGroup) page.findViewById(R.id.videoLayout), null, webView, this);
		webView.setWebChromeClient(chromeClient);
	}

	public void loadUrl(String url) {
		webView.loadUrl(url);
	}

	public void onResume() {
		webView.onResume();
	}

	/**
	 * Called on the back key, for pages scrolled away from, and with playing true when the
	 * activity pauses. A fullscreen video leaves fullscreen; unless playing, that is all and true
	 * is returned. Otherwise the page is paused and false is returned.
	 */
	public boolean handleBackPressed(boolean playing) {
		if (chromeClient.isCustomViewShowing()) {
			chromeClient.hideCustomView();
			if (!playing) {
				return true;
			}
		}
		webView.onPause();
		return false;
	}

	@Override
	public void onProgressChanged(int progress) {
		// 100 hides the bar, and any other value shows it with that progress.
		progressBar.setVisibility(progress == 100 ? View.GONE : View.VISIBLE);
		progressBar.setProgress(progress);
	}
}

package com.zenmenix.weekly.view;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

/**
 * 支持全屏视频的WebChromeClient：加载进度交给监听器，全屏时视频显示在videoLayout中
 */
public class VideoChromeClient extends WebChromeClient {

	public interface OnProgressListener {
		void onProgressChanged(int progress);
	}

	public interface FullscreenListener extends VideoEnabledWebView.OnFullscreenChangeListener {
	}

	private View nonVideoLayout;
	private ViewGroup videoLayout;
	private View loadingView;
	private OnProgressListener progressListener;
	private FullscreenListener fullscreenListener;

	private View customView;
	private CustomViewCallback customViewCallback;

	/**
	 * The web view itself stays inside nonVideoLayout; only the page's video view is moved into
	 * videoLayout.
	 */
	public VideoChromeClient(View nonVideoLayout, ViewGroup videoLayout, View loadingView,
			VideoEnabledWebView webView, OnProgressListener progressListener) {
		this.nonVideoLayout = nonVideoLayout;
		this.videoLayout = videoLayout;
		this.loadingView = loadingView;
		this.progressListener = progressListener;
	}

	public void setFullscreenListener(FullscreenListener fullscreenListener) {
		this.fullscreenListener = fullscreenListener;
	}

	public boolean isCustomViewShowing() {
		return customView != null;
	}

	public void hideCustomView() {
		onHideCustomView();
	}

	@Override
	public void onProgressChanged(WebView view, int newProgress) {
		if (progressListener != null) {
			progressListener.onProgressChanged(newProgress);
		}
	}

	@Override
	public void onShowCustomView(View view, CustomViewCallback callback) {
		// Only one video is shown at a time.
		if (customView != null) {
			callback.onCustomViewHidden();
			return;
		}
		customView = view;
		customViewCallback = callback;
		nonVideoLayout.setVisibility(View.INVISIBLE);
		videoLayout.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		videoLayout.setVisibility(View.VISIBLE);
		if (fullscreenListener != null) {
			fullscreenListener.onFullscreenChanged(true);
		}
	}

	@Override
	public void onHideCustomView() {
		if (customView == null) {
			return;
		}
		// Cleared first, because telling the callback may call back into this method.
		View view = customView;
		customView = null;
		videoLayout.setVisibility(View.INVISIBLE);
		videoLayout.removeView(view);
		nonVideoLayout.setVisibility(View.VISIBLE);
		customViewCallback.onCustomViewHidden();
		customViewCallback = null;
		if (fullscreenListener != null) {
			fullscreenListener.onFullscreenChanged(false);
		}
	}

	@Override
	public View getVideoLoadingProgressView() {
		return loadingView != null ? loadingView : super.getVideoLoadingProgressView();
	}
}

/*
 * WebView that builds a hidden one-pixel horizontal ProgressBar, remembers a VideoChromeClient
 * when one is set, and forwards scroll changes to an optional listener. Every load entry point
 * first runs addJsInterface. As a result, a single empty JavaScript object is registered before
 * the first page loads on Android 4.2 and later.
 */
package com.zenmenix.weekly.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.AbsoluteLayout;
import android.widget.ProgressBar;

import java.util.Map;

/**
 *  自定义WebView
 *
 */
public class VideoEnabledWebView extends WebView {
	/**横向进度条
	 */
	public ProgressBar progressBar;

	private boolean jsInterfaceAdded = false;

	public VideoEnabledWebView(Context context) {
		super(context);

		initProgressBar(context);
	}

	public VideoEnabledWebView(Context context, AttributeSet attrs) {
		super(context, attrs);

		initProgressBar(context);
	}

	public VideoEnabledWebView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);

		initProgressBar(context);
	}

	private void initProgressBar(Context context) {
		// The bar is created GONE and exposed through the public field.
		progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
		// AbsoluteLayout params fit because WebView is an AbsoluteLayout. They make the bar full
		// width and 1 px high, at x 0, y 0.
		progressBar.setLayoutParams(new AbsoluteLayout.LayoutParams(AbsoluteLayout.LayoutParams.MATCH_PARENT, 1, 0, 0));
		progressBar.setVisibility(View.GONE);
	}

	@Override
	@SuppressLint("SetJavaScriptEnabled")
	public void setWebChromeClient(WebChromeClient client) {
		// Only a VideoChromeClient is remembered, so setting another kind leaves the previous
		// reference unchanged. Every client still goes to the base class.
		if (client instanceof VideoChromeClient) {
			chromeClient = (VideoChromeClient)client;
		}

		super.setWebChromeClient(client);
	}

	private VideoChromeClient chromeClient;

	@Override
	public void loadData(String data, String mimeType, String encoding) {
		// Registration comes before the load because WebView exposes a newly added interface only
		// from the next page load on.
		addJsInterface();
		super.loadData(data, mimeType, encoding);
	}

	@Override
	public void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
		addJsInterface();
		super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
	}

	@Override
	public void loadUrl(String url) {
		addJsInterface();
		super.loadUrl(url);
	}

	@Override
	public void loadUrl(String url, Map<String, String> additionalHttpHeaders) {
		addJsInterface();
		super.loadUrl(url, additionalHttpHeaders);
	}

	/*
	 * 首次加载前注册一次空的 Javascript 接口
	 */
	private void addJsInterface() {
		// The flag limits registration to once, however many loads follow. Below 4.2 a page's
		// script reaches Java by reflection through any registered object, so none is registered.
		if (!jsInterfaceAdded && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			// The anonymous object has no methods, and from 4.2 only annotated methods are
			// exposed. Pages therefore see an empty object under this name.
			addJavascriptInterface(new Object() { }, "_VideoEnabledWebView");
			jsInterfaceAdded = true;
		}
	}

	/**
	 * Callback that receives the new fullscreen state.
	 */
	public interface OnFullscreenChangeListener {
		void onFullscreenChanged(boolean fullscreen);
	}


	/*
	 * WebView 滚动变化监听
	 */
	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		// The base call runs first. The listener then gets the new offsets l and t along with the
		// previous ones.
		if (null != scrollChangedListener) {
			scrollChangedListener.onPageScrolled(l, t, oldl, oldt);
		}
	}

	//监听器
	public OnPageScrollListener scrollChangedListener;

	/**
	 * Replaces any earlier listener, and null stops the callbacks.
	 */
	public void setOnCustomScrollChangeListener(OnPageScrollListener listener) {
		this.scrollChangedListener = listener;
	}

	public interface OnPageScrollListener {
		public void onPageScrolled(int l, int t, int oldl, int oldt);
	}

}

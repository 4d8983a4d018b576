/*
 * Loads the URL passed as the "UerPayGoodsThroughWebView" extra into a WebView with JavaScript
 * enabled.
 */
package com.zenmenix.weekly.activity;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.zenmenix.weekly.R;

/**
 * h5商品列表和支付：显示GoodsListPayActivity传来的payurl
 */
public class GoodsPayInWebViewActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_goods_pay_webview);
		WebView webView = (WebView) findViewById(R.id.webview);
		webView.getSettings().setJavaScriptEnabled(true);
		// A plain WebViewClient keeps link navigation inside this WebView instead of handing it to
		// a browser app.
		webView.setWebViewClient(new WebViewClient());
		webView.loadUrl(getIntent().getStringExtra("UerPayGoodsThroughWebView"));
	}
}

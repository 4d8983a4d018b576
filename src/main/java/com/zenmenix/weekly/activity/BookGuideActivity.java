/*
 * Shows a subscription guide with back, cancel and enter controls. Back and cancel each record
 * their own Umeng event and close the page, while enter records an event and opens the shop page
 * in an external viewer. The page joins ActivityStack when its views are set up and leaves it in
 * onDestroy, and it reports each resume and pause to JPush and Umeng under pageName.
 */
package com.zenmenix.weekly.activity;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import cn.jpush.android.api.JPushInterface;

import com.zenmenix.weekly.R;
import com.zenmenix.weekly.utils.ActivityStack;
import com.umeng.analytics.MobclickAgent;

/**
 * 订阅引导页面
 */
public class BookGuideActivity extends BaseActivity implements View.OnClickListener {

	private LinearLayout backLayout;
	private Button cancelButton;
	private Button enterButton;
	private Context context;

	/**
	 * Name given to both Umeng onPageStart and onPageEnd; the two calls must use the same string
	 * so that the page's visits pair up.
	 */
	private String pageName = "BookGuideActivity";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.view_bookguide);
		initViews(this);
	}

	private void initViews(Context context) {
		this.context = context;
		// Registered here and removed in onDestroy, so ActivityStack holds this page only while it
		// exists.
		ActivityStack.getInstance().addActivity(this);

		backLayout = (LinearLayout) findViewById(R.id.btn_back);

		cancelButton = (Button) findViewById(R.id.btn_cancel);
		enterButton = (Button) findViewById(R.id.btn_enter);

		backLayout.setOnClickListener(this);
		cancelButton.setOnClickListener(this);
		enterButton.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btn_cancel) {// 取消
			MobclickAgent.onEvent(context, "subscribePage_cancel");
			finish();
		} else if (v.getId() == R.id.btn_back) {
			MobclickAgent.onEvent(context, "subscribePage_back");
			finish();
		} else if (v.getId() == R.id.btn_enter) {// 进入商店
			MobclickAgent.onEvent(context, "subscribePage_gotoWeb");
			// If no activity can handle the view intent, startActivity throws. The exception is
			// ignored, and the guide page stays open because this branch never calls finish.
			try {
				Intent intent = new Intent(Intent.ACTION_VIEW,
						Uri.parse("http://shop.publisher.example/index.php?app=paywalls&act=mobile"));
				context.startActivity(intent);
			} catch (Exception e) {
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		JPushInterface.onResume(this);
		MobclickAgent.onPageStart(pageName);
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		JPushInterface.onPause(this);
		MobclickAgent.onPageEnd(pageName);
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onDestroy() {
		ActivityStack.getInstance().removeActivity(this);
		super.onDestroy();
	}
}

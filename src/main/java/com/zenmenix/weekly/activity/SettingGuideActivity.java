/*
 * Guide screen that shows four decoded images as pages of a ScrollLayout, followed by a blank
 * fifth page; swiping onto that page or pressing skip calls finishGuide. Launch extras decide
 * where finishGuide goes: with source "0" it opens IndexActivity or ActivityWebActivity depending
 * on the activity extra, otherwise it only closes. The screen-change listener updates the page
 * indicator dots, and the bitmaps are kept in fields so onDestroy can recycle them.
 */
package com.zenmenix.weekly.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import cn.jpush.android.api.JPushInterface;

import com.zenmenix.weekly.R;
import com.zenmenix.weekly.utils.ActivityStack;
import com.zenmenix.weekly.utils.ImageOptions;
import com.zenmenix.weekly.widget.ScrollLayout;
import com.umeng.analytics.MobclickAgent;

public class SettingGuideActivity extends BaseActivity implements View.OnClickListener{

	private Context context;
	private ImageView[] guidePoints;
	private Button skipButton;
	private Bitmap guideBitmap1;
	private Bitmap guideBitmap2;
	private Bitmap guideBitmap3;
	private Bitmap guideBitmap4;
	
	/**
	 * Defaults used when the launch intent carries no extras; with source "1", finishGuide only
	 * closes the screen.
	 */
	private String source = "1";
	private String activityType = "0";
	/**
	 * Stays null when there is no extras bundle, and becomes "" when a bundle exists but has no
	 * "url" key.
	 */
	private String url = null;
	private String pageName = "SettingGuideActivity";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting_guide);
		ActivityStack.getInstance().addActivity(this);
		
		Bundle bundle = getIntent().getExtras(); 
		if (bundle != null) {
			source = bundle.getString("source");
			// Bundle.getString returns null for a missing key, so each extra falls back to its
			// default; source and activityType must be non-null for the equals calls in
			// finishGuide.
			if (source == null) {
				source = "1";
			}
			activityType = bundle.getString("activity");
			if (activityType == null) {
				activityType = "0";
			}
			url = bundle.getString("url");
			if (url == null) {
				url = "";
			}
		}
		init(this);
	}

	public void init(Context context) {
		this.context = context;
		ScrollLayout guidePager = (ScrollLayout) findViewById(R.id.scrollLayout);
		skipButton = (Button) findViewById(R.id.button_title_skip);
		skipButton.setOnClickListener(this);
		ImageView contentView1 = new ImageView(context);
		contentView1.setScaleType(ImageView.ScaleType.FIT_XY);
		ImageView contentView2 = new ImageView(context);
		contentView2.setScaleType(ImageView.ScaleType.FIT_XY);
		ImageView contentView3 = new ImageView(context);
		contentView3.setScaleType(ImageView.ScaleType.FIT_XY);
		ImageView contentView4 = new ImageView(context);
		contentView4.setScaleType(ImageView.ScaleType.FIT_XY);
		
		//加载bitmap
		guideBitmap1 = ImageOptions.decodeBitmap(this, R.drawable.guide_01, true);
		guideBitmap2 = ImageOptions.decodeBitmap(this, R.drawable.guide_02, true);
		guideBitmap3 = ImageOptions.decodeBitmap(this, R.drawable.guide_03, true);
		guideBitmap4 = ImageOptions.decodeBitmap(this, R.drawable.guide_04, true);

		// All four images must decode; if any is null the guide is skipped entirely through
		// finishGuide rather than showing some of the pages.
		if (guideBitmap1 != null && guideBitmap2 != null && guideBitmap3 != null && guideBitmap4 != null) {
			contentView1.setImageBitmap(guideBitmap1);
			contentView2.setImageBitmap(guideBitmap2);
			contentView3.setImageBitmap(guideBitmap3);
			contentView4.setImageBitmap(guideBitmap4);

			//空白的第五页，滑到此页时结束引导
			ImageView contentViewLast = new ImageView(context);
			
			// Each page fills the ScrollLayout; the blank page at index 4 is there so that a swipe
			// past the last image lands on a screen that hits the default branch below.
			ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			guidePager.addView(contentView1, params);
			guidePager.addView(contentView2, params);
			guidePager.addView(contentView3, params);
			guidePager.addView(contentView4, params);
			guidePager.addView(contentViewLast, params);

			LinearLayout guide_point = (LinearLayout) findViewById(R.id.linear);
			// The four dots are the layout's first four children; a disabled dot marks the current
			// page, so dot 0 starts disabled for screen 0.
			guidePoints = new ImageView[5];
			guidePoints[0] = (ImageView) guide_point.getChildAt(0);
			guidePoints[1] = (ImageView) guide_point.getChildAt(1);
			guidePoints[2] = (ImageView) guide_point.getChildAt(2);
			guidePoints[3] = (ImageView) guide_point.getChildAt(3);
			guidePoints[0].setEnabled(false);
			guidePager.setOnScreenChangeListener(new ScrollLayout.OnScreenChangeListener() {

				@Override
				public void onScreenChanged(int screen) {
					// Screens 0 to 3 disable their own dot and enable the other three; any other
					// index, which with five pages is the blank page 4, ends the guide.
					switch (screen) {
					case 0:
						guidePoints[0].setEnabled(false);
						guidePoints[1].setEnabled(true);
						guidePoints[2].setEnabled(true);
						guidePoints[3].setEnabled(true);
						break;
					case 1:
						guidePoints[0].setEnabled(true);
						guidePoints[1].setEnabled(false);
						guidePoints[2].setEnabled(true);
						guidePoints[3].setEnabled(true);
						break;
					case 2:
						guidePoints[0].setEnabled(true);
						guidePoints[1].setEnabled(true);
						guidePoints[2].setEnabled(false);
						guidePoints[3].setEnabled(true);
						break;
					case 3:
						guidePoints[0].setEnabled(true);
						guidePoints[1].setEnabled(true);
						guidePoints[2].setEnabled(true);
						guidePoints[3].setEnabled(false);
						break;
					default:
						finishGuide();
						break;
					}
				}
			});

		} else {
			//图片加载失败时直接关闭引导图
			finishGuide();
		}
	}
	
	public void finishGuide() {
		//来源为"0"时跳转到指定的页面
		if (source.equals("0")) {
			// With source "0", activity "0" opens IndexActivity with type 0 and any other value
			// opens ActivityWebActivity with the url extra; for example source "0", activity "1"
			// and url "" open the web screen with an empty url. The guide closes in every branch.
			if (activityType.equals("0")) {
				Intent intent = new Intent(this, IndexActivity.class);
				intent.putExtra("type", 0);
				startActivity(intent);
			} else {
				Intent intent  = new Intent(this, ActivityWebActivity.class);
				intent.putExtra("url", url);
				startActivity(intent);
			}
			finish();
		} else {
			finish();
		}
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.button_title_skip:
			finishGuide();
			break;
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
		// Each bitmap is recycled and its field nulled; the null checks cover the case where
		// decoding failed and a field stayed null.
		super.onDestroy();
		if (guideBitmap1 != null) {
			guideBitmap1.recycle();
			guideBitmap1 = null;
		}
		if (guideBitmap2 != null) {
			guideBitmap2.recycle();
			guideBitmap2 = null;
		}
		if (guideBitmap3 != null) {
			guideBitmap3.recycle();
			guideBitmap3 = null;
		}
		if (guideBitmap4 != null) {
			guideBitmap4.recycle();
			guideBitmap4 = null;
		}
		ActivityStack.getInstance().removeActivity(this);
	}

}

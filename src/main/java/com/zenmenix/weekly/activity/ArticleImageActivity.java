/*
 * Shows a full-screen pager of article images passed as an ArticleSlideShow list in the extra
 * "imageList", with a current-of-total indicator and each slide's title as a caption. The titles
 * are copied once into an array that parallels the list, and the page-change listener uses the
 * adapter's count and that array to update the two texts. ImagePagerAdapter turns each slide's
 * vsrc into an address for an ImageDetailFragment. Without the list the activity finishes at once.
 */
package com.zenmenix.weekly.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.Window;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;

import com.zenmenix.weekly.R;
import com.zenmenix.weekly.entity.ArticleSlideShow;
import com.zenmenix.weekly.fragment.ImageDetailFragment;
import com.zenmenix.weekly.utils.ActivityStack;
import com.zenmenix.weekly.view.HackyViewPager;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.util.ArrayList;

public class ArticleImageActivity extends FragmentActivity {

	private HackyViewPager viewPager;
	private TextView indicatorText;
	private TextView summaryText;
	private RelativeLayout backLayout;
	private final String TAG = "ArticleImageActivity";
	/**
	 * Replaced by the list from the intent; titles[i] holds the title of slides.get(i).
	 */
	private ArrayList<ArticleSlideShow> slides = new ArrayList<ArticleSlideShow>();
	private String[] titles;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.content_image_pager);
		ActivityStack.getInstance().addActivity(this);

		backLayout = (RelativeLayout) findViewById(R.id.image_detail_back_relativeLayout);
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			slides = (ArrayList<ArticleSlideShow>) bundle.get("imageList");
		}
		// Reached when the extra or the whole extras bundle is missing; finishing here stops the
		// pager being built with no data.
		if (slides == null) {
			finish();
			return;
		} else {
			final int size = slides.size();
			titles = new String[size];
			for (int i = 0; i < size; i++) {
				titles[i] = slides.get(i).title;
			}
			
		}

		viewPager = (HackyViewPager) findViewById(R.id.pager);
		ImagePagerAdapter adapter = new ImagePagerAdapter(
				getSupportFragmentManager(), slides);
		viewPager.setAdapter(adapter);

		indicatorText = (TextView) findViewById(R.id.indicator);
		summaryText = (TextView) findViewById(R.id.tv_summary);

		// The indicator starts at page 1 of the adapter count, e.g. 1 and 5 for five slides; the
		// wording comes from the viewpager_indicator string.
		final String text = getString(R.string.viewpager_indicator, 1,
				viewPager.getAdapter().getCount());
		if (titles != null && titles.length > 0)
			summaryText.setText(titles[0]);
		indicatorText.setText(text);
		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageScrollStateChanged(int arg0) {
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}

			@Override
			public void onPageSelected(int position) {
				// Positions are zero-based, so position 2 of 5 slides fills in 3 and 5.
				final String text = getString(R.string.viewpager_indicator,
						position + 1, viewPager.getAdapter().getCount());
				indicatorText.setText(text);
				// The length check leaves the caption unchanged if the adapter reports more pages
				// than there are titles.
				if (titles != null && position < titles.length)
					summaryText.setText(titles[position]);
			}

		});

		backLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});
	}

	/**
	 * A state pager adapter keeps only fragments near the current page and recreates others
	 * through getItem, so getItem must work for any position at any time.
	 */
	private class ImagePagerAdapter extends FragmentStatePagerAdapter {

		private ArrayList<ArticleSlideShow> slides;

		public ImagePagerAdapter(FragmentManager fm,
				ArrayList<ArticleSlideShow> slides) {
			super(fm);
			this.slides = slides;
		}

		@Override
		public int getCount() {
			return slides == null ? 0 : slides.size();
		}

		@Override
		public Fragment getItem(int position) {
			ArticleSlideShow slide = slides.get(position);
			String url = null;
			// Local paths are used only when the file exists
			if (slide != null && !slide.vsrc.equals("")) {
				if (!slide.vsrc.startsWith("http")) {
					File file = new File(slide.vsrc);
					if (file.exists())
						url = "file:///" + slide.vsrc;

				} else if (slide.vsrc.startsWith("http")) {
					// Any address starting with "http", which includes https, is used unchanged.
					url = slide.vsrc;
				}
			}

			return ImageDetailFragment.newInstance(url);
		}

	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onPageStart(TAG);
		MobclickAgent.onResume(this);
		JPushInterface.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd(TAG);
		MobclickAgent.onPause(this);
		JPushInterface.onPause(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		ActivityStack.getInstance().removeActivity(this);
	}
}

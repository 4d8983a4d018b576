package com.zenmenix.weekly.utils;

import android.content.Context;
import android.util.AttributeSet;

import com.zenmenix.weekly.view.HackyViewPager;

/**
 * 不能滑动的 ViewPager，只由按钮切换页面
 */
public class MyViewPager extends HackyViewPager {

	public MyViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
		setLocked(true);
	}
}

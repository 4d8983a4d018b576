package com.zenmenix.weekly.widget;

import android.content.Context;
import android.widget.ImageView;

/**
 * 单选支付方式行：支付方式图标在标题前
 */
public class SinglePayModeView extends SingleView {

	private ImageView imageView;

	public SinglePayModeView(Context context) {
		super(context);
		imageView = new ImageView(context);
		addView(imageView, 0);
	}

	public void setIcon(int drawableRes) {
		imageView.setImageResource(drawableRes);
	}
}

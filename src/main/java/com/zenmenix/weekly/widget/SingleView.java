package com.zenmenix.weekly.widget;

import android.content.Context;
import android.view.Gravity;
import android.widget.Checkable;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

/**
 * 单选列表行：标题、价格和表示选中状态的单选钮
 */
public class SingleView extends LinearLayout implements Checkable {

	private TextView titleText;
	private TextView priceText;
	private RadioButton radioButton;

	public SingleView(Context context) {
		super(context);
		setGravity(Gravity.CENTER_VERTICAL);
		int padding = (int) (12 * getResources().getDisplayMetrics().density);
		setPadding(padding, padding, padding, padding);
		titleText = new TextView(context);
		addView(titleText, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
		priceText = new TextView(context);
		addView(priceText);
		// Only shows the state; the list view checks the row.
		radioButton = new RadioButton(context);
		radioButton.setClickable(false);
		radioButton.setFocusable(false);
		addView(radioButton);
	}

	public void setTitle(String title) {
		titleText.setText(title);
	}

	public void setTextPrice(String price) {
		priceText.setText(price);
	}

	@Override
	public boolean isChecked() {
		return radioButton.isChecked();
	}

	@Override
	public void setChecked(boolean checked) {
		radioButton.setChecked(checked);
	}

	@Override
	public void toggle() {
		radioButton.toggle();
	}
}

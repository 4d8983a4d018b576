/*
 * Draws a translucent black overlay over the part of the view below a 0–100 progress mark. The
 * covered area shrinks as progress grows and vanishes at 100.
 */
package com.zenmenix.weekly.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * 矩形进度条
 */
public class RectProgressView extends View {
	Paint paint;
	RectF rect;
	float progress = 0f;

	public RectProgressView(Context context) {
		super(context);
		init(context);
	}

	public RectProgressView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public RectProgressView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	void init(Context context) {
		paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setStyle(Paint.Style.STROKE); // 设置不填充
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Example: height 200 and progress 25 give a rectangle from y = 50 to 200, covering the
		// lower three quarters.
		final float width = getMeasuredWidth();
		final float height = getMeasuredHeight();

		paint.setStrokeWidth(2f);
		// An alpha of 0x77 over black gives a semi-transparent shade.
		paint.setColor(Color.parseColor("#77000000"));
		paint.setStyle(Paint.Style.FILL);
		// Shades from the progress line down to the bottom.
		canvas.drawRect(0, progress * height / 100, width, height, paint);
		super.onDraw(canvas);
	}

	public void setProgress(float p) {
		// Clamped to 0–100. postInvalidate allows calls from any thread.
		progress = p;
		if (progress >= 100)
			progress = 100;
		if (progress <= 0)
			progress = 0;
		postInvalidate();
	}

}

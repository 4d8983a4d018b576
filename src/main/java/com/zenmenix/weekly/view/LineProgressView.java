/*
 * Custom view that draws a thin line across its width in proportion to a 0–100 progress value,
 * followed by the percentage as text. Sizes are given in dp and scaled by the screen density read
 * at construction.
 */
package com.zenmenix.weekly.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;

/**
 * 直线进度条
 */
public class LineProgressView extends View {
	Paint paint;
	RectF bounds;
	int screenWidth, screenHeight;
	float density = 0f;
	float progress = 0f;
	float textSize = 13;

	public LineProgressView(Context context) {
		super(context);
		init(context);
	}

	public LineProgressView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public LineProgressView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	/**
	 * The Context must be an Activity, because display metrics are read through its WindowManager.
	 * Any other Context throws ClassCastException.
	 */
	void init(Context context) {
		paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setStyle(Paint.Style.STROKE); // 设置不填充

		DisplayMetrics dm = new DisplayMetrics();
		((Activity) context).getWindowManager().getDefaultDisplay()
				.getMetrics(dm);
		screenWidth = dm.widthPixels;
		screenHeight = dm.heightPixels;
		density = dm.density;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Example: width 1080 px, density 3 and textSize 13 reserve 156 px for the label, so
		// progress 50 ends the line at (1080 − 156) × 0.5 = 462 px.
		final float width = getMeasuredWidth();
		final float height = getMeasuredHeight();
		// Leaves 4 × textSize dp for the label.
		float lineEnd = (width - textSize * 4 * density) * progress / 100;
		
		// draw line
		paint.setStrokeWidth(density);
		paint.setColor(Color.parseColor("#75C8FD"));
		canvas.drawLine(0, height / 2, lineEnd, height / 2, paint);
	
		// draw text
		paint.setColor(Color.parseColor("#75C8FD"));
		paint.setStrokeWidth(1f);
		// The paint keeps FILL style after the first draw. This does not affect drawLine, since
		// lines ignore the paint style.
		paint.setStyle(Paint.Style.FILL);
		paint.setTextSize(textSize * density);
		// Float concatenation prints labels such as "50.0%". The label starts 5 dp past the line
		// end, with its baseline 4 dp below the centre.
		canvas.drawText(progress + "%", lineEnd + 5 * density, height / 2 + 4
				* density, paint);

		super.onDraw(canvas);
	}

	public void setProgress(float p) {
		// Values are clamped to 0–100, and postInvalidate lets this be called off the UI thread.
		this.progress = p;
		if (progress >= 100)
			progress = 100;
		if (progress <= 0)
			progress = 0;
		postInvalidate();
	}

}

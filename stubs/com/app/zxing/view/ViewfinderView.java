// Stand-in for the scanner's viewfinder overlay: a plain view over the camera preview (the camera stand-in shows
// none), redrawn on request.
package com.app.zxing.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public final class ViewfinderView extends View {
	public ViewfinderView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void drawViewfinder() {
		invalidate();
	}
}

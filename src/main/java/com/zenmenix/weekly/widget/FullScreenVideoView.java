package com.zenmenix.weekly.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.VideoView;

/**
 * 按视频宽高比例尽量铺满的VideoView
 */
public class FullScreenVideoView extends VideoView {

	private int videoWidth;
	private int videoHeight;

	public FullScreenVideoView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setVideoWidth(int videoWidth) {
		this.videoWidth = videoWidth;
		requestLayout();
	}

	public void setVideoHeight(int videoHeight) {
		this.videoHeight = videoHeight;
		requestLayout();
	}

	/**
	 * Takes all the room it is given, shrunk on one side to the video's aspect ratio once the
	 * video size is known.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = getDefaultSize(0, widthMeasureSpec);
		int height = getDefaultSize(0, heightMeasureSpec);
		if (videoWidth > 0 && videoHeight > 0) {
			if (videoWidth * height > width * videoHeight) {
				height = width * videoHeight / videoWidth;
			} else {
				width = height * videoWidth / videoHeight;
			}
		}
		setMeasuredDimension(width, height);
	}
}

/*
 * ScrollView that reports its vertical offset to a listener during a drag, and keeps reporting
 * after the finger lifts until the offset stops changing. Scrolling can be switched off; touches
 * are then consumed without moving and nothing is intercepted. Beyond ACTION_DOWN it intercepts
 * only while a GestureDetector sees mostly vertical motion, leaving horizontal drags to the child
 * views. A zoom listener hears every lift that reaches the intercept hook.
 */
package com.zenmenix.weekly.view;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.ScrollView;

public class MessageViewViewPagerItemContentScrollView extends ScrollView {

	public interface OnZoomFinishedListener {

		public void onZoomFinished();
	}

	/**
	 * Offset last reported. The polling handler compares against it to see whether scrolling has
	 * settled.
	 */
	private int lastScrollY;

	public void setScrolling(boolean scrolling) {
		this.scrollEnabled = scrolling;
	}

	private OnZoomFinishedListener zoomListener;

	public void setOnZoomFinishedListener(OnZoomFinishedListener zoomListener) {
		this.zoomListener = zoomListener;
	}

	public MessageViewViewPagerItemContentScrollView(Context context,
			AttributeSet attrs) {
		super(context, attrs);
		setVerticalScrollBarEnabled(true);
	}

	public interface OnScrollListener {
		public void onScrolled(int scrollY);
	}

	private GestureDetector gestureDetector;

	private OnScrollListener scrollListener;

	/**
	 * Polls every 5 ms while the offset still changes, and two equal readings end the loop. Each
	 * reading, the last included, goes to the listener. Created without a Looper argument, it runs
	 * on the thread that builds the view.
	 */
	private Handler scrollHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			int scrollY = getScrollY();
			if (lastScrollY != scrollY) {
				lastScrollY = scrollY;
				scrollHandler
						.sendMessageDelayed(scrollHandler.obtainMessage(), 5);
			}
			if (null != scrollListener) {
				scrollListener.onScrolled(scrollY);
			}
		}
	};

	public void setOnScrollListener(OnScrollListener listener) {
		scrollListener = listener;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (null != scrollListener) {
			// Storing the offset here gives the poll started on ACTION_UP a fresh baseline.
			scrollListener.onScrolled(lastScrollY = getScrollY());
		}

		switch (ev.getAction()) {
		case MotionEvent.ACTION_UP:
			scrollHandler.sendMessageDelayed(scrollHandler.obtainMessage(), 5);
			break;
		}

		boolean result = false;
		try {
			// When scrolling is disabled, returning true consumes the event without scrolling. An
			// IllegalArgumentException from the base class is swallowed, and the event is reported
			// as unhandled.
			if (scrollEnabled)
				result = super.onTouchEvent(ev);
			else {
				result = true;
			}
		} catch (IllegalArgumentException iae) {

		}
		return result;
	}

	private boolean scrollEnabled = true;

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {

		boolean result = false;
		if (scrollEnabled) {
			if (ev.getAction() == MotionEvent.ACTION_UP && zoomListener != null) {
				zoomListener.onZoomFinished();
			}
			// The base class sees every event first, so its own drag tracking stays current.
			boolean superInter = super.onInterceptTouchEvent(ev);

			// By operator precedence this reads (DOWN || detector) ? superInter : false. On
			// ACTION_DOWN the detector is not consulted.
			result = ev.getAction() == MotionEvent.ACTION_DOWN
					|| gestureDetector.onTouchEvent(ev) ? superInter : false;
		}

		return result;
	}

	class ScrollGestureListener extends GestureDetector.SimpleOnGestureListener {

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2,
				float distanceX, float distanceY) {
			boolean isVertical = false;
			try {
				// Example: distanceX 3 and distanceY 10 count as vertical, while equal distances
				// do not.
				isVertical = Math.abs(distanceY) - Math.abs(distanceX) > 0 ? true
						: false;
			} catch (java.lang.ArrayIndexOutOfBoundsException e) {
				e.printStackTrace();
			}

			catch (Exception e) {
				e.printStackTrace();
			}
			return isVertical;
		}
	}

	{
		// Instance initializer, so the detector exists before any touch reaches
		// onInterceptTouchEvent.
		gestureDetector = new GestureDetector(new ScrollGestureListener());
	}

}

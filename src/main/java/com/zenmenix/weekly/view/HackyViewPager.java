/*
 * ViewPager whose paging can be locked, and which still sees multi-touch gestures after a child
 * asks it not to intercept. While locked, both touch hooks return false, so the pager neither
 * steals nor handles events. The disallowIntercept field mirrors the last request so that
 * dispatchTouchEvent can restore it.
 */
package com.zenmenix.weekly.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class HackyViewPager extends ViewPager {

	private boolean locked;

	// 避免viewpage和其他视图手势冲突
	private boolean disallowIntercept = false;

	public HackyViewPager(Context context) {
		super(context);
		locked = false;
	}

	public HackyViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
		locked = false;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		try {
			// Exceptions from the base intercept logic are printed and treated as no interception.
			return !locked ? super.onInterceptTouchEvent(event) : false;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return !locked ? super.onTouchEvent(event) : false;
	}

	public void toggleLock() {
		locked = !locked;
	}

	public void setLocked(boolean isLocked) {
		locked = isLocked;
	}

	public boolean isLocked() {
		return locked;
	}

	@Override
	public void requestDisallowInterceptTouchEvent(boolean disallowIntercept) {
		this.disallowIntercept = disallowIntercept;
		super.requestDisallowInterceptTouchEvent(disallowIntercept);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		boolean handled;
		// With two or more pointers, the disallow flag is cleared for this dispatch so that
		// onInterceptTouchEvent runs. It is then set again so the child's request still holds
		// afterwards.
		if (ev.getPointerCount() > 1 && disallowIntercept) {
			requestDisallowInterceptTouchEvent(false);
			handled = super.dispatchTouchEvent(ev);
			requestDisallowInterceptTouchEvent(true);
		} else {
			handled = super.dispatchTouchEvent(ev);
		}
		return handled;
	}

}

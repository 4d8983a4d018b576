/*
 * Removes the window title bar; subclasses call super.onCreate before setContentView, which keeps
 * this request ahead of any content being set.
 */
package com.zenmenix.weekly.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;

public class BaseActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
	}
}

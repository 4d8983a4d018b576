/*
 * A ProgressDialog set to indeterminate mode, so it spins without a progress value.
 */
package com.zenmenix.weekly.api2;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * 加载中的等待框
 */
public class LoadingDialog extends ProgressDialog {

	public LoadingDialog(Context context) {
		super(context);
		setIndeterminate(true);
	}
}

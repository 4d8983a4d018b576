/*
 * Stand-in for the Alipay client SDK's PayTask. Billing is not rebuilt here: pay() takes no money and
 * answers that the payment was not completed (resultStatus 6001), unless a test's own call set paid.
 */
package com.alipay.sdk.app;

import android.app.Activity;

public class PayTask {
	/** Set only by a test's own call. */
	public static boolean paid = false;

	public PayTask(Activity activity) {
	}

	public String pay(String orderInfo, boolean showLoading) {
		return "resultStatus={" + (paid ? "9000" : "6001") + "};memo={};result={}";
	}
}

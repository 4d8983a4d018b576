/*
 * Shows a short toast with a custom layout and cancels whichever toast this class showed before,
 * so only the latest one remains. showToast may be called from any thread. A throwaway thread
 * posts the work to the main-looper handler, where currentToast is swapped under the lock.
 */
package com.zenmenix.weekly.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.zenmenix.weekly.R;

public class ToastUtils {

	private static Handler mainHandler = new Handler(Looper.getMainLooper());
	private static Toast currentToast = null;
	private static Object lock = new Object();
	
	/**
	 * 显示Toast，只显示最后一次弹出的Toast，之前的Toast自动取消。
	 */
	public static void showToast(final Context context, final String msg) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						synchronized (lock) {
							if (null != currentToast) {
								currentToast.cancel();
								currentToast = null;
							}
							
							// A null context yields no toast, but the previous toast has already
							// been cancelled.
							currentToast = buildToast(context, msg);
							if (null != currentToast) {
								currentToast.show();
							}
						}
					}
				});

			}
		}).start();
	}

	private static Toast buildToast(Context context, String msg) {
		Toast toast = null;
		if (null != context) {
			toast = new Toast(context);

			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View toastLayout = inflater.inflate(R.layout.cv_toast_layout, null);
			TextView text_mail_toast = (TextView) toastLayout.findViewById(R.id.text_mail_toast);
			TextView text_tag = (TextView) toastLayout.findViewById(R.id.text_tag);
			// The text is split at the first newline. For example, "Saved\nTap to view" puts
			// "Saved" in the main line and "Tap to view" in the visible tag line; without a
			// newline the tag is hidden.
			if (null != msg && msg.contains("\n")) {
				text_tag.setVisibility(View.VISIBLE);
				int findPosition = msg.indexOf("\n");
				text_mail_toast.setText(msg.substring(0, findPosition));
				text_tag.setText(msg.substring(findPosition + "\n".length()));
			} else {
				text_tag.setVisibility(View.GONE);
				text_mail_toast.setText(msg);
			}	
			
			toast.setView(toastLayout);
			toast.setDuration(Toast.LENGTH_SHORT);
		}

		return toast;
	}
}

// Stand-in for the scanner's capture handler, which runs the camera preview and decoding of the capture activity.
// With the camera stand-in no preview ever starts, so there are no frames to decode and a restart has nothing to
// restart; quitting drops the messages still waiting.
package com.app.zxing.decoding;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.google.zxing.BarcodeFormat;

import java.util.Vector;

public final class CaptureActivityHandler extends Handler {
	public CaptureActivityHandler(Activity activity, Vector<BarcodeFormat> decodeFormats, String characterSet) {
		super(Looper.getMainLooper());
	}

	public void quitSynchronously() {
		removeCallbacksAndMessages(null);
	}
}

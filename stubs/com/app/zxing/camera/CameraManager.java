// Stand-in for the scanner's camera manager: there is no camera here, so opening it always fails with an
// IOException (ZXCaptureActivity then shows its camera error and closes) and closing it has nothing to release.
package com.app.zxing.camera;

import android.content.Context;
import android.view.SurfaceHolder;

import java.io.IOException;

public final class CameraManager {
	private static CameraManager cameraManager;

	private CameraManager() {
	}

	public static void init(Context context) {
		if (cameraManager == null) {
			cameraManager = new CameraManager();
		}
	}

	public static CameraManager get() {
		return cameraManager;
	}

	public void openDriver(SurfaceHolder holder) throws IOException {
		throw new IOException("no camera");
	}

	public void closeDriver() {
	}
}

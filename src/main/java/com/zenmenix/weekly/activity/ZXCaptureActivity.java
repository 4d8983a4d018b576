/*
 * Scans a QR code from the camera preview or from an image picked from the gallery, and returns
 * the decoded text to the caller through setResult before finishing. The camera path opens once a
 * preview surface exists, either in onResume or in surfaceCreated, and creates a
 * CaptureActivityHandler. Decoded camera results arrive in handleDecode, which also sends that
 * handler a restart_preview message. The gallery path starts a picker and resolves the chosen
 * image to a file path in onActivityResult. It then decodes the file on a worker thread in
 * decodeQrCodeFromFile and posts the outcome to resultHandler on the main thread. Both paths end
 * in handleScanResult, which trims the text, sets the result and closes the screen.
 */
package com.zenmenix.weekly.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.SurfaceHolder;
import android.view.SurfaceHolder.Callback;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ImageView;

import com.app.zxing.camera.CameraManager;
import com.app.zxing.decoding.CaptureActivityHandler;
import com.app.zxing.decoding.InactivityTimer;
import com.app.zxing.source.BitmapLuminanceSource;
import com.app.zxing.view.ViewfinderView;
import com.zenmenix.weekly.R;
import com.zenmenix.weekly.utils.ToastUtils;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.ChecksumException;
import com.google.zxing.DecodeHintType;
import com.google.zxing.FormatException;
import com.google.zxing.NotFoundException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

/***
 *扫码界面
 *
 */
public class ZXCaptureActivity extends Activity implements Callback,
		OnClickListener {

	/** 选择图片 */
	private static final int REQUEST_CODE_PICK_IMAGE = 100;
	/**
	 * Message codes for resultHandler: 300 carries the decoded text as msg.obj, and 303 carries
	 * the error string that is shown as a toast.
	 */
	private static final int MSG_DECODE_SUCCEEDED = 300;
	private static final int MSG_DECODE_FAILED = 303;
	/** 最大缩放尺寸 */
	private static final long MAX_DECODE_SIDE = 200;

	/**
	 * Created in onActivityResult before the worker thread starts and cancelled by resultHandler,
	 * so it exists whenever a decode message arrives.
	 */
	private ProgressDialog progressDialog;
	/** 图片路径 */
	private String imagePath;
	/** 二维码的编码方式 */
	private String characterSet;
	private ViewfinderView viewfinderView;
	/** 是否有Surface */
	private boolean hasSurface;
	/** 是否播放声音 */
	private boolean playBeep;
	/**
	 * Left and right volume for the beep, on the 0 to 1 scale that MediaPlayer.setVolume takes.
	 */
	private static final float BEEP_VOLUME = 0.10f;
	private InactivityTimer inactivityTimer;
	/**
	 * Built at most once by initBeepSound and kept across resumes. It stays null while the beep is
	 * off at resume or when the sound fails to load, and it is released in onDestroy.
	 */
	private MediaPlayer mediaPlayer;
	private boolean resumed;
	private Vector<BarcodeFormat> decodeFormats;
	/** 用于预览的帮助类 */
	private CaptureActivityHandler captureHandler;
	/** 用于缩放图片的位图bitmap */
	private Bitmap sampleBitmap;

	/***
	 *扫码后结果展示
	 */
	private Handler resultHandler = new Handler() {
		// Runs on the main thread because the handler is built there during activity construction;
		// the worker thread only sends messages. The dialog is cancelled before either branch, so
		// it closes on failure as well as on success.
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			progressDialog.cancel();
			switch (msg.what) {
			case MSG_DECODE_SUCCEEDED:
				handleScanResult((String) msg.obj);
				break;
			case MSG_DECODE_FAILED:
				ToastUtils.showToast(ZXCaptureActivity.this, (String) msg.obj);
				break;
			}
		};
	};

	/**
	 * Sets up views and listeners only. The camera is opened later, in onResume or surfaceCreated,
	 * once a surface exists. CameraManager.init runs here before the CameraManager.get calls in
	 * onPause and initCamera.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);// 去除标题栏
		setContentView(R.layout.activity_capture);
		CameraManager.init(getApplication());
		viewfinderView = (ViewfinderView) findViewById(R.id.viewfinder_view);
		ImageView backBtn = (ImageView) findViewById(R.id.button_back);
		backBtn.setOnClickListener(this);
		hasSurface = false;
		inactivityTimer = new InactivityTimer(this);
		ImageView picBtn = (ImageView) findViewById(R.id.button_function);
		picBtn.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.button_back:
			this.finish();
			break;
		case R.id.button_function:
			Intent intent;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
				intent = new Intent(Intent.ACTION_PICK,
						MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
			} else {
				intent = new Intent();
				intent.setAction(Intent.ACTION_GET_CONTENT);
			}
			intent.setType("image/*");
			Intent wrapperIntent = Intent.createChooser(intent, "选择二维码图片");
			startActivityForResult(wrapperIntent, REQUEST_CODE_PICK_IMAGE);
			break;
		}
	}

	/***
	 *选择图片扫描闭菜单后结果展示
	 */
	@Override
	protected void onActivityResult(final int requestCode,
			final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any other result code, such as a cancelled pick, does nothing, and no dialog is shown.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case REQUEST_CODE_PICK_IMAGE:
				if (data != null && data.getData() != null) {
					// A content URI is turned into a file path through the media DATA column
					// because decodeFile reads paths; any other URI is used as its path.
					if (data.getData().toString().startsWith("content://")) {
						Cursor cursor = this.getContentResolver().query(
								data.getData(), null, null, null, null);
						// Only the first row of the query is read.
						if (cursor.moveToFirst()) {
							int index = cursor
									.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
							if (index >= 0) {
								imagePath = cursor.getString(index);
							}
						}
						cursor.close();
					} else {
						imagePath = data.getData().getPath();
					}
				}
				// The user cannot dismiss the dialog, so the screen stays blocked until
				// resultHandler cancels it.
				progressDialog = new ProgressDialog(ZXCaptureActivity.this);
				progressDialog.setMessage("扫描中...");
				progressDialog.setCancelable(false);
				progressDialog.show();
				// Decoding runs off the main thread because it reads and scales the file and runs
				// the QR reader. Results come back only as resultHandler messages, since views may
				// be touched only on the main thread.
				new Thread(new Runnable() {

					@Override
					public void run() {
						Result result = decodeQrCodeFromFile(imagePath);
						if (result != null) {
							Message msg = resultHandler.obtainMessage();
							msg.what = MSG_DECODE_SUCCEEDED;
							msg.obj = result.getText();
							resultHandler.sendMessage(msg);
						} else {
							Message msg = resultHandler.obtainMessage();
							msg.what = MSG_DECODE_FAILED;
							msg.obj = getString(R.string.msg_not_found_qr_code);
							resultHandler.sendMessage(msg);
						}
					}
				}).start();
				break;
			}
		}
	}

	/***
	 *图片扫描结果解析
	 */
	public Result decodeQrCodeFromFile(final String path) {
		// Returns the decoded Result, or null when the path is empty or any decode step throws;
		// onActivityResult treats null as not found.
		Result result = null;
		if (TextUtils.isEmpty(path)) {
			return null;
		} else {
			Hashtable<DecodeHintType, Object> hints = new Hashtable<DecodeHintType, Object>();
			hints.put(DecodeHintType.CHARACTER_SET, "UTF8"); // 设置二维码内容的编码

			BitmapFactory.Options options = new BitmapFactory.Options();
			// The first pass with inJustDecodeBounds fills outWidth and outHeight without
			// allocating pixels, so a large image can be measured cheaply.
			options.inJustDecodeBounds = true;
			sampleBitmap = BitmapFactory.decodeFile(path, options);
			options.inJustDecodeBounds = false;

			// Only the height picks the sample size. The decoder rounds values that are not powers
			// of two down.
			float size = (float) options.outHeight / (float) MAX_DECODE_SIDE;
			// Heights up to 200 give 1, and 201 to 599 give 2. Above that the ratio is truncated,
			// so 900 / 200 = 4.5 gives 4.
			if (size <= 1) {
				size = 1;
			} else {
				if (size <= 2) {
					size = 2;
				}
			}
			options.inSampleSize = (int) size;
			// The second pass decodes the pixels at the chosen sample size into sampleBitmap.
			sampleBitmap = BitmapFactory.decodeFile(path, options);

			try {
				// The bitmap is turned into luminance, binarized by HybridBinarizer and read only
				// as a QR code, using the UTF8 character-set hint. Each failure is logged and
				// leaves result null.
				BitmapLuminanceSource rgbLumSource = new BitmapLuminanceSource(sampleBitmap);
				BinaryBitmap binaryBitmap = new BinaryBitmap(new HybridBinarizer(
						rgbLumSource));
				QRCodeReader reader = new QRCodeReader();
				result = reader.decode(binaryBitmap, hints);
			} catch (NotFoundException e) {
				e.printStackTrace();
			} catch (ChecksumException e) {
				e.printStackTrace();
			} catch (FormatException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return result;
	}

	/**
	 * If the surface survived the pause, the camera opens at once. Otherwise the activity
	 * registers as the surface callback and surfaceCreated opens the camera. PUSH_BUFFERS is
	 * needed for camera preview on older platforms and is ignored on newer ones.
	 */
	@SuppressWarnings("deprecation")
	@Override
	protected void onResume() {
		super.onResume();
		SurfaceView surfaceView = (SurfaceView) findViewById(R.id.preview_view);
		SurfaceHolder surfaceHolder = surfaceView.getHolder();
		if (hasSurface) {
			initCamera(surfaceHolder);
		} else {
			surfaceHolder.addCallback(this);
			surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		}
		decodeFormats = null;
		characterSet = null;
		// The beep is turned off whenever the ringer is silent or on vibrate, and this is checked
		// again on each resume.
		playBeep = true;
		AudioManager audioService = (AudioManager) getSystemService(AUDIO_SERVICE);
		if (audioService.getRingerMode() != AudioManager.RINGER_MODE_NORMAL) {
			playBeep = false;
		}
		initBeepSound();
		resumed = true;
	}

	/**
	 * Stops the capture handler and closes the camera driver. captureHandler is set to null so
	 * that the next initCamera builds a new one.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		if (captureHandler != null) {
			captureHandler.quitSynchronously();
			captureHandler = null;
		}
		CameraManager.get().closeDriver();
	}

	/**
	 * Shuts down the inactivity timer and frees the beep player; the null check covers the case
	 * where initBeepSound never created one.
	 */
	@Override
	protected void onDestroy() {
		inactivityTimer.shutdown();
		if (mediaPlayer != null) {
			mediaPlayer.release();
		}
		super.onDestroy();
	}

	/**
	 * 功能描述:处理扫描结果
	 * 
	 * @param result
	 *            扫码完成后的结果信息
	 * @param bitmap
	 */
	public void handleDecode(Result result, Bitmap bitmap) {
		// Records activity on the timer, plays the beep if it is enabled, and queues
		// restart_preview on the capture handler after 1000 ms. It then passes the text on; when
		// the text is not empty, handleScanResult finishes the activity.
		inactivityTimer.onActivity();
		playBeepSound();
		if (captureHandler != null) {
			captureHandler.sendEmptyMessageDelayed(R.id.restart_preview, 1000);
		}
		handleScanResult(result.getText());
	}

	/**
	 * Empty text only shows the not-found toast and leaves the screen open. Text containing code=
	 * is cut to the part between the first code= and the next & or code=, so a?code=AB12&b=3 gives
	 * AB12, while text without code= is kept whole. The value goes back in a Bundle under result
	 * with RESULT_OK, and then the activity finishes.
	 */
	private void handleScanResult(String text) {
		if (TextUtils.isEmpty(text)) {
			ToastUtils.showToast(ZXCaptureActivity.this,
					getString(R.string.msg_not_found_qr_code));
		} else {
			if (text.contains("code=")) {
				String[] array = text.split("code=", -1);
				text = array[1];
				if (text.contains("&")) {
					text = text.substring(0, text.indexOf("&"));
				}
			}
			Intent resultIntent = new Intent();
			Bundle bundle = new Bundle();
			bundle.putString("result", text);
			resultIntent.putExtras(bundle);
			this.setResult(RESULT_OK, resultIntent);
			ZXCaptureActivity.this.finish();
		}
	}

	/***
	 *扫码摄像头初始化
	 * @param surfaceHolder
	 */
	private void initCamera(SurfaceHolder surfaceHolder) {
		// Opens the camera on the given surface and creates the capture handler only if none
		// exists. An IOException or RuntimeException while opening shows a toast and finishes the
		// screen.
		try {
			CameraManager.get().openDriver(surfaceHolder);
			if (captureHandler == null) {
				captureHandler = new CaptureActivityHandler(this, decodeFormats, characterSet);
			}
		} catch (IOException ioe) {
			ToastUtils.showToast(this, getString(R.string.msg_camera_framework_bug));
			finish();
		} catch (RuntimeException e) {
			ToastUtils.showToast(this, getString(R.string.msg_camera_framework_bug));
			finish();
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// hasSurface keeps the camera from being opened twice when both onResume and this callback
		// see the surface.
		if (!hasSurface) {
			hasSurface = true;
			initCamera(holder);
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// Cleared so that the next onResume waits for surfaceCreated before opening the camera.
		hasSurface = false;
	}

	public ViewfinderView getViewfinderView() {
		return viewfinderView;
	}

	/**
	 * Returns null while paused, since onPause clears captureHandler.
	 */
	public Handler getHandler() {
		return captureHandler;
	}

	public void drawViewfinder() {
		viewfinderView.drawViewfinder();
	}

	private void initBeepSound() {
		// Builds the player once, from the raw beep resource at a fixed low volume; STREAM_MUSIC
		// ties the volume keys on this screen to the same stream. If loading throws, the player is
		// set to null, so playBeepSound stays silent.
		if (playBeep && mediaPlayer == null) {
			setVolumeControlStream(AudioManager.STREAM_MUSIC);
			mediaPlayer = new MediaPlayer();
			mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			mediaPlayer.setOnCompletionListener(beepCompletionListener);
			AssetFileDescriptor file = getResources().openRawResourceFd(
					R.raw.beep);
			try {
				mediaPlayer.setDataSource(file.getFileDescriptor(),
						file.getStartOffset(), file.getLength());
				file.close();
				mediaPlayer.setVolume(BEEP_VOLUME, BEEP_VOLUME); // 设置音量
				mediaPlayer.prepare();
			} catch (IOException e) {
				mediaPlayer = null;
			}
		}
	}

	private void playBeepSound() {
		// Plays only when the ringer was normal at the last resume and the player loaded.
		if (playBeep && mediaPlayer != null) {
			mediaPlayer.start();
		}
	}

	/**
	 * 完成播放
	 */
	private final MediaPlayer.OnCompletionListener beepCompletionListener = new MediaPlayer.OnCompletionListener() {
		@Override
		public void onCompletion(MediaPlayer mediaPlayer) {
			// Rewinds after each play so the next start plays from the beginning.
			mediaPlayer.seekTo(0);
		}
	};

}

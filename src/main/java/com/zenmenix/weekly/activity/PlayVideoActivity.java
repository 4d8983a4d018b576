/*
 * Plays the video whose address arrives in the "videoUrl" intent extra on a SurfaceView.
 * surfaceCreated builds a MediaPlayer, binds it to the surface holder and prepares it.
 * startPlayback runs only once both onPrepared and a nonzero onVideoSizeChanged have set their
 * flags, called by whichever of the two sets the second flag. onPause and onDestroy release the
 * player and clear those flags.
 */
package com.zenmenix.weekly.activity;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import cn.jpush.android.api.JPushInterface;

import com.zenmenix.weekly.R;
import com.zenmenix.weekly.utils.ActivityStack;
import com.umeng.analytics.MobclickAgent;

public class PlayVideoActivity extends BaseActivity implements MediaPlayer.OnBufferingUpdateListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener,
		SurfaceHolder.Callback, MediaPlayer.OnVideoSizeChangedListener {

	/**
	 * Used only for logging; the analytics calls use pageName.
	 */
	private static final String TAG = "MediaPlayerDemo";
	private int videoWidth;
	private int videoHeight;
	private MediaPlayer mediaPlayer;
	private SurfaceView surfaceView;
	private SurfaceHolder surfaceHolder;
	private String videoUrl;
	private boolean isVideoSizeKnown = false;
	private boolean isVideoReadyToBePlayed = false;
	private String pageName = "PlayVideoActivity";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.article_video_play);
		ActivityStack.getInstance().addActivity(this);
		surfaceView = (SurfaceView) findViewById(R.id.surface);
		surfaceHolder = surfaceView.getHolder();
		surfaceHolder.addCallback(this);
		videoUrl = getIntent().getStringExtra("videoUrl");
		// Older Android releases need this buffer type on a surface that receives video frames;
		// newer releases set it themselves.
		surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

	}

	/**
	 * Clears the flags first, so state left over from an earlier player cannot start this one
	 * early. Any setup exception is logged and swallowed, and no playback follows.
	 */
	private void prepareMediaPlayer() {
		resetState();
		try {
			mediaPlayer = new MediaPlayer();
			mediaPlayer.setDataSource(videoUrl);
			mediaPlayer.setDisplay(surfaceHolder);
			mediaPlayer.prepare();
			mediaPlayer.setOnBufferingUpdateListener(this);
			mediaPlayer.setOnCompletionListener(this);
			mediaPlayer.setOnPreparedListener(this);
			mediaPlayer.setOnVideoSizeChangedListener(this);
			mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
		} catch (Exception e) {
			Log.e(TAG, "error: " + e.getMessage(), e);
		}
	}

	@Override
	public void onBufferingUpdate(MediaPlayer arg0, int percent) {
		Log.d(TAG, "onBufferingUpdate percent:" + percent);

	}

	@Override
	public void onCompletion(MediaPlayer arg0) {
		Log.d(TAG, "onCompletion called");
	}

	@Override
	public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
		Log.v(TAG, "onVideoSizeChanged called");
		// A zero dimension is logged and ignored, leaving isVideoSizeKnown false, so playback
		// waits for a later valid size.
		if (width == 0 || height == 0) {
			Log.e(TAG, "invalid video width(" + width + ") or height(" + height + ")");
			return;
		}
		isVideoSizeKnown = true;
		videoWidth = width;
		videoHeight = height;
		// The size and prepared callbacks can arrive in either order; each checks both flags, so
		// playback begins at whichever arrives last.
		if (isVideoReadyToBePlayed && isVideoSizeKnown) {
			startPlayback();
		}
	}

	public void onPrepared(MediaPlayer mediaplayer) {
		Log.d(TAG, "onPrepared called");
		isVideoReadyToBePlayed = true;
		if (isVideoReadyToBePlayed && isVideoSizeKnown) {
			startPlayback();
		}
	}

	public void surfaceChanged(SurfaceHolder surfaceholder, int i, int j, int k) {
		Log.d(TAG, "surfaceChanged called");

	}

	public void surfaceDestroyed(SurfaceHolder surfaceholder) {
		Log.d(TAG, "surfaceDestroyed called");
	}

	/**
	 * The player is built only here, because setDisplay needs the holder's surface to exist.
	 */
	public void surfaceCreated(SurfaceHolder holder) {
		Log.d(TAG, "surfaceCreated called");
		prepareMediaPlayer();
	}

	@Override
	public void onResume() {
		super.onResume();
		JPushInterface.onResume(this);
		MobclickAgent.onPageStart(pageName);
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Releasing in onPause frees the player as soon as the screen is left; onDestroy repeats
		// it, and the null check in releasePlayer makes the second call do nothing.
		releasePlayer();
		resetState();
		JPushInterface.onPause(this);
		MobclickAgent.onPageEnd(pageName);
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		releasePlayer();
		resetState();
		ActivityStack.getInstance().removeActivity(this);
	}

	private void releasePlayer() {
		if (mediaPlayer != null) {
			mediaPlayer.release();
			mediaPlayer = null;
		}
	}

	private void resetState() {
		videoWidth = 0;
		videoHeight = 0;
		isVideoReadyToBePlayed = false;
		isVideoSizeKnown = false;
	}

	/**
	 * Sizes the surface buffer to the video, so a 640x360 stream gets a 640x360 buffer, then
	 * starts the player.
	 */
	private void startPlayback() {
		Log.v(TAG, "startVideoPlayback");
		surfaceHolder.setFixedSize(videoWidth, videoHeight);
		mediaPlayer.start();
	}
}

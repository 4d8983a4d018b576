/*
 * Plays the video whose path arrives in the intent extra "videoUrl" with a tap-toggled control
 * bar, a percentage seek bar, swipe gestures for volume and seeking, and a landscape fullscreen
 * mode. onCreate registers a receiver for system-dialog closes, looks up the views, then loadVideo
 * sets the path and listeners. When the player is prepared it starts playback, schedules the bar
 * to hide after 5 s, and starts a Timer whose thread posts HANDLER_UPDATE_TIME every 500 ms to the
 * main-thread handler, which redraws time and progress. onPause stores the position that the next
 * onPrepared restores, and onDestroy cancels the timer, clears the handler, unregisters the
 * receiver and stops playback.
 */
package com.zenmenix.weekly.activity;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;

import com.zenmenix.weekly.R;
import com.zenmenix.weekly.utils.ActivityStack;
import com.zenmenix.weekly.widget.FullScreenVideoView;
import com.umeng.analytics.MobclickAgent;

import java.util.Timer;
import java.util.TimerTask;

@SuppressLint({"HandlerLeak", "SimpleDateFormat"})
public class ArticleVideoActivity extends BaseActivity implements OnClickListener {

	// Milliseconds taken from getCurrentPosition in onPause; a nonzero value makes onRestart show
	// the spinner and onPrepared seek there once before clearing it, so 0 means nothing to
	// restore.
	private int savedPosition = 0; // 被回收前的播放位置
	private String videoUrl = ""; // 视频地址
	// Set only by setFullscreen; onClick and onKeyDown read it to pick the next mode.
	private boolean isFullscreen = false; // 是否全屏

	private RelativeLayout videoLayout;
	private FullScreenVideoView videoView;
	private TextView playTimeText;
	private TextView totalTimeText;
	private ImageView playButton;
	private ImageView fullscreenButton;
	private ImageView closeButton;
	private SeekBar seekBar;
	private View bottomLayout;

	private LinearLayout actionLayout;
	private TextView actionText;
	private ImageView actionIcon;

	// Page name passed to MobclickAgent.onPageStart in onResume and onPageEnd in onPause, so both
	// calls must use the same value.
	private String TAG = "ArticleVideoActivity";

	// Milliseconds the control bar stays up before hideControlsRunnable runs; used after seek-bar
	// release, after prepare, and whenever the bar is shown.
	private static final int HIDE_DELAY_MILLIS = 5000;
	// Replaced on every onPrepared after cancelling the previous one, and cancelled in onDestroy;
	// its thread only sends messages, leaving view updates to the handler.
	private Timer timerVideo;

	private static final int HANDLER_UPDATE_TIME = 1;
	private static final int HANDLER_HIDE_CONTROL = 2;
	// Built while the activity is constructed on the main thread, so handleMessage runs there and
	// may touch views even though the timer thread sends the messages.
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case HANDLER_UPDATE_TIME:
				// Before preparation, or at position 0, the else branch resets the display.
				// Example: position 30000 of duration 120000 gives "00:30" and progress 25.
				if (videoView.getCurrentPosition() > 0 && videoView.getDuration() > 0) {
					playTimeText.setText(formatTime(videoView.getCurrentPosition()));
					// Progress is a percentage from 0 to 100.
					int progress = videoView.getCurrentPosition() * 100 / videoView.getDuration();
					seekBar.setProgress(progress);
					// Within the last 100 ms the display is reset to the start, matching
					// onCompletion, which seeks to 0.
					if (videoView.getCurrentPosition() > videoView.getDuration() - 100) {
						playTimeText.setText("00:00");
						seekBar.setProgress(0);
					}
					// The buffer percentage is on the same 0–100 scale as progress, so the
					// secondary bar marks the buffered part.
					seekBar.setSecondaryProgress(videoView.getBufferPercentage());
				} else {
					playTimeText.setText("00:00");
					seekBar.setProgress(0);
				}
				break;

			case HANDLER_HIDE_CONTROL:
				toggleControls();
				break;
			}
		}
	};

	/**
	 * 手势检测
	 */
	// 触摸开始时的播放位置
	private int seekStartPosition;
	// 视图宽高
	private float viewWidth, viewHeight;
	// 最小滑动单位
	private int touchSlop;
	// Updated at the end of each move, except when adjustVolume reports no step, so short vertical
	// moves add up.
	private float lastTouchY;
	private int touchStartX, touchStartY;
	// Reset to GESTURE_NONE on each down, fixed to volume or seek by the first move that passes
	// touchSlop, then kept until up; a gesture still GESTURE_NONE on up counts as a tap.
	private int gestureMode;
	private static final int GESTURE_NONE = 0;
	private static final int GESTURE_VOLUME = 1;
	private static final int GESTURE_SEEK = 2;
	private AudioManager audioManager;

	/**
	 * 视频控件触摸处理
	 */
	private OnTouchListener touchListener = new OnTouchListener() {

		// Returns true for every event so the layout keeps receiving the move and up events of the
		// same gesture.
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			float currentX = event.getX();
			float currentY = event.getY();
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// Start position and view size are captured once per gesture; handleSwipeSeek adds
				// the swipe offset to this start and scales by this width.
				seekStartPosition = videoView.getCurrentPosition();
				viewWidth = videoLayout.getWidth();
				viewHeight = videoLayout.getHeight();
				lastTouchY = currentY;
				touchStartX = (int) currentX;
				touchStartY = (int) currentY;
				gestureMode = GESTURE_NONE;
				break;

			case MotionEvent.ACTION_MOVE:
				float diffY = currentY - lastTouchY;
				float diffX = currentX - touchStartX;
				// Y is measured from the last event that changed the volume, because volume changes
				// step by step and moves too short for a step must add up, while
				// X is measured from the touch start because the seek is one total offset from
				// seekStartPosition.
				float absDiffY = Math.abs(currentY - touchStartY);
				float absDiffX = Math.abs(currentX - touchStartX);
				// The move that picks a mode changes nothing yet. An offset exactly equal to
				// touchSlop matches none of the branches, so the mode stays undecided for that
				// move.
				if (gestureMode == GESTURE_NONE) {
					// 两个方向都超过阈值时，按偏移较大的方向判断
					if (absDiffX > touchSlop && absDiffY > touchSlop) {
						// A tie between the two offsets goes to seeking.
						if (absDiffX < absDiffY) {
							gestureMode = GESTURE_VOLUME;
						} else {
							gestureMode = GESTURE_SEEK;
						}
					}
					// 竖向
					else if (absDiffX < touchSlop && absDiffY > touchSlop) {
						gestureMode = GESTURE_VOLUME;
					}
					// 横向
					else if (absDiffX > touchSlop && absDiffY < touchSlop) {
						gestureMode = GESTURE_SEEK;
					}

				} else if (gestureMode == GESTURE_VOLUME) {
					// A zero step skips the lastTouchY update below, so the distance keeps adding
					// up until it is worth a whole volume step.
					if (!adjustVolume(diffY))
						break;
				} else {
					handleSwipeSeek(diffX, true);
				}
				lastTouchY = currentY;
				break;

			case MotionEvent.ACTION_UP:
				// The overlay shown by adjustVolume or the seek preview is hidden when any gesture
				// ends.
				actionLayout.setVisibility(View.GONE);
				if (gestureMode == GESTURE_SEEK) {
					// The real seek uses the whole offset from the touch start, not the last move.
					handleSwipeSeek(currentX - touchStartX, false);
				} else if (gestureMode == GESTURE_NONE) {
					// A touch that never passed touchSlop toggles the control bar.
					toggleControls();
				}
				break;
			}
			return true;
		}
	};

	// Layout height saved on entering fullscreen and restored on leaving it; 0 until fullscreen is
	// first entered.
	private int portraitHeight;

	// The cast truncates toward zero, so small moves give 0. Example: max 15, viewHeight 900,
	// distanceY −60 gives −60/900·15·3 = −3, raising the volume by 3, capped at 15. Returns true
	// whenever a step was computed, even if clamping left the volume unchanged.
	private boolean adjustVolume(float distanceY) {
		int max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		int current = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		// Y grows downward, so a downward swipe gives a positive diffVolume and lowers the volume.
		// The factor 3 means a third of the view height spans the whole range.
		int diffVolume = (int) (distanceY / viewHeight * max * 3);
		if (diffVolume <= 0) {
			current = Math.min(current - diffVolume, max);
		} else {
			current = Math.max(current - diffVolume, 0);
		}
		audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, current, 0);
		actionLayout.setVisibility(View.VISIBLE);
		actionIcon.setImageResource(R.drawable.video_volume);
		// Example: volume 9 of max 15 shows "60%".
		int percentVolume = current * 100 / max;
		actionText.setText(percentVolume + "%");
		return diffVolume != 0;
	}

	/**
	 * 处理左右滑动的定位，滑过整个视图宽度对应5分钟的快进快退
	 * 
	 * @param diffX
	 *            横向滑动距离
	 * @param isPreview
	 *            true只显示提示，false执行跳转
	 */
	private void handleSwipeSeek(float diffX, boolean isPreview) {
		// A swipe across the full view width equals 5 minutes. Exactly 60 s still shows as "60秒".
		int diff = (int) (diffX / viewWidth * 5 * 60 * 1000);
		if (isPreview) {
			actionLayout.setVisibility(View.VISIBLE);
			int diffSeconds = Math.abs(diff / 1000);
			String diffText;
			// Above 60 s the text splits into minutes and seconds, e.g. 75 → "1分15秒"; the sign is
			// added separately from diff.
			if (diffSeconds > 60) {
				int min = diffSeconds / 60;
				int s = diffSeconds % 60;
				diffText = min + "分" + s + "秒";
			} else {
				diffText = diffSeconds + "秒";
			}
			if (diff >= 0) {
				actionIcon.setImageResource(R.drawable.video_forward);
				actionText.setText("+" + diffText);
			} else {
				actionIcon.setImageResource(R.drawable.video_backward);
				actionText.setText("-" + diffText);
			}
		} else {
			// The target is clamped into the range from 0 to the duration, so swipes past either
			// end land on the first or last frame.
			int seekPosition = diff + seekStartPosition;
			if (seekPosition > videoView.getDuration()) {
				seekPosition = videoView.getDuration();
			} else if (seekPosition < 0) {
				seekPosition = 0;
			}
			videoView.seekTo(seekPosition);

		}
	}

	// initViews must run before loadVideo, which uses videoView, playButton, videoLayout and the
	// other looked-up views.
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.video_player);
		registerHomeKeyReceiver();

		initViews();

		loadVideo();

	}

	private void initViews() {

		// Paired with removeActivity in onDestroy.
		ActivityStack.getInstance().addActivity(this);

		videoLayout = (RelativeLayout) findViewById(R.id.video_layout);
		videoView = (FullScreenVideoView) findViewById(R.id.videoview);
		playTimeText = (TextView) findViewById(R.id.play_time);
		totalTimeText = (TextView) findViewById(R.id.total_time);
		playButton = (ImageView) findViewById(R.id.play_btn);
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		bottomLayout = findViewById(R.id.video_bottom_layout);

		actionLayout = (LinearLayout) findViewById(R.id.layout_action);
		actionText = (TextView) findViewById(R.id.tv_action);
		actionIcon = (ImageView) findViewById(R.id.iv_action);

		fullscreenButton = (ImageView) findViewById(R.id.btn_fullscreen);
		closeButton = (ImageView) findViewById(R.id.iv_close_video);

		closeButton.setOnClickListener(this);

		playButton.setOnClickListener(this);
		fullscreenButton.setOnClickListener(this);
		seekBar.setOnSeekBarChangeListener(seekBarListener);

		audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		// 18 dp in pixels, e.g. 36 px at density 2; moves up to this size count as a tap.
		touchSlop = dpToPx(this, 18);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// 被回收前正在播放的视频，需要显示 旋转菊花(缓冲按钮)
		if (savedPosition != 0)
			findViewById(R.id.probar).setVisibility(View.VISIBLE);

	}

	@Override
	protected void onPause() {
		super.onPause();
		// 保存播放位置
		if (videoView != null) {
			// Read back by onRestart and the next onPrepared.
			savedPosition = videoView.getCurrentPosition();
		}
		// 统计
		JPushInterface.onPause(this);
		MobclickAgent.onPageEnd(TAG);
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onDestroy() {
		// The timer is cancelled before the handler is cleared so no new update message arrives;
		// removeCallbacksAndMessages(null) also drops a pending hideControlsRunnable so nothing
		// touches views after destroy.
		if (timerVideo != null)
			timerVideo.cancel();
		handler.removeMessages(0);
		handler.removeCallbacksAndMessages(null);
		unregisterHomeKeyReceiver();
		if (videoView != null) {
			videoView.stopPlayback();
		}
		// 结束
		ActivityStack.getInstance().removeActivity(this);
		super.onDestroy();
	}

	// 全屏的时候，后退按钮，退出全屏播放，恢复竖屏模式
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// In fullscreen, back returns to portrait and consumes the key instead of finishing the
		// activity.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && isFullscreen) {
			setFullscreen(false);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	};

	/**
	 * 进度条拖动处理
	 */
	private OnSeekBarChangeListener seekBarListener = new OnSeekBarChangeListener() {

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			// 消息循环，5000ms 后收起操作条
			handler.postDelayed(hideControlsRunnable, HIDE_DELAY_MILLIS);
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
			// Cancels the pending hide so the bar stays up while the thumb is dragged.
			handler.removeCallbacks(hideControlsRunnable);
		}

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

			if (fromUser) {
				// This maps a percentage back to milliseconds.
				int seekPosition = videoView.getDuration() * progress / 100;
				videoView.seekTo(seekPosition);
			}
		}
	};

	// Example: density 1.5 gives 18 × 1.5 + 0.5 = 27.5, truncated to 27.
	private int dpToPx(Context context, float dpValue) {
		final float scale = context.getResources().getDisplayMetrics().density;
		// Rounds to the nearest pixel.
		return (int) (dpValue * scale + 0.5f);
	}

	/**
	 * 加载视频
	 */
	private void loadVideo() {
		// A missing or empty extra returns before any listener is attached, so the spinner is not
		// shown and touch gestures never start.
		videoUrl = this.getIntent().getStringExtra("videoUrl");

		if (videoUrl == null || videoUrl.equals(""))
			return;

		videoView.setVideoPath(videoUrl);// 设置视频播放源路径
		findViewById(R.id.probar).setVisibility(View.VISIBLE); // 旋转菊花显示，进行视频缓存工作

		videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() { // 设置视频文件缓存结束时的监听
					@Override
					public void onPrepared(MediaPlayer mp) {
						videoView.setVideoWidth(mp.getVideoWidth());
						videoView.setVideoHeight(mp.getVideoHeight());
						// The saved position is used once and then cleared, so a later prepare
						// starts from the beginning.
						if (savedPosition != 0) {
							videoView.seekTo(savedPosition);// 视频加载完毕后进行跳转播放位置
							savedPosition = 0;
						}
						videoView.start(); // 视频可以播放

						playButton.setImageResource(R.drawable.video_btn_on);

						// 如果现在视频播放界面（竖屏或者全屏）已经被隐藏了：
						if (videoLayout.getVisibility() == View.GONE)
							videoView.pause(); // 视频暂停

						// 重置5000ms 后隐藏操作条
						handler.removeCallbacks(hideControlsRunnable);
						handler.postDelayed(hideControlsRunnable, HIDE_DELAY_MILLIS);

						// 获取视频的总时长，并显示
						totalTimeText.setText(formatTime(videoView.getDuration()));

						// 每500ms 视频缓存段更新
						if (timerVideo != null)
							timerVideo.cancel();
						// Fires immediately and then every 500 ms on the timer's own thread, which
						// only sends a message.
						timerVideo = new Timer();
						timerVideo.schedule(new TimerTask() {
							@Override
							public void run() {
								handler.sendEmptyMessage(HANDLER_UPDATE_TIME);
							}
						}, 0, 500);

						// 隐藏旋转菊花，视频开始播放
						findViewById(R.id.probar).setVisibility(View.GONE);
					}
				});

		// 视频播放结束
		videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				playButton.setImageResource(R.drawable.video_btn_down);
				// Returns to the first frame paused, with the play icon shown, so the next tap on
				// play starts over.
				videoView.seekTo(0); // 播放位置设置为视频的第一帧
				videoView.pause(); // 暂停
			}
		});

		/* 可以进行手势检测操作 */
		videoLayout.setOnTouchListener(touchListener);
	}

	// Calls toggleControls, so it hides the bar only if the bar is visible when it runs.
	private Runnable hideControlsRunnable = new Runnable() {
		@Override
		public void run() {
			toggleControls();
		}
	};

	/**
	 * 操作条显示和隐藏
	 */
	private void toggleControls() {
		// The bar becomes GONE only when the leave animation ends; clearAnimation first stops any
		// animation still running.
		if (bottomLayout.getVisibility() == View.VISIBLE) { // 播放条显示状态
			bottomLayout.clearAnimation();
			Animation anim = AnimationUtils.loadAnimation(this, R.anim.option_leave_from_bottom);
			anim.setAnimationListener(new AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				// 动画执行完毕，隐藏播放条
				@Override
				public void onAnimationEnd(Animation animation) {
					bottomLayout.setVisibility(View.GONE);
				}
			});
			bottomLayout.startAnimation(anim);
		} else { // 播放条隐藏状态
			// The bar is made visible before the entry animation so it can be seen, and a fresh
			// hide is scheduled for HIDE_DELAY_MILLIS later.
			bottomLayout.setVisibility(View.VISIBLE);
			bottomLayout.clearAnimation();
			Animation anim = AnimationUtils.loadAnimation(this, R.anim.option_entry_from_bottom);
			bottomLayout.startAnimation(anim);

			// 播放条延时 隐藏
			handler.removeCallbacks(hideControlsRunnable);
			handler.postDelayed(hideControlsRunnable, HIDE_DELAY_MILLIS);
		}
	}

	// Example: 3725000 ms gives "62:05".
	private String formatTime(long millis) {
		// The value is in milliseconds, shown as minutes and seconds whatever the time zone; past an
		// hour the minutes go on counting.
		return String.format("%02d:%02d", millis / 60000, millis / 1000 % 60);
	}

	/**
	 * 
	 * @param fullscreen
	 *            true进入全屏 false退出恢复
	 */
	private void setFullscreen(boolean fullscreen) {
		// The portrait height is read before the layout is switched to MATCH_PARENT, so it can be
		// restored on exit; the FrameLayout params assume videoLayout sits in a FrameLayout.
		android.view.WindowManager.LayoutParams attrs = getWindow().getAttributes();
		if (fullscreen) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);// 设置为横屏
			attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
			getWindow().setAttributes(attrs);
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
			portraitHeight = videoLayout.getHeight(); // 更新竖屏的高度，切换竖屏用
			videoLayout.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT,
					LayoutParams.MATCH_PARENT));
			isFullscreen = true;
			fullscreenButton.setImageResource(R.drawable.restore);
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);// 设置为竖屏
			attrs.flags &= (~WindowManager.LayoutParams.FLAG_FULLSCREEN);
			getWindow().setAttributes(attrs);
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
			// Uses the height saved by the last entry into fullscreen.
			videoLayout.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, portraitHeight));
			isFullscreen = false;
			fullscreenButton.setImageResource(R.drawable.fullscreen);
		}
	}

	/**
	 * 视频播放操作条点击处理
	 */
	@Override
	public void onClick(View v) {
		// Clicks come from the close, play and fullscreen buttons registered in initViews.
		switch (v.getId()) {
		case R.id.iv_close_video:
			finish();
			break;

		case R.id.play_btn:
			// The icon follows the new state: video_btn_on while playing, video_btn_down when
			// paused.
			if (videoView.isPlaying()) {
				videoView.pause();
				playButton.setImageResource(R.drawable.video_btn_down);
			} else {
				videoView.start();
				playButton.setImageResource(R.drawable.video_btn_on);
			}
			break;

		case R.id.btn_fullscreen:
			if (isFullscreen) {
				setFullscreen(false);
			} else {
				setFullscreen(true);
			}
			break;

		default:
			break;
		}
	}

	@Override
	public void onResume() {
		// Each analytics call here is matched by its counterpart in onPause.
		super.onResume();
		// 统计
		JPushInterface.onResume(this);
		MobclickAgent.onPageStart(TAG);
		MobclickAgent.onResume(this);
	}

	/**
	 * HOME键监听
	 */
	private BroadcastReceiver homeKeyReceiver = new BroadcastReceiver() {
		// Values compared against the "reason" extra of the broadcast.
		final String SYSTEM_REASON = "reason";
		final String SYSTEM_HOME_KEY = "homekey";
		final String SYSTEM_HOME_KEY_LONG = "recentapps";
		final String SYSTEM_LOCK = "lock";
		final String SYSTEM_ASSIST = "assist";

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// The filter registers only ACTION_CLOSE_SYSTEM_DIALOGS, so this branch handles every
			// delivered intent.
			if (action.equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {
				String reason = intent.getStringExtra(SYSTEM_REASON);
				// A short Home press leaves playback running; the other listed reasons pause it.
				if (SYSTEM_HOME_KEY.equals(reason)) {
					// 短按Home键,
				} else if (SYSTEM_HOME_KEY_LONG.equals(reason)) {
					// 长按Home键 或者 activity切换键
					pauseIfPlaying();
				} else if (SYSTEM_LOCK.equals(reason)) {
					// 锁屏
					pauseIfPlaying();

				} else if (SYSTEM_ASSIST.equals(reason)) {
					// samsung 长按Home键
					pauseIfPlaying();
				}
			}
		}
	};

	// Called from onCreate; unregisterHomeKeyReceiver in onDestroy removes it.
	private void registerHomeKeyReceiver() {
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
		registerReceiver(homeKeyReceiver, filter);
	}

	private void unregisterHomeKeyReceiver() {
		if (null != homeKeyReceiver) {
			unregisterReceiver(homeKeyReceiver);
		}
	}

	// Pauses only when playing, and sets the paused icon so the play button matches the player.
	private void pauseIfPlaying() {
		if (videoView != null && videoView.isPlaying()) {
			videoView.pause();
			playButton.setImageResource(R.drawable.video_btn_down);
		}
	}

}

/*
 * Robolectric tests for the screens a home feed row opens: the text article, the video player and
 * the image gallery. The tests run against the rule's local server, which also records visits in
 * its census. Most tests go through openFeedRow, which loads the feed, taps row n and creates
 * whichever activity that tap requested. Assertions read what is shown through texts and textRow,
 * or read the next started intent. Some tests change global state (stdout, the default time zone)
 * and restore it in finally blocks.
 */
package com.zenmenix.weekly.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.zenmenix.weekly.Loopers;
import com.zenmenix.weekly.R;
import com.zenmenix.weekly.api.AccountApi;
import com.zenmenix.weekly.api.CommentService;
import com.zenmenix.weekly.api.IndexRepository;
import com.zenmenix.weekly.api.ServerRule;
import com.zenmenix.weekly.db.DaoHelper;
import com.zenmenix.weekly.entity.ArticleSlideShow;
import com.zenmenix.weekly.entity.IndexBean;
import com.zenmenix.weekly.entity.LoginInfo;
import com.zenmenix.weekly.prefs.AppPreferences;
import com.zenmenix.weekly.utils.ActivityStack;
import com.zenmenix.weekly.view.HackyViewPager;
import com.zenmenix.weekly.widget.FullScreenVideoView;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.TimeZone;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** The home feed's article, video and gallery screens, as a feed row opens them, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class HomeArticleTest {
	/**
	 * One account, used to seed a comment so the article shows a comment count.
	 */
	@Rule
	public ServerRule server = new ServerRule("users.json",
			"[{\"uid\":\"7\",\"mobile\":\"13900000007\",\"nickname\":\"老读者\",\"password\":\"secret\"}]");

	@Before
	public void reset() throws Exception {
		Screens.reset();
	}

	/** Opens the n-th feed row (1-based) as the home list does and starts the screen it asks for, of this class. */
	private static <T extends Activity> T openFeedRow(int n, Class<T> cls) throws Exception {
		Screens.feed().openArticle(n);
		return Screens.start(cls);
	}

	/**
	 * Walks the view tree depth first, adding the text of each shown TextView followed by a
	 * newline. isShown leaves out views that are hidden directly or through a parent.
	 */
	private static String texts(View view) {
		StringBuilder out = new StringBuilder();
		if (view instanceof TextView && view.isShown()) {
			out.append(((TextView) view).getText()).append('\n');
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				out.append(texts(((ViewGroup) view).getChildAt(i)));
			}
		}
		return out.toString();
	}

	/** Waits for the article list and lays out its rows. */
	private static ListView articleList(Activity screen) throws Exception {
		// More than one row means the fetched content has arrived and not just a placeholder.
		// populateItems then creates the child rows that getChildAt reads.
		ListView list = screen.findViewById(R.id.article_content_list);
		Loopers.runUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() > 1);
		shadowOf(list).populateItems();
		return list;
	}

	/**
	 * Returns the first laid-out row whose shown article_text_item contains part, or null when
	 * none does. Each row is expected to carry that view.
	 */
	private static TextView textRow(ListView list, String part) {
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView text = list.getChildAt(i).findViewById(R.id.article_text_item);
			if (text.isShown() && text.getText().toString().contains(part)) {
				return text;
			}
		}
		return null;
	}

	@Test
	public void fetchedArticleIsShownCachedCountedAndLinksOn() throws Exception {
		LoginInfo user = AccountApi.login("13900000007", "secret");
		// Posts on app 100 and article 101, so the count on the article screen reads 1.
		CommentService.publishComment("100", "101", "好文", user.uid, user.code, user.nickname, "0", 0);
		IndexArticleActivity screen = openFeedRow(1, IndexArticleActivity.class);
		ListView list = articleList(screen);
		String shown = texts(list);
		assertTrue(shown, shown.contains("夜班公交"));
		assertTrue(shown, shown.contains("司机说，夜里的乘客大多刚下班。"));
		// cached in the feed table, counted, recorded
		assertTrue(new DaoHelper<IndexBean>(IndexBean.class).queryAll().get(0).content.contains("司机说"));
		TextView count = screen.findViewById(R.id.comment_count);
		Loopers.runUntil(() -> count.isShown());
		assertEquals("1", count.getText().toString());
		// Waits for the server to record a visit for article 101.
		Loopers.runUntil(() -> server.census().contains("\"entity_id\":\"101\""));
		// the related links: another article, then a web page
		Spanned linked = (Spanned) textRow(list, "编辑部的一天").getText();
		ClickableSpan[] spans = linked.getSpans(0, linked.length(), ClickableSpan.class);
		assertEquals(2, spans.length);
		spans[0].onClick(list);
		IndexArticleActivity related = Screens.start(IndexArticleActivity.class);
		ListView relatedList = articleList(related);
		assertTrue(texts(relatedList).contains("从选题会到付印。"));
		// Opening the related article leaves the feed table at four rows.
		assertEquals(4, IndexRepository.loadIndex(true).rows.size());
		// its picture plays the article's video
		for (int i = 0; i < relatedList.getChildCount(); i++) {
			View picture = relatedList.getChildAt(i).findViewById(R.id.article_image_view);
			if (picture.isShown()) {
				picture.performClick();
			}
		}
		Intent video = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals("http://cms.magazine.example/video/103.mp4", video.getStringExtra("videoUrl"));
		// The second span opens ZenmenixAdActivity with the page address as adurl.
		spans[1].onClick(list);
		Intent web = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(ZenmenixAdActivity.class.getName(), web.getComponent().getClassName());
		assertEquals("http://cms.magazine.example/share/101", web.getStringExtra("adurl"));
	}

	@Test
	public void inlineArticleNeedsNoFetchAndCommentsFallBackToItsId() throws Exception {
		IndexArticleActivity screen = openFeedRow(2, IndexArticleActivity.class);
		ListView list = screen.findViewById(R.id.article_content_list);
		// A row whose content is already in the feed fills the list at once, with no wait.
		assertTrue(list.getAdapter().getCount() > 1);
		shadowOf(list).populateItems();
		assertTrue(texts(list).contains("它们在这里过冬，三月离开。"));
		screen.findViewById(R.id.button_comment).performClick();
		Intent comments = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		// The comment screen gets id 102 and source 103 from the article's own data.
		assertEquals("102", comments.getStringExtra("ex_comment_id"));
		assertEquals("103", comments.getStringExtra("ex_comment_source"));
		// and so again on a second tap
		screen.findViewById(R.id.button_comment).performClick();
		assertEquals("103", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getStringExtra("ex_comment_source"));
		// a login reloads the article from the server
		Object shownBefore = list.getAdapter();
		// The login-success broadcast makes the screen fetch again, which replaces the adapter.
		screen.sendBroadcast(new Intent("登陆成功"));
		Loopers.runUntil(() -> list.getAdapter() != shownBefore);
	}

	@Test
	public void failedFetchShowsRetry() throws Exception {
		// Article 999 is not served, so the fetch fails. The screen shows the retry layout and
		// never sets an adapter.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), IndexArticleActivity.class)
				.putExtra("relation_id", "999").putExtra("parent_id", "101");
		IndexArticleActivity screen = Robolectric.buildActivity(IndexArticleActivity.class, intent).setup().get();
		View failed = screen.findViewById(R.id.load_failed_layout);
		Loopers.runUntil(() -> failed.isShown());
		assertNull(((ListView) screen.findViewById(R.id.article_content_list)).getAdapter());
	}

	@Test
	public void fontSizeDialogSetsTheArticleTextSize() throws Exception {
		IndexArticleActivity screen = openFeedRow(2, IndexArticleActivity.class);
		ListView list = screen.findViewById(R.id.article_content_list);
		screen.findViewById(R.id.button_font).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		dialog.findViewById(R.id.font_big_btn).performClick();
		// The big button stores font size "3". Rows laid out after that use 24 sp: at a
		// scaledDensity of 1.5, 36 px, within 0.01.
		assertEquals("3", AppPreferences.getInstance().getFontSize());
		shadowOf(list).populateItems();
		float density = screen.getResources().getDisplayMetrics().scaledDensity;
		assertEquals(24 * density, textRow(list, "候鸟").getTextSize(), 0.01);
	}

	@Test
	public void shareRecordsTheShareShortensALongLinkAndCompleteIsPosted() throws Exception {
		IndexArticleActivity screen = openFeedRow(1, IndexArticleActivity.class);
		articleList(screen);
		screen.findViewById(R.id.button_share).performClick();
		// Sharing records a visit of type 4 on the server.
		Loopers.runUntil(() -> server.census().contains("\"visit_type\":\"4\""));
		// a web page with a link over 100 characters is shared by its short link
		String longUrl = "http://cms.magazine.example/ad/event.html?from=feed&campaign=winter-readers-meeting&ref=" + "x".repeat(40);
		ZenmenixAdActivity page = Robolectric.buildActivity(ZenmenixAdActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), ZenmenixAdActivity.class).putExtra("adurl", longUrl)).setup().get();
		page.findViewById(R.id.more_action_layout).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_share_ad).performClick();
		// Waits until the server's first short link, /s/0, redirects to the long address.
		Loopers.runUntil(() -> longUrl.equals(location("http://mapi.magazine.example/s/0")));
		// The share-complete handler's result is seen only on stdout, so stdout is captured and
		// restored in finally even if the wait fails.
		PrintStream out = System.out;
		ByteArrayOutputStream seen = new ByteArrayOutputStream();
		System.setOut(new PrintStream(seen, true));
		try {
			RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.zenmenix.weekly.intent.SHARECOMPLETE")
					.putExtra("type", "SinaWeibo").putExtra("source_id", "101").putExtra("app_id", "100"));
			Loopers.runUntil(() -> seen.toString().contains("share {"));
		} finally {
			System.setOut(out);
		}
	}

	/** Where a short link of the stand-in server leads. */
	private static String location(String shortUrl) {
		// Asks once without following redirects. A 302 gives its Location header; anything else,
		// or an I/O error, gives null so runUntil keeps polling.
		try {
			HttpURLConnection shortLink = (HttpURLConnection) new URL(shortUrl).openConnection();
			shortLink.setInstanceFollowRedirects(false);
			return shortLink.getResponseCode() == 302 ? shortLink.getHeaderField("Location") : null;
		} catch (java.io.IOException e) {
			return null;
		}
	}

	@Test
	public void videoPlaysSeeksPausesGoesFullscreenAndStopsWithTheScreen() throws Exception {
		ArticleVideoActivity screen = openFeedRow(3, ArticleVideoActivity.class);
		FullScreenVideoView video = screen.findViewById(R.id.videoview);
		assertEquals("http://cms.magazine.example/video/103.mp4", shadowOf(video).getVideoPath());
		shadowOf(video).setDuration(120000);
		// Preparing starts playback and sets the total: 120000 ms is 2 minutes, shown as "02:00".
		shadowOf(video).getOnPreparedListener().onPrepared(new MediaPlayer());
		assertTrue(video.isPlaying());
		assertEquals("02:00", ((TextView) screen.findViewById(R.id.total_time)).getText().toString());
		SeekBar seek = screen.findViewById(R.id.seekbar);
		// Progress 25 maps to "00:30", a quarter of the two minutes, as on a bar out of 100.
		shadowOf(seek).getOnSeekBarChangeListener().onProgressChanged(seek, 25, true);
		TextView played = screen.findViewById(R.id.play_time);
		Loopers.runUntil(() -> "00:30".equals(played.getText().toString()));
		screen.findViewById(R.id.play_btn).performClick();
		assertFalse(video.isPlaying());
		screen.findViewById(R.id.play_btn).performClick();
		assertTrue(video.isPlaying());
		screen.findViewById(R.id.btn_fullscreen).performClick();
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, screen.getRequestedOrientation());
		// Back in landscape returns the screen to portrait rather than closing it.
		screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, screen.getRequestedOrientation());
		// the control bar slides away after 5 s, a tap brings it back
		View bar = screen.findViewById(R.id.video_bottom_layout);
		// Six seconds of looper time passes the five-second hide delay.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
		assertFalse(bar.isShown());
		View layout = screen.findViewById(R.id.video_layout);
		// A down and an up at the same point count as a tap on the video layout.
		layout.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
		layout.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 10, 0));
		assertTrue(bar.isShown());
		// prepared again (as after a pause): still one position timer
		shadowOf(video).getOnPreparedListener().onPrepared(new MediaPlayer());
		// closed: the position timer stops posting
		Screens.destroy(screen);
		// The sleep gives a running position timer time to post again, so hasMessages would catch
		// it.
		Thread.sleep(1200);
		assertFalse(screen.handler.hasMessages(1));
	}

	@Test
	public void videoTimesCountMinutesPastTheHourInAHalfHourTimeZone() throws Exception {
		TimeZone zone = TimeZone.getDefault();
		// Kolkata's offset is five and a half hours, so a clock-based format would shift the
		// minutes.
		TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
		try {
			ArticleVideoActivity screen = openFeedRow(3, ArticleVideoActivity.class);
			FullScreenVideoView video = screen.findViewById(R.id.videoview);
			shadowOf(video).setDuration(3725000);
			shadowOf(video).getOnPreparedListener().onPrepared(new MediaPlayer());
			// 3725000 ms is 62 minutes 5 seconds. Minutes go past 60 and no hour field appears,
			// and the zone changes nothing.
			assertEquals("62:05", ((TextView) screen.findViewById(R.id.total_time)).getText().toString());
		} finally {
			TimeZone.setDefault(zone);
		}
	}

	@Test
	public void slowSwipeUpOverHalfTheVideoRaisesTheVolumeToFull() throws Exception {
		ArticleVideoActivity screen = openFeedRow(3, ArticleVideoActivity.class);
		AudioManager audio = (AudioManager) screen.getSystemService(Context.AUDIO_SERVICE);
		// Starting at volume 0 means reaching the maximum needs the full swipe.
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
		View layout = screen.findViewById(R.id.video_layout);
		// Moves up in 2-pixel steps from the bottom edge over half the layout's height.
		int bottom = layout.getHeight() - 1;
		layout.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, bottom, 0));
		for (int y = bottom; y > bottom - layout.getHeight() / 2; y -= 2) {
			layout.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 10, y, 0));
		}
		assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), audio.getStreamVolume(AudioManager.STREAM_MUSIC));
	}

	@Test
	public void closedPlayerLeavesTheActivityStack() {
		// setup registers the player in ActivityStack, and destroy removes it.
		ActivityController<PlayVideoActivity> player = Robolectric.buildActivity(PlayVideoActivity.class,
				new Intent().putExtra("videoUrl", "http://cms.magazine.example/video/103.mp4")).setup();
		assertTrue(ActivityStack.getInstance().containsActivity(PlayVideoActivity.class));
		player.pause().stop().destroy();
		assertFalse(ActivityStack.getInstance().containsActivity(PlayVideoActivity.class));
	}

	@Test
	public void galleryPagesThroughTheFeedImages() throws Exception {
		ArticleImageActivity screen = openFeedRow(4, ArticleImageActivity.class);
		HackyViewPager pager = screen.findViewById(R.id.pager);
		TextView indicator = screen.findViewById(R.id.indicator);
		// The indicator shows the page number out of the two images; the summary under it changes
		// with the page.
		assertEquals("1/2", indicator.getText().toString());
		assertEquals("芦苇丛", ((TextView) screen.findViewById(R.id.tv_summary)).getText().toString());
		// the image comes from the server
		ImageView image = pager.getChildAt(0).findViewById(R.id.image);
		// The image loads from the server, after which the loading spinner is hidden.
		Loopers.runUntil(() -> image.getDrawable() != null && !pager.getChildAt(0).findViewById(R.id.loading).isShown());
		pager.setCurrentItem(1);
		assertEquals("2/2", indicator.getText().toString());
		assertEquals("起飞", ((TextView) screen.findViewById(R.id.tv_summary)).getText().toString());
	}

	@Test
	public void galleryImageThatFailsToLoadStopsItsSpinner() throws Exception {
		// This address has no image, so loading fails.
		ArticleSlideShow slide = new ArticleSlideShow();
		slide.vsrc = "http://cms.magazine.example/missing.jpg";
		ArticleImageActivity screen = Robolectric.buildActivity(ArticleImageActivity.class,
				new Intent().putExtra("imageList", new ArrayList<ArticleSlideShow>(Arrays.asList(slide)))).setup().get();
		View loading = ((HackyViewPager) screen.findViewById(R.id.pager)).getChildAt(0).findViewById(R.id.loading);
		// On failure the spinner is hidden all the same.
		Loopers.runUntil(() -> !loading.isShown());
	}
}

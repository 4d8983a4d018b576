/*
 * Launches LoadingActivity as the home-screen launcher would and follows the screens it starts,
 * checking what start-up writes to AppPreferences and what it sends to the ServerRule. Each test
 * steers start-up through preferences and server data. The first-use flag leads to the guide, and
 * a popup.json with pop 1 opens the campaign web page. Ads stored by an earlier home screen show
 * on the loading screen, and pending visit rows are uploaded. Screens.launch builds an activity
 * from an intent, Screens.start takes up the activity the last screen started, and Screens.reset
 * runs before each test.
 */
package com.zenmenix.weekly.activity;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;

import com.zenmenix.weekly.R;
import com.zenmenix.weekly.ZenmenixWeekly;
import com.zenmenix.weekly.db.DaoHelper;
import com.zenmenix.weekly.entity.AdsBean;
import com.zenmenix.weekly.entity.CensusBean;
import com.zenmenix.weekly.prefs.AppPreferences;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

import com.zenmenix.weekly.Loopers;
import com.zenmenix.weekly.api.ServerRule;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static com.zenmenix.weekly.activity.Screens.call;
import static com.zenmenix.weekly.activity.Screens.launch;
import static com.zenmenix.weekly.activity.Screens.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The start, the guide, the campaign page and the statistics at start: from the launcher against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class StartJobsTest {
	@Rule
	public ServerRule rule = new ServerRule();

	@Before
	public void reset() throws Exception {
		Screens.reset();
	}

	/**
	 * The MAIN action with the LAUNCHER category gives LoadingActivity the same intent the
	 * launcher sends.
	 */
	private LoadingActivity launcher() {
		return launch(LoadingActivity.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
	}

	/**
	 * The id is written before launch so that start-up reads it. The test then expects the same id
	 * in three places: the device id, the end of the appInfo string and the device_id field of the
	 * device JSON.
	 */
	@Test
	public void firstRunRecordsTheDeviceAndWalksTheGuideToHome() throws Exception {
		// a device without IMEI: its ANDROID_ID is the id
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
		LoadingActivity loading = launcher();
		// start returns the guide that the loading screen opened; the loading screen should be
		// finishing by then.
		SettingGuideActivity guide = start(SettingGuideActivity.class);
		assertTrue(loading.isFinishing());
		AppPreferences prefs = AppPreferences.getInstance();
		assertEquals("channel_360", prefs.getChannel());
		assertTrue(prefs.getAppInfo(), prefs.getAppInfo().startsWith("systype=android&sysversion="));
		assertEquals("a1b2c3d4e5f60718", prefs.getDeviceId());
		assertTrue(prefs.getAppInfo().endsWith("&device=a1b2c3d4e5f60718"));
		assertTrue(prefs.getDevice(), prefs.getDevice().contains("\"device_id\":\"a1b2c3d4e5f60718\""));

		// four guide pages and a blank fifth: swiping onto the fifth goes on to home
		View pager = guide.findViewById(R.id.scrollLayout);
		// Before each of the four swipes no activity has been started yet. The fourth swipe lands
		// on the blank fifth page, and that page is what starts home.
		for (int page = 0; page < 4; page++) {
			assertTrue(shadowOf(guide).getNextStartedActivity() == null);
			swipeLeft(pager);
		}
		IndexActivity home = start(IndexActivity.class);
		assertTrue(guide.isFinishing());
		assertTrue(!prefs.isFirstUse());
		home.finish();
	}

	/**
	 * Drags from 10 px inside the right edge to x = 5 at y = 100 over 1.5 s. For example, a 480 px
	 * pager gets down at 470, moves to 240 and then to 5, and is released at 5. The main looper is
	 * then idled for one second so the page change settles and its work runs. The drag fails on a
	 * zero width, since a pager that has not been laid out cannot be swiped.
	 */
	private static void swipeLeft(View pager) {
		long t = SystemClock.uptimeMillis();
		int w = pager.getWidth();
		assertTrue(w > 0);
		pager.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, w - 10, 100, 0));
		pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 500, MotionEvent.ACTION_MOVE, w / 2, 100, 0));
		pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_MOVE, 5, 100, 0));
		pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 1500, MotionEvent.ACTION_UP, 5, 100, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	/**
	 * First use is turned off so the launch skips the guide. popup.json with pop 1 then opens the
	 * campaign page, whose URL gets the channel and the device id appended as the channel and imei
	 * parameters.
	 */
	@Test
	public void popupOpensTheCampaignPageWhoseBridgeLogsInAndGoesHome() throws Exception {
		AppPreferences.getInstance().setFirstUse(false);
		Files.write(new File(rule.data, "popup.json").toPath(),
				"{\"pop\":1,\"url\":\"http://cms.magazine.example/event.html\"}".getBytes(StandardCharsets.UTF_8));
		launcher();
		ActivityWebActivity page = start(ActivityWebActivity.class);
		AppPreferences prefs = AppPreferences.getInstance();
		WebView web = page.findViewById(R.id.activityWebview);
		assertEquals("http://cms.magazine.example/event.html?channel=channel_360&imei=" + prefs.getDeviceId(),
				shadowOf(web).getLastLoadedUrl());

		// another site the page leads to may not log in; the campaign's own pages may
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://other.example/login.html");
		call(shadowOf(web).getJavascriptInterface("weekly"), "login", 9, "x@other.example", "x", "13900000009");
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("", prefs.getUid());
		assertTrue(!page.isFinishing());
		// Back on the campaign's host, the same call with uid 7, email, nickname and mobile stores
		// the uid, mobile and nickname, starts home and finishes the page.
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://cms.magazine.example/event2.html");
		call(shadowOf(web).getJavascriptInterface("weekly"), "login", 7, "reader@mail.example", "读者", "13900000007");
		start(IndexActivity.class).finish();
		assertEquals("7", prefs.getUid());
		assertEquals("13900000007", prefs.getMobile());
		assertEquals("读者", prefs.getNickName());
		assertTrue(page.isFinishing());

		// an https page shows too, and close() from the page goes home
		page = launch(ActivityWebActivity.class, new Intent().putExtra("url", "https://cms.magazine.example/event.html"));
		web = page.findViewById(R.id.activityWebview);
		assertEquals("https://cms.magazine.example/event.html?channel=channel_360&imei=" + prefs.getDeviceId(),
				shadowOf(web).getLastLoadedUrl());
		// close takes no arguments and is expected to start home and finish the page.
		call(shadowOf(web).getJavascriptInterface("weekly"), "close");
		start(IndexActivity.class).finish();
		assertTrue(page.isFinishing());
	}

	/**
	 * First use is left on, so the guide comes before the popup page; skipping the guide is
	 * expected to open the campaign page.
	 */
	@Test
	public void firstRunWithAPopupShowsTheGuideThenThePopupPage() throws Exception {
		Files.write(new File(rule.data, "popup.json").toPath(),
				"{\"pop\":1,\"url\":\"http://cms.magazine.example/event.html\"}".getBytes(StandardCharsets.UTF_8));
		launcher();
		SettingGuideActivity guide = start(SettingGuideActivity.class);
		guide.findViewById(R.id.button_title_skip).performClick();
		ActivityWebActivity page = start(ActivityWebActivity.class);
		assertTrue(shadowOf((WebView) page.findViewById(R.id.activityWebview)).getLastLoadedUrl()
				.startsWith("http://cms.magazine.example/event.html?channel=channel_360&imei="));
	}

	@Test
	public void startupAdShowsThenTimesOutToHome() throws Exception {
		// a run's home screen stores the ads; the next start of the app loads them
		AppPreferences.getInstance().setFirstUse(false);
		// This first launch reaches home, which stores three ad rows. Clearing the static adsMap
		// and running onCreate again makes the next launch load the ads from the table, as a new
		// start of the app would.
		launcher();
		start(IndexActivity.class).finish();
		Loopers.runUntil(() -> new DaoHelper<AdsBean>(AdsBean.class).queryAll().size() == 3);
		ZenmenixWeekly.adsMap.clear();
		ZenmenixWeekly.getInstance().onCreate();

		LoadingActivity loading = launcher();
		WebView web = loading.findViewById(R.id.ads_webview);
		// The loading screen is expected to load the start ad in its web view and stay open while
		// the ad shows.
		Loopers.runUntil(() -> "http://cms.magazine.example/ad/start.html".equals(shadowOf(web).getLastLoadedUrl()));
		assertTrue(!loading.isFinishing());
		// Three seconds of main-looper time are expected to pass the ad's timeout, after which
		// home starts and the loading screen finishes.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		start(IndexActivity.class).finish();
		assertTrue(loading.isFinishing());
	}

	/**
	 * One pending visit row is saved before launch; start-up is expected to upload it and empty
	 * the table. rule.census returns what the server received, which must hold a "device " entry
	 * with the device id and a "visit " entry with the visit's title.
	 */
	@Test
	public void withoutPopupOrAdTheStartGoesHomeAndUploadsPendingStatistics() throws Exception {
		AppPreferences.getInstance().setFirstUse(false);
		CensusBean visit = new CensusBean();
		visit.log_time = "1767830400000";
		visit.entity_id = "101";
		visit.entity_title = "夜班公交";
		visit.entity_type = "3";
		visit.visit_type = "1";
		visit.magazine_id = "1";
		new DaoHelper<CensusBean>(CensusBean.class).save(visit);

		launcher();
		start(IndexActivity.class).finish();
		// The upload is asynchronous; the empty table shows it has finished before the server's
		// record is read.
		Loopers.runUntil(() -> new DaoHelper<CensusBean>(CensusBean.class).queryAll().isEmpty());
		String sent = rule.census();
		assertTrue(sent, sent.contains("device ") && sent.contains(AppPreferences.getInstance().getDeviceId()));
		assertTrue(sent, sent.contains("visit ") && sent.contains("夜班公交"));
	}
}

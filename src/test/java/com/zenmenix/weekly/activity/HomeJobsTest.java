/*
 * Robolectric tests for the home screen, run against a ServerRule that serves FEED as index.json
 * plus its sample issue files. Every test starts from Screens.reset() and a cleared first-use
 * flag. It then reaches IndexActivity through home(rows), which launches LoadingActivity and waits
 * until the feed and the current issue have arrived. The tests click rows and the settings popup,
 * send the login, logout, reader-code and home-key broadcasts, press back and destroy the screen.
 * They check the started intents, the stored issue in AppPreferences, the issues table and the
 * rule's census of statistics records. Results that arrive later are polled with Loopers.runUntil
 * rather than asserted at once. home(rows) and FEED are also used by PushAndLinksTest.
 */
package com.zenmenix.weekly.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.zenmenix.weekly.Loopers;
import com.zenmenix.weekly.R;
import com.zenmenix.weekly.adapter.IndexAdapter;
import com.zenmenix.weekly.adapter.SettingAdapter;
import com.zenmenix.weekly.api.ServerRule;
import com.zenmenix.weekly.db.DaoHelper;
import com.zenmenix.weekly.entity.DownloadBean;
import com.zenmenix.weekly.entity.MagazinesListBean;
import com.zenmenix.weekly.entity.ThirdAccountEntiy;
import com.zenmenix.weekly.api.ThirdAccountService;
import com.zenmenix.weekly.entity.AccountInfo;
import com.zenmenix.weekly.prefs.AppPreferences;
import com.zenmenix.weekly.service.DownloadManager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowInstrumentation;

import static com.zenmenix.weekly.activity.Screens.launch;
import static com.zenmenix.weekly.activity.Screens.next;
import static com.zenmenix.weekly.activity.Screens.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The home feed, the update check, exit, third-party bindings, the statistics on leaving. */
@RunWith(RobolectricTestRunner.class)
public class HomeJobsTest {
	/** The home feed's five rows: article, video, gallery, web page, article. */
	static final String FEED = "{"
			+ "\"1\":{\"article\":{\"id\":\"101\",\"index_title\":\"夜班公交\",\"artitype\":\"3\",\"from\":\"1\",\"magazineid\":\"1\",\"intro\":\"末班车之后的城市\"}},"
			+ "\"2\":{\"article\":{\"id\":\"103\",\"index_title\":\"编辑部的一天\",\"artitype\":\"1\",\"from\":\"1\",\"magazineid\":\"1\",\"mp4_url\":\"http://cms.magazine.example/video/103.mp4\"}},"
			+ "\"3\":{\"article\":{\"id\":\"104\",\"index_title\":\"河口图集\",\"artitype\":\"2\",\"from\":\"1\",\"magazineid\":\"1\"},"
			+ "\"slideshow\":[{\"vsrc\":\"http://cms.magazine.example/img/1.jpg\",\"hsrc\":\"\",\"title\":\"候鸟\",\"link\":\"\"}]},"
			+ "\"4\":{\"article\":{\"id\":\"105\",\"index_title\":\"读者来信\",\"artitype\":\"3\",\"from\":\"3\",\"jump_article_url\":\"http://cms.magazine.example/letters.html\"}},"
			+ "\"5\":{\"article\":{\"id\":\"102\",\"index_title\":\"河口的冬天\",\"artitype\":\"3\",\"from\":\"2\",\"magazineid\":\"1\",\"content\":\"<div>候鸟</div>\"}}}";

	/**
	 * rule.data is the directory the server answers from. Tests rewrite files in it, such as
	 * issues.json, to make a later reload tell itself apart from the earlier one.
	 */
	@Rule
	public ServerRule rule = new ServerRule("index.json", FEED);

	@Before
	public void reset() throws Exception {
		Screens.reset();
		// Set after the reset, so that the launch in home(...) follows the path of a later run, as
		// home's own comment describes.
		AppPreferences.getInstance().setFirstUse(false);
	}

	/** The launcher, then home, as the app reaches it on a later run; waits for the issue and the feed. */
	static IndexActivity home(int rows) throws Exception {
		launch(LoadingActivity.class, new Intent(Intent.ACTION_MAIN));
		IndexActivity home = start(IndexActivity.class);
		// The adapter holds two rows beyond the feed: position 0 is the issue, and articles begin
		// at position 2. So home(5) waits for a count of 7, and also for a non-empty magazine id,
		// meaning the current issue has been stored in preferences.
		Loopers.runUntil(() -> adapter(home).getCount() == rows + 2 && AppPreferences.getInstance().getMagazine().id.length() > 0);
		return home;
	}

	static IndexAdapter adapter(IndexActivity home) {
		// The pull-to-refresh list wraps the IndexAdapter in a HeaderViewListAdapter, so the cast
		// unwraps it to reach the feed's own adapter.
		ListView list = ((PullToRefreshListView) home.findViewById(R.id.index_list)).getRefreshableView();
		return (IndexAdapter) ((android.widget.HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
	}

	private static View row(IndexActivity home, int position) {
		// No view is passed for reuse, so the row is bound from the adapter's data at the moment
		// of the call; views from earlier calls are not reused.
		return adapter(home).getView(position, null, ((PullToRefreshListView) home.findViewById(R.id.index_list)).getRefreshableView());
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	private static Intent click(View view) throws Exception {
		view.performClick();
		return next();
	}

	@Test
	public void homeShowsTheIssueAndTheFeedAndEachRowOpensItsTarget() throws Exception {
		// the current issue's cover (the sample data has covers for issue 1 only)
		File covers = new File(rule.data, "issues/3/files");
		// The copy must happen before home(5), because the cover wait below needs a file for issue
		// 3, the current issue ("第3期", magazine id "3").
		covers.mkdirs();
		Files.copy(new File(rule.data, "issues/1/files/cover3.gif").toPath(), new File(covers, "cover3.gif").toPath());
		IndexActivity home = home(5);
		assertFalse(home.isFinishing()); // the stand-in asks for no forced update
		// After the load, the issues table holds all three issues from issues.json, not just the
		// current one.
		assertEquals(3, new DaoHelper<MagazinesListBean>(MagazinesListBean.class).queryAll().size());

		View issue = row(home, 0);
		assertEquals("城市的夜晚", text(issue, R.id.tv_first_page_magazine_title));
		assertEquals("2026年 第3期", text(issue, R.id.tv_first_page_magazine_publication_number));
		ImageView cover = issue.findViewById(R.id.iv_first_page_magazine_cover);
		// The cover loads asynchronously, so the test waits for a bitmap before clicking it.
		Loopers.runUntil(() -> cover.getDrawable() instanceof BitmapDrawable);
		assertEquals(MagazinesGridViewActivity.class.getName(), click(cover).getComponent().getClassName());
		assertEquals(MagazinesGridViewActivity.class.getName(),
				click(issue.findViewById(R.id.btn_first_page_magazine_store)).getComponent().getClassName());
		Intent subscribe = click(issue.findViewById(R.id.btn_first_page_magazine_book));
		assertEquals(LoginActivity.class.getName(), subscribe.getComponent().getClassName());
		assertEquals("3", subscribe.getStringExtra("partread_magazineid"));

		// Expected screens by feed key. Keys 1 and 5 (artitype 3, from 1 or 2) open
		// IndexArticleActivity. Key 2 (artitype 1) opens the video screen and key 3 (artitype 2)
		// opens the gallery. Key 4 (from 3, with jump_article_url) opens the in-app browser.
		String[] targets = { IndexArticleActivity.class.getName(), ArticleVideoActivity.class.getName(),
				ArticleImageActivity.class.getName(), ZenmenixAdActivity.class.getName(), IndexArticleActivity.class.getName() };
		for (int i = 0; i < 5; i++) {
			// Adds 2 to skip the issue row and the row after it; for example i = 0 reads adapter
			// position 2, the key "1" article.
			View article = row(home, i + 2);
			Intent opened = click(article.findViewById(R.id.iv_item_first_page_news));
			assertEquals(targets[i], opened.getComponent().getClassName());
			// Only the video row (id 103) carries mp4_url, passed on as videoUrl. Only the
			// web-page row passes its jump_article_url as adurl.
			if (i == 1) {
				assertEquals("http://cms.magazine.example/video/103.mp4", opened.getStringExtra("videoUrl"));
			} else if (i == 3) {
				assertEquals("http://cms.magazine.example/letters.html", opened.getStringExtra("adurl"));
			}
		}

		// opening the video and the gallery recorded a visit each, sent to the statistics server
		Loopers.runUntil(() -> rule.census().contains("\"entity_title\":\"编辑部的一天\",\"entity_type\":\"4\"")
				&& rule.census().contains("\"entity_title\":\"河口图集\",\"entity_type\":\"6\""));

		// the ads of the feed: "2" on the first article, "3" on the fifth
		View first = row(home, 2);
		assertEquals("订阅全年", text(first, R.id.tv_title_first_ad));
		assertEquals("http://cms.magazine.example/ad/subscribe.html", click(first.findViewById(R.id.ads_layout)).getStringExtra("adurl"));
		// Position 6 is the fifth article, key "5", which carries the second ad.
		assertEquals("读者见面会", text(row(home, 6), R.id.tv_summary_second_ad));
		// The activity is finished by hand so it does not stay open into the next test.
		home.finish();
	}

	@Test
	@Config(qualifiers = "xhdpi")
	public void settingsPopupOpensItsSevenEntries() throws Exception {
		IndexActivity home = home(5);
		home.findViewById(R.id.button_setting).performClick();
		assertTrue(IndexActivity.settingPopup.isShowing());
		// The popup's height is set in dp and read here in pixels, so the xhdpi qualifier fixes
		// the expected number.
		assertEquals(500, IndexActivity.settingPopup.getHeight()); // 250dp at density 2
		ListView list = IndexActivity.settingPopup.getContentView().findViewById(R.id.settinglist);
		SettingAdapter settings = (SettingAdapter) list.getAdapter();
		// Entries 0 and 2 both open LoginActivity; only entry 2 carries the "dingyuejilu" origin,
		// which LoginActivityTest shows leads to the purchase records after login.
		Class<?>[] targets = { LoginActivity.class, ReaderCodeActivity.class, LoginActivity.class, AuthPage.class,
				SettingActivity.class, SettingGuideActivity.class, ZenmenixAdActivity.class };
		Intent[] opened = new Intent[7];
		for (int i = 0; i < 7; i++) {
			opened[i] = click(settings.getView(i, null, list).findViewById(R.id.text_setting));
			assertEquals(targets[i].getName(), opened[i].getComponent().getClassName());
		}
		// Checked only after all seven clicks: the popup is closed once its entries have been
		// used.
		assertFalse(IndexActivity.settingPopup.isShowing());
		assertEquals("dingyuejilu", opened[2].getStringExtra("UerLoginComeFromWhere"));
		assertEquals("1", opened[5].getStringExtra("source"));
		// This test sets no channel, so the expected channel_360 comes from the app's own default
		// setting.
		assertTrue(opened[6].getStringExtra("adurl").contains("&channel=channel_360&"));
		// invite friends opens the in-app browser on the invitation page, without the more-actions button
		ZenmenixAdActivity invite = launch(ZenmenixAdActivity.class, opened[6]);
		assertEquals(opened[6].getStringExtra("adurl"), shadowOf((WebView) invite.findViewById(R.id.ads_webview)).getLastLoadedUrl());
		assertEquals(View.GONE, invite.findViewById(R.id.more_action_layout).getVisibility());
		home.finish();
	}

	@Test
	public void logoutTheHomeKeyAndAReaderCodeReloadTheIssuesFromTheServerAndLoginFromTheTable() throws Exception {
		IndexActivity home = home(5);
		// The title is changed only in the server file, so a reload from the server shows "夜的城市"
		// while the stored table still says "城市的夜晚".
		File issues = new File(rule.data, "issues.json");
		String list = new String(Files.readAllBytes(issues.toPath()), StandardCharsets.UTF_8);
		Files.write(issues.toPath(), list.replace("城市的夜晚", "夜的城市").getBytes(StandardCharsets.UTF_8));

		// login reloads from the table while the list is from today
		home.sendBroadcast(new Intent("登陆成功"));
		// A fixed two-second wall-clock wait, because the test asserts that nothing changed, and
		// that needs time for any reload to show up.
		long until = System.currentTimeMillis() + 2000;
		Loopers.runUntil(() -> System.currentTimeMillis() > until);
		assertEquals("城市的夜晚", AppPreferences.getInstance().getMagazine().cover_title);

		// Unlike the login broadcast, the logout broadcast reloads the issue list from the server.
		home.sendBroadcast(new Intent("退出登陆"));
		Loopers.runUntil(() -> "夜的城市".equals(AppPreferences.getInstance().getMagazine().cover_title));

		// back on the home screen after the home key, its list reloads and closes its header
		Files.write(issues.toPath(), list.replace("城市的夜晚", "城市的清晨").getBytes(StandardCharsets.UTF_8));
		// The home-key broadcast alone does not reload. It is followed by a pause and a resume, as
		// when the user comes back to the screen, and the wait then also requires the
		// pull-to-refresh header to have closed.
		home.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "homekey"));
		shadowOf(Looper.getMainLooper()).idle();
		ShadowInstrumentation.getInstrumentation().callActivityOnPause(home);
		ShadowInstrumentation.getInstrumentation().callActivityOnResume(home);
		PullToRefreshListView homePull = home.findViewById(R.id.index_list);
		Loopers.runUntil(() -> "城市的清晨".equals(AppPreferences.getInstance().getMagazine().cover_title) && !homePull.isRefreshing());

		// the open store, after a logout and after a reader code
		row(home, 0).findViewById(R.id.btn_first_page_magazine_store).performClick();
		MagazinesGridViewActivity store = start(MagazinesGridViewActivity.class);
		ListView rows = store.storeFragment.getView().findViewById(android.R.id.list);
		PullToRefreshListView storePull = store.storeFragment.getView().findViewById(R.id.store_list);
		// Each action writes its own title (the action name plus "以后"), so finding that title
		// proves that this broadcast caused the reload. The wait for the previous refresh to
		// finish comes before the write, so that an earlier refresh cannot pick up the new file.
		for (String action : new String[] { "退出登陆", "通过读者编号获取到了权限" }) {
			Loopers.runUntil(() -> !storePull.isRefreshing());
			String title = action + "以后";
			Files.write(issues.toPath(), list.replace("城市的夜晚", title).getBytes(StandardCharsets.UTF_8));
			store.sendBroadcast(new Intent(action));
			Loopers.runUntil(() -> StoreTest.row(rows, title) != null && !storePull.isRefreshing());
		}
		home.finish();
	}

	@Test
	public void backSendsHomeToTheBackgroundOrConfirmsWhileDownloading() throws Exception {
		IndexActivity home = home(5);
		// With no downloads, back moves the task to the background and does not finish the
		// activity.
		home.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(shadowOf(home).isTaskMovedToBack());
		assertFalse(home.isFinishing());

		// The test adds a download it calls running straight into the manager's list. Back must
		// then ask for confirmation instead of leaving.
		DownloadBean running = new DownloadBean();
		running.mId = 2;
		running.mStatus = 190;
		DownloadManager.getInstance().downloads.add(running);
		home.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull(confirm);
		// The negative button exits: home finishes and the download's mControl is set to 1.
		confirm.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(home.isFinishing());
		assertEquals(1, running.mControl);
	}

	@Test
	public void aSignedInStartRefreshesTheThirdPartyBindings() throws Exception {
		ThirdAccountEntiy third = new ThirdAccountEntiy();
		third.fromId = "2";
		third.userId = "sina-42";
		third.nickname = "河口";
		// The account is registered directly through the service, so the app starts already signed
		// in with a known uid and code. The Weibo id is emptied so that a later non-empty value
		// proves a refresh.
		AccountInfo user = ThirdAccountService.registerThirdAccount(third);
		AppPreferences prefs = AppPreferences.getInstance();
		prefs.setUid(user.uid);
		prefs.setCode(user.code);
		prefs.setWeiboId("");
		// Home is finished straight away. The binding refresh started at launch still completes,
		// and the wait polls preferences, not the screen.
		home(5).finish();
		Loopers.runUntil(() -> prefs.getWeiboId().length() > 0);
		assertTrue(prefs.getWeiboId(), prefs.getWeiboId().startsWith("2:1"));
	}

	@Test
	public void statisticsAreUploadedOnHomeKeyAndOnLeaving() throws Exception {
		IndexActivity home = home(5);
		// Each step adds one device record: one at start, one on the home key and one when the
		// activity is destroyed, for 1, 2 and 3 in turn.
		Loopers.runUntil(() -> devices() == 1); // at start
		home.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "homekey"));
		Loopers.runUntil(() -> devices() == 2);
		Screens.destroy(home);
		Loopers.runUntil(() -> devices() == 3);
	}

	/** The device records in the server's statistics. */
	private long devices() {
		// Counts census lines containing " device " with the spaces around it, so a line that
		// contains the word only inside a longer token is not counted.
		return rule.census().lines().filter(l -> l.contains(" device ")).count();
	}
}

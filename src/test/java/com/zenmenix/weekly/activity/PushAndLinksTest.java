/*
 * Robolectric tests for push notifications, reader-code links and the in-app browser
 * ZenmenixAdActivity. A push is sent as a JPush notification-opened broadcast with a JSON extra. A
 * link is opened through ExternalLaunchActivity or the browser itself. The running case uses
 * HomeJobsTest.home(5) and FEED, while Screens.reset() afterwards stands for an app that is not
 * running, so the same push or link must pass through LoadingActivity first. The browser tests
 * call the page's "zenmenix" JavaScript interface and its WebViewClient directly, and check loaded
 * URLs, started activities, the clipboard, toasts and files.
 */
package com.zenmenix.weekly.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;

import com.zenmenix.weekly.Loopers;
import com.zenmenix.weekly.R;
import com.zenmenix.weekly.api.ServerRule;
import com.zenmenix.weekly.entity.DownloadBean;
import com.zenmenix.weekly.prefs.AppPreferences;
import com.zenmenix.weekly.service.DownloadManager;
import com.zenmenix.weekly.view.MailDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executors;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import static com.zenmenix.weekly.activity.Screens.call;
import static com.zenmenix.weekly.activity.Screens.launch;
import static com.zenmenix.weekly.activity.Screens.next;
import static com.zenmenix.weekly.activity.Screens.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Push, an external link, the in-app browser and its bridge. */
@RunWith(RobolectricTestRunner.class)
public class PushAndLinksTest {
	@Rule
	public ServerRule rule = new ServerRule("index.json", HomeJobsTest.FEED);

	@Before
	public void reset() throws Exception {
		Screens.reset();
		AppPreferences.getInstance().setFirstUse(false);
	}

	private static void push(String extra) {
		// Sent to the application, not to an activity, so it is received whether or not a screen
		// is open.
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(JPushInterface.ACTION_NOTIFICATION_OPENED)
				.putExtra(JPushInterface.EXTRA_EXTRA, extra));
	}

	/** Skips the activities started on the way (the relaunch of the top one) up to one of this class. */
	private static Intent nextOf(Class<?> cls) throws Exception {
		// Calls next() repeatedly until an intent for the class appears, so the relaunch of the
		// top activity that a push or link may cause does not break the assertion.
		Intent intent;
		do {
			intent = next();
		} while (!intent.getComponent().getClassName().equals(cls.getName()));
		return intent;
	}

	private static void confirm() {
		AlertDialog dialog = null;
		// Scans every dialog shown so far and keeps the last MailDialog still showing, so dialogs
		// left open or closed by earlier steps are skipped.
		for (android.app.Dialog shown : ShadowDialog.getShownDialogs()) {
			if (shown instanceof MailDialog && shown.isShowing()) {
				dialog = (AlertDialog) shown;
			}
		}
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idles the main looper so the work posted by the positive button runs before the test
		// checks for the next screen.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void pushWhileRunningOpensADownloadedIssueOffersTheDownloadOrOpensAFeedArticle() throws Exception {
		HomeJobsTest.home(5);
		DownloadBean downloaded = new DownloadBean();
		// The test's bean for issue 1, which it calls downloaded; periodicalid 1 then opens the
		// reader directly, while periodicalid 2 does not.
		downloaded.mId = 1;
		downloaded.mStatus = 200;
		DownloadManager.getInstance().downloads.add(downloaded);

		push("{\"open\":3,\"periodicalid\":1,\"articleid\":1002}");
		Intent read = nextOf(ArticlePagesActivity.class);
		// The ids arrive as longs, not strings, in the reader's intent.
		assertEquals(1L, read.getLongExtra("magazineId", 0));
		assertEquals(1002L, read.getLongExtra("articleId", 0));

		push("{\"open\":3,\"periodicalid\":2,\"articleid\":7}");
		// A push for issue 2, which is not downloaded, first asks in a dialog; confirming opens
		// the store with downloadMagazineId "2".
		shadowOf(Looper.getMainLooper()).idle();
		confirm();
		assertEquals("2", nextOf(MagazinesGridViewActivity.class).getStringExtra("downloadMagazineId"));

		// Position 5 maps to FEED key "5", the article "河口的冬天", which is passed as the index_bean
		// extra.
		push("{\"open\":4,\"position\":5}");
		shadowOf(Looper.getMainLooper()).idle();
		confirm();
		Intent article = nextOf(IndexArticleActivity.class);
		assertEquals("河口的冬天", ((com.zenmenix.weekly.entity.IndexBean) article.getSerializableExtra("index_bean")).index_title);
	}

	@Test
	public void pushWhenNotRunningGoesThroughTheStart() throws Exception {
		HomeJobsTest.home(5);
		// Resetting after home(5) leaves the app as if it were not running, while the server keeps
		// its data; first use is cleared again after the reset.
		Screens.reset();
		AppPreferences.getInstance().setFirstUse(false);

		push("{\"open\":4,\"position\":2}");
		// The push first restarts the launcher. The dialog appears only once home is up, and
		// confirming it opens position 2, the video row (id 103).
		launch(LoadingActivity.class, nextOf(LoadingActivity.class));
		IndexActivity home = start(IndexActivity.class);
		confirm();
		assertEquals("http://cms.magazine.example/video/103.mp4", nextOf(ArticleVideoActivity.class).getStringExtra("videoUrl"));
		// Once handled, the push is removed from preferences, so it is not shown again on the next
		// start.
		assertTrue(AppPreferences.getInstance().getPushInfo() == null);
		home.finish();
	}

	@Test
	public void readerLinkHandsItsCodeToTheReaderCodeScreen() throws Exception {
		Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("weeklyreader://open?number=ABCDEFGHIJKLMNO"));
		// The manifest itself routes the weeklyreader scheme to ExternalLaunchActivity.
		String target = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(link, 0).activityInfo.name;
		assertEquals(ExternalLaunchActivity.class.getName(), target);

		// not running: through the start
		launch(ExternalLaunchActivity.class, link);
		// Not running: launcher, then home, then the reader code screen with the number from the
		// link filled in.
		launch(LoadingActivity.class, nextOf(LoadingActivity.class));
		IndexActivity home = start(IndexActivity.class);
		ReaderCodeActivity reader = start(ReaderCodeActivity.class);
		assertEquals("ABCDEFGHIJKLMNO", ((EditText) reader.findViewById(R.id.code_edit)).getText().toString());
		reader.finish();

		// running: straight to the reader code screen
		launch(ExternalLaunchActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("weeklyreader://open?number=PQRSTUVWXYZ1234")));
		Intent again = nextOf(ReaderCodeActivity.class);
		// Running: the reader code screen is opened directly with CLEAR_TOP, so an open copy of it
		// is reused instead of stacked.
		assertTrue((again.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
		reader = launch(ReaderCodeActivity.class, again);
		assertEquals("PQRSTUVWXYZ1234", ((EditText) reader.findViewById(R.id.code_edit)).getText().toString());
		home.finish();
	}

	private static List<String> toasts() {
		List<String> texts = new ArrayList<String>();
		for (Toast toast : shadowOf(RuntimeEnvironment.getApplication()).getShownToasts()) {
			// Toasts here use a custom layout, so their text is read from the text_mail_toast
			// view.
			texts.add(((TextView) toast.getView().findViewById(R.id.text_mail_toast)).getText().toString());
		}
		return texts;
	}

	@Test
	public void browserLoadsItsPageAndAnswersItsBridge() throws Exception {
		// The channel set here is expected in the user info the page reads.
		AppPreferences.getInstance().setChannel("channel_360");
		ZenmenixAdActivity page = launch(ZenmenixAdActivity.class,
				new Intent().putExtra("adurl", "http://cms.magazine.example/invite.html"));
		WebView web = page.findViewById(R.id.ads_webview);
		assertEquals("http://cms.magazine.example/invite.html", shadowOf(web).getLastLoadedUrl());
		Object bridge = shadowOf(web).getJavascriptInterface("zenmenix");

		String user = (String) call(bridge, "getUserInfo");
		// Logged out, the user info is a JSON string with an empty uid and the channel from
		// preferences.
		assertTrue(user, user.contains("\"uid\": \"\"") && user.contains("\"channel\": \"channel_360\""));
		// a site the page leads to gets no user; back on the page's host, it does
		shadowOf(web).getWebViewClient().onPageStarted(web, "http://other.example/", null);
		assertEquals(null, call(bridge, "getUserInfo"));
		shadowOf(web).getWebViewClient().onPageStarted(web, "http://cms.magazine.example/invite.html", null);
		assertEquals(user, call(bridge, "getUserInfo"));
		call(bridge, "copyInvitationCode", "K7Q2");
		// The copy is posted to the main looper, so the clipboard is read only after idling.
		shadowOf(Looper.getMainLooper()).idle();
		ClipboardManager clipboard = (ClipboardManager) page.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("K7Q2", clipboard.getText().toString());

		// login(1) without a user asks for one and tells the page when it is back
		call(bridge, "login", 1);
		shadowOf(Looper.getMainLooper()).idle();
		Intent login = shadowOf(page).getNextStartedActivityForResult().intent;
		assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
		shadowOf(page).receiveResult(login, Activity.RESULT_OK, new Intent());
		assertEquals("javascript:loginSuccess()", shadowOf(web).getLastLoadedUrl());

		// the scan result goes back to the page as a string
		call(bridge, "qrCodeScan");
		shadowOf(Looper.getMainLooper()).idle();
		Intent scan = shadowOf(page).getNextStartedActivityForResult().intent;
		assertEquals(ZXCaptureActivity.class.getName(), scan.getComponent().getClassName());
		shadowOf(page).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("result", "it's"));
		// The result is quoted for JavaScript: "it's" becomes getCode('it\'s'), so the quote
		// cannot end the string.
		assertEquals("javascript:getCode('it\\'s')", shadowOf(web).getLastLoadedUrl());

		// the invitation's QR image is saved into the pictures folder; without storage only that is said
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		call(bridge, "saveInvitationCode", "http://cms.example/android/showcover/1/1/2/gif");
		// On success the toast gives the saved path after the "图片已保存至" prefix; the path is cut
		// from the last toast and checked for a non-empty file in the ZenmenixWeekly folder.
		Loopers.runUntil(() -> toasts().stream().anyMatch(t -> t.startsWith("图片已保存至")));
		File saved = new File(toasts().get(toasts().size() - 1).substring("图片已保存至".length()));
		assertTrue(saved.length() > 0 && saved.getParentFile().getName().equals("ZenmenixWeekly"));
		ShadowToast.reset();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		call(bridge, "saveInvitationCode", "http://cms.example/android/showcover/1/1/2/gif");
		Loopers.runUntil(() -> toasts().size() > 0);
		// The extra second gives a late second toast time to appear, so the list must hold only
		// the storage message.
		long until = System.currentTimeMillis() + 1000;
		Loopers.runUntil(() -> System.currentTimeMillis() > until);
		assertEquals(Arrays.asList("外部存储不可用"), toasts());

		// share:// prepares the share with the default share image
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "share://");
		File shareImage = new File(page.getCacheDir(), "temp.jpg");
		Loopers.runUntil(() -> shareImage.length() > 0);
		// the invitation is shared from the bridge's own thread, its share prepared on the main thread
		shareImage.delete();
		Executors.newSingleThreadExecutor().submit(() -> call(bridge, "shareInvitationCode", "http://cms.magazine.example/i/K7Q2", "K7Q2")).get();
		Loopers.runUntil(() -> shareImage.length() > 0);

		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "return://");
		assertTrue(page.isFinishing());
	}

	@Test
	public void browserOpenedFromALinkLoadsItUnlessHomeIsOpen() throws Exception {
		Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("http://cms.magazine.example/event.html?from=sms"));
		ZenmenixAdActivity page = launch(ZenmenixAdActivity.class, link);
		// The page is loaded without its query string ("?from=sms" is dropped). The more-actions
		// button is shown, and the user info is given because the host is the page's own.
		assertEquals("http://cms.magazine.example/event.html",
				shadowOf((WebView) page.findViewById(R.id.ads_webview)).getLastLoadedUrl());
		assertTrue(!page.isFinishing());
		assertEquals(View.VISIBLE, page.findViewById(R.id.more_action_layout).getVisibility());
		assertTrue(call(shadowOf((WebView) page.findViewById(R.id.ads_webview)).getJavascriptInterface("zenmenix"), "getUserInfo") != null);
		// a link to another host shows its page, without the user
		page = launch(ZenmenixAdActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("http://other.example/event.html")));
		// For another host the page loads but the bridge gives no user.
		assertEquals(null, call(shadowOf((WebView) page.findViewById(R.id.ads_webview)).getJavascriptInterface("zenmenix"), "getUserInfo"));

		HomeJobsTest.home(5);
		// With home open, a browser link activity finishes at once instead of staying open.
		assertTrue(launch(ZenmenixAdActivity.class, link).isFinishing());
	}
}

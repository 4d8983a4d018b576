/*
 * Robolectric tests that drive the article comment screen against the local server the rule runs,
 * seeding comments through CommentService before the screen opens. Each test reaches the screen
 * the way a reader does: feed row, then article, then comment button, all through openComments.
 * Waiting happens with Loopers.runUntil on the list's adapter counts. Header and footer rows are
 * subtracted from those counts to get the number of comments. A test counts as logged in only
 * after it writes the account's uid and code into AppPreferences; logging in alone is not enough.
 */
package com.zenmenix.weekly.activity;

import static com.zenmenix.weekly.activity.Screens.nextStarted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.zenmenix.weekly.Loopers;
import com.zenmenix.weekly.R;
import com.zenmenix.weekly.adapter.IndexAdapter;
import com.zenmenix.weekly.api.AccountApi;
import com.zenmenix.weekly.api.CommentService;
import com.zenmenix.weekly.api.ServerRule;
import com.zenmenix.weekly.entity.CommentBean;
import com.zenmenix.weekly.entity.CommentInfo;
import com.zenmenix.weekly.entity.LoginInfo;
import com.zenmenix.weekly.prefs.AppPreferences;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Reading and posting comments on a feed article, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class CommentScreenTest {
	/**
	 * The server starts with one account. reset() logs in with that account's mobile and password.
	 */
	@Rule
	public ServerRule server = new ServerRule("users.json",
			"[{\"uid\":\"7\",\"mobile\":\"13900000007\",\"nickname\":\"老读者\",\"password\":\"secret\"}]");

	/**
	 * The account from the login. Its uid, code and nickname seed comments directly and later go
	 * into AppPreferences.
	 */
	private LoginInfo user;

	@Before
	public void reset() throws Exception {
		// Reset comes before the login. After both, the screens still see no stored account: the
		// second test gets the login offer until it writes the prefs itself.
		Screens.reset();
		user = AccountApi.login("13900000007", "secret");
	}

	/** Opens the first feed article as the home list does, then its comments from the comment button; offline: no server after the feed. */
	private TopnewsCommentActivity openComments(boolean offline) throws Exception {
		// The feed is loaded first, so in offline mode only the article and its comments are
		// fetched after the server moves.
		IndexAdapter feed = Screens.feed();
		if (offline) {
			// the server stops, closing its connections, and starts again on a port the app's proxy setting does not name
			server.server.stop();
			server.server.start(0);
		}
		// Opens row 1 as the home list would, recording the article screen's start intent for
		// Screens.start to create.
		feed.openArticle(1);
		Screens.start(IndexArticleActivity.class).findViewById(R.id.button_comment).performClick();
		return Screens.start(TopnewsCommentActivity.class);
	}

	/**
	 * The pull-to-refresh wrapper holds the real ListView. Its adapter count includes header and
	 * footer rows.
	 */
	private static ListView rows(TopnewsCommentActivity screen) {
		return ((PullToRefreshListView) screen.findViewById(R.id.listview_topnews_comments)).getRefreshableView();
	}

	@Test
	@SuppressWarnings("unchecked")
	public void commentsPageByTwentyToTheEndAndAPostOrAPullReloadsTheFirst() throws Exception {
		// Posts 21 comments, one more than a page of 20. Page 1 holds the newest 20 (21 down to 2)
		// and page 2 holds the first one.
		for (int i = 1; i <= 21; i++) {
			CommentService.publishComment("100", "101", "第" + i + "条", user.uid, user.code, user.nickname, "0", 0);
		}
		TopnewsCommentActivity screen = openComments(false);
		ListView list = rows(screen);
		Loopers.runUntil(() -> list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount() == 20);
		// The newest comment comes first, right after the header rows.
		assertEquals("第21条", ((CommentBean) list.getItemAtPosition(list.getHeaderViewsCount())).getCommentContent());
		TextView footer = screen.findViewById(R.id.text_footerview);
		// scrolled to the end: page 2 holds the last one, and paging stops
		int total = list.getAdapter().getCount();
		// Reports the last of total rows as visible (first 0, visible total, of total), which is
		// what makes the screen load the next page.
		shadowOf(list).getOnScrollListener().onScroll(list, 0, total, total);
		Loopers.runUntil(() -> list.getAdapter().getCount() == total + 1);
		assertEquals("没有更多内容...", footer.getText().toString());
		shadowOf(list).getOnScrollListener().onScroll(list, 0, total + 1, total + 1);
		// Another end-of-list scroll. The sleep and looper run give any page load time to land,
		// and the unchanged count shows none was added.
		Thread.sleep(500);
		Loopers.runUntil(() -> true);
		assertEquals(total + 1, list.getAdapter().getCount());
		// a comment posted there reloads the first page with it on top
		AppPreferences prefs = AppPreferences.getInstance();
		// Publishing reads uid and code from AppPreferences, so writing them here stands in for
		// the login screen.
		prefs.setUid(user.uid);
		prefs.setCode(user.code);
		((TextView) screen.findViewById(R.id.edittext_topnews_comments)).setText("第22条");
		screen.findViewById(R.id.button_comment_publish).performClick();
		// After a post, the list holds exactly one page again (count back to total), with the new
		// comment first.
		Loopers.runUntil(() -> list.getAdapter().getCount() == total
				&& "第22条".equals(((CommentBean) list.getItemAtPosition(list.getHeaderViewsCount())).getCommentContent()));
		// pulled (the gesture's end: the library calls the screen's refresh listener)
		PullToRefreshListView pull = screen.findViewById(R.id.listview_topnews_comments);
		// The library keeps its listener in this private field. Reading it by reflection lets the
		// test call onRefresh as the end of a pull gesture does.
		Field listener = PullToRefreshBase.class.getDeclaredField("mOnRefreshListener");
		listener.setAccessible(true);
		((PullToRefreshBase.OnRefreshListener<ListView>) listener.get(pull)).onRefresh(pull);
		Loopers.runUntil(() -> list.getAdapter().getCount() == total);
	}

	@Test
	public void offlineTheCommentListSaysTheNetworkFailed() throws Exception {
		// The comment fetch goes to a port the proxy setting no longer names, so it fails, and the
		// screen's network-failure toast is expected.
		openComments(true);
		Screens.toastShows("网络连接失败，请尝试连接网络后再试");
	}

	@Test
	public void postingNeedsLoginThenPostsRepliesAndReloads() throws Exception {
		CommentService.publishComment("100", "101", "好文", user.uid, user.code, user.nickname, "0", 0);
		TopnewsCommentActivity screen = openComments(false);
		ListView list = rows(screen);
		Loopers.runUntil(() -> list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount() == 1);
		// not logged in, no binding stored: no Sina box, and the login offer leads to LoginActivity
		assertEquals(View.GONE, screen.findViewById(R.id.checkBox_sina).getVisibility());
		screen.findViewById(R.id.button_comment_publish).performClick();
		// In this dialog the negative button is the one that leads on to LoginActivity.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// Runs the main looper so the start request is recorded before nextStarted reads it.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(LoginActivity.class.getName(), nextStarted().getComponent().getClassName());
		// logged in, with a Sina binding stored and no Tencent one
		AppPreferences prefs = AppPreferences.getInstance();
		prefs.setUid(user.uid);
		prefs.setCode(user.code);
		prefs.setNickName(user.nickname);
		// This value makes the screen treat Sina as bound and Tencent as not, as the checks below
		// show.
		prefs.setWeiboId("2:1");
		// Reopened because the screen reads the stored account and binding when it is created.
		screen = openComments(false);
		ListView again = rows(screen);
		CheckBox sina = screen.findViewById(R.id.checkBox_sina);
		CheckBox tencent = screen.findViewById(R.id.checkBox_tecent);
		assertEquals(View.VISIBLE, sina.getVisibility());
		tencent.setChecked(true);
		// Without a Tencent binding, checking the box is undone straight away.
		assertFalse(tencent.isChecked());
		Loopers.runUntil(() -> again.getAdapter().getCount() - again.getHeaderViewsCount() - again.getFooterViewsCount() == 1);
		// reply to the first comment
		again.performItemClick(null, again.getHeaderViewsCount(), 0);
		// Tapping a comment opens a dialog whose first item starts a reply to it.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		((TextView) screen.findViewById(R.id.edittext_topnews_comments)).setText("同意");
		screen.findViewById(R.id.button_comment_publish).performClick();
		Loopers.runUntil(() -> again.getAdapter().getCount() - again.getHeaderViewsCount() - again.getFooterViewsCount() == 2);
		assertTrue(ShadowToast.showedCustomToast("发送成功", R.id.text_mail_toast));
		CommentInfo stored = new CommentService().getComments("100", "101", "1", "20");
		// A reply is stored as its own text followed by "//@", the replied-to nickname, ":" and
		// the original text. The original itself is kept as the reply bean.
		assertEquals("同意//@老读者:好文", stored.rows.get(0).getCommentContent());
		assertEquals("好文", stored.rows.get(0).getReplyBean().getCommentContent());
	}
}

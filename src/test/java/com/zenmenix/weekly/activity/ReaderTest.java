/*
 * Reads a downloaded issue through ArticlePagesActivity under Robolectric. Before each test, the
 * fixtures are prepared, the issue list is fetched from the fake server and issue 1 is downloaded,
 * so every test starts with that issue's files on disk. Some tests then change a file or the saved
 * issue before calling open(). open() builds the activity for magazine 1 and waits for the pager's
 * adapter. page(n) then moves the pager and returns the row adapter of the list tagged
 * "position"+n, which holds the rows of one article page.
 */
package com.zenmenix.weekly.activity;

import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.text.Spanned;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.webkit.WebView;

import com.zenmenix.weekly.Loopers;
import com.zenmenix.weekly.R;
import com.zenmenix.weekly.adapter.ArticleContentListAdapter;
import com.zenmenix.weekly.adapter.MagazineListAdapter;
import com.zenmenix.weekly.api.AccountApi;
import com.zenmenix.weekly.api.CommentService;
import com.zenmenix.weekly.api.MagazineApi;
import com.zenmenix.weekly.api.ServerRule;
import com.zenmenix.weekly.db.DaoHelper;
import com.zenmenix.weekly.entity.ArticleBean;
import com.zenmenix.weekly.entity.ArticleCategoryBean;
import com.zenmenix.weekly.entity.LoginInfo;
import com.zenmenix.weekly.entity.MagazinesListBean;
import com.zenmenix.weekly.prefs.AppPreferences;
import com.zenmenix.weekly.service.DownloadManager;
import com.zenmenix.weekly.utils.ColorLinkSpan;
import com.zenmenix.weekly.utils.MagazinePaths;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Reading a downloaded issue: pages, links, comment count, paywall, cover saving, font size, a missing file. */
@RunWith(RobolectricTestRunner.class)
public class ReaderTest {
	/**
	 * A single user is seeded. The tests that log in do so to post a comment.
	 */
	@Rule
	public ServerRule server = new ServerRule("users.json",
			"[{\"uid\":\"7\",\"mobile\":\"13900000007\",\"nickname\":\"老读者\",\"password\":\"secret\"}]");

	/**
	 * Both fields are set by open(), so page() and the assertions that read them only work after
	 * open() has run.
	 */
	private ArticlePagesActivity activity;
	private ViewPager pager;

	@Before
	public void downloadIssue() throws Exception {
		// Runs before every test, so each test gets a fresh copy of issue 1 that it may alter
		// before opening it.
		Downloads.prepare();
		MagazineApi.requestMagazines("", "");
		Downloads.download(1);
	}

	private void open() throws Exception {
		activity = Robolectric.buildActivity(ArticlePagesActivity.class,
				new Intent().putExtra("magazineId", 1L)).setup().get();
		pager = (ViewPager) activity.findViewById(R.id.article_pager);
		// The pager gets its adapter only after the issue has loaded, so waiting for it means the
		// pages exist.
		Loopers.runUntil(() -> pager.getAdapter() != null);
	}

	private ArticleContentListAdapter page(int position) throws Exception {
		pager.setCurrentItem(position);
		// The pager creates its pages lazily around the current item. The wait ends when the list
		// for that position exists and carries its tag, and that list's adapter is returned.
		Loopers.runUntil(() -> pager.findViewWithTag("position" + position) != null);
		return (ArticleContentListAdapter) ((ListView) pager.findViewWithTag("position" + position)).getAdapter();
	}

	@Test
	public void readsCoverContentsArticlesLinksAndVideo() throws Exception {
		LoginInfo user = AccountApi.login("13900000007", "secret");
		// A comment is posted on article 1001 before opening, so the count fetched later for that
		// article is 1.
		CommentService.publishComment("100", "1001", "好文", user.uid, user.code, user.nickname, "0", 0);
		open();
		// Item 0 is the cover and item 1 is the contents list, so the article pages take items 2
		// to 4.
		assertEquals(5, pager.getAdapter().getCount());
		assertNotNull(pager.findViewById(R.id.magazine_cover));
		// contents: the cover story link, two category headers, one article under each
		ListView contents = (ListView) pager.findViewWithTag("position1");
		// Row 0 is the cover story. Clicking it moves the pager to that story's article at item 2.
		assertEquals(5, contents.getAdapter().getCount());
		contents.performItemClick(null, 0, 0);
		assertEquals(2, pager.getCurrentItem());

		ArticleContentListAdapter article = page(2);
		// header, text, image, text, paging
		assertEquals(5, article.getCount());
		ListView list = (ListView) pager.findViewWithTag("position2");
		// Rows are built by calling getView with no view to reuse, so each call inflates a new row
		// whose text can be read directly.
		assertEquals("城市的早晨", ((TextView) article.getView(0, null, list).findViewById(R.id.article_title_text)).getText().toString());
		View image = article.getView(2, null, list);
		assertEquals(View.VISIBLE, image.findViewById(R.id.article_image_item).getVisibility());
		assertEquals("清晨的街道", ((TextView) image.findViewById(R.id.article_image_text)).getText().toString());
		// the comment count is fetched once the page has shown for a second
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		Loopers.runUntil(() -> "1".equals(((TextView) activity.findViewById(R.id.comment_count)).getText().toString()));
		// and the page view is counted
		Loopers.runUntil(() -> server.census().length() > 0);
		// The page-view request names the article shown by its entity_id, here 1001.
		assertTrue(server.census().contains("\"entity_id\":\"1001\""));

		// the second page: every mention of the related article's title is a link to it
		article.getView(4, null, list).findViewById(R.id.article_paging_next).performClick();
		TextView text = (TextView) article.getView(1, null, list).findViewById(R.id.article_text_item);
		ColorLinkSpan[] links = ((Spanned) text.getText()).getSpans(0, text.length(), ColorLinkSpan.class);
		// Two mentions give two spans, ordered by their start positions. Clicking the later one
		// still opens the related article at item 3.
		assertEquals(2, links.length);
		assertTrue(((Spanned) text.getText()).getSpanStart(links[1]) > ((Spanned) text.getText()).getSpanStart(links[0]));
		links[1].onClick(text);
		assertEquals(3, pager.getCurrentItem());

		pager.setCurrentItem(4);
		// The last item holds a web view that loads asynchronously, so the wait covers both the
		// view and its first loaded URL.
		Loopers.runUntil(() -> pager.findViewById(R.id.ads_webview) != null
				&& shadowOf((WebView) pager.findViewById(R.id.ads_webview)).getLastLoadedUrl() != null);
		assertTrue(shadowOf((WebView) pager.findViewById(R.id.ads_webview)).getLastLoadedUrl().endsWith("/1004/iphone_v.html"));
	}

	@Test
	public void pagingForthAndBackShowsEachPagesButtonsAndTheFirstPagesSummaryAgain() throws Exception {
		open();
		ArticleContentListAdapter article = page(2);
		ListView list = (ListView) pager.findViewWithTag("position2");
		// the list hands its rows back on each page of the four
		View header = article.getView(0, null, list);
		// Row 4 is the paging row of the first page. It is passed back as convertView below, as a
		// recycling list would do.
		View paging = article.getView(4, null, list);
		for (int i = 1; i < 4; i++) {
			paging.findViewById(R.id.article_paging_next).performClick();
			// Reusing the same paging view shows that it is rebound for each page: prev is visible
			// on pages 2 to 4, and next only up to page 3 (i < 3).
			paging = article.getView(article.getCount() - 1, paging, list);
			assertEquals(View.VISIBLE, paging.findViewById(R.id.article_paging_prev).getVisibility());
			assertEquals(i < 3 ? View.VISIBLE : View.GONE, paging.findViewById(R.id.article_paging_next).getVisibility());
		}
		header = article.getView(0, header, list);
		// On any page after the first, the header hides the summary.
		assertEquals(View.GONE, header.findViewById(R.id.article_summary_text).getVisibility());
		// Three prev clicks lead back from page 4 to page 1, where the summary is shown again.
		for (int i = 0; i < 3; i++) {
			paging.findViewById(R.id.article_paging_prev).performClick();
		}
		header = article.getView(0, header, list);
		assertEquals(View.VISIBLE, header.findViewById(R.id.article_summary_text).getVisibility());
	}

	@Test
	public void contentsListAnArticleWhoseCategoryIdIsNoNumberUnderCategoryZero() {
		// The category's id is left unset and the article's categoryid is not a number. A count of
		// three (cover story row, header, article) shows that the article is listed under that
		// category.
		ArticleCategoryBean zero = new ArticleCategoryBean();
		zero.categoryName = "专栏";
		ArticleBean column = new ArticleBean();
		column.title = "读者来信";
		column.categoryid = "专栏";
		// the cover story row, the category's header, the article
		assertEquals(3, new MagazineListAdapter(RuntimeEnvironment.getApplication(), new MagazinesListBean(),
				Arrays.asList(zero), Arrays.asList(column)).getCount());
	}

	@Test
	public void issueNotBoughtShowsFreeArticlesWholeAndOthersAsPreview() throws Exception {
		MagazinesListBean issue = MagazineApi.findMagazine(1);
		// Saving the issue as not free before open() makes the pager build preview pages.
		issue.isfree = "0";
		new DaoHelper<MagazinesListBean>(MagazinesListBean.class).save(issue);
		open();
		// Article 2 keeps all five rows, so it is still shown whole.
		assertEquals(5, page(2).getCount());
		ArticleContentListAdapter locked = page(3);
		// header, the first paragraph, the subscribe tip
		assertEquals(3, locked.getCount());
		View tip = locked.getView(2, null, (ListView) pager.findViewWithTag("position3"));
		assertEquals(View.VISIBLE, tip.findViewById(R.id.tips_user_pay_layout).getVisibility());
		tip.findViewById(R.id.btn_tip_subscribe).performClick();
		// With nobody logged in, subscribe starts login and passes the issue id as a string extra.
		Intent login = shadowOf(activity).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
		assertEquals("1", login.getStringExtra("partread_magazineid"));

		// once paid, the pages load again in full
		issue.isfree = "1";
		new DaoHelper<MagazinesListBean>(MagazinesListBean.class).save(issue);
		Object before = pager.getAdapter();
		activity.sendBroadcast(new Intent("支付成功"));
		// The wait compares adapter identity, because the rebuild replaces the adapter rather than
		// changing it.
		Loopers.runUntil(() -> pager.getAdapter() != before);
		// The formerly locked page now has four rows instead of three.
		assertEquals(4, page(3).getCount());
	}

	@Test
	public void savesTheCoverAndChangesTheFontSize() throws Exception {
		open();
		// The download button saves the cover into a folder under the public pictures directory,
		// and exactly one non-empty file is expected there.
		activity.findViewById(R.id.button_download).performClick();
		File saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "MorningLight");
		assertEquals(1, saved.list().length);
		assertTrue(saved.listFiles()[0].length() > 0);

		ArticleContentListAdapter article = page(2);
		activity.findViewById(R.id.button_font).performClick();
		// The big-font choice stores "3", and a newly fetched text row uses 24sp, converted to
		// pixels by scaledDensity.
		ShadowDialog.getLatestDialog().findViewById(R.id.font_big_btn).performClick();
		assertEquals("3", AppPreferences.getInstance().getFontSize());
		TextView text = (TextView) article.getView(1, null, (ListView) pager.findViewWithTag("position2")).findViewById(R.id.article_text_item);
		assertEquals(24f * activity.getResources().getDisplayMetrics().scaledDensity, text.getTextSize(), 0.01f);
	}

	@Test
	public void aPageWhoseArticleTagIsNotClosedIsSkipped() throws Exception {
		File cut = new File(MagazinePaths.getInstance().getMagazineDir(1), "1001/article_1.html");
		// Overwriting article_1.html with an article tag that is never closed makes the reader
		// skip that file when it builds the pages.
		Files.write(cut.toPath(), "<html><body><article><div>本期的创刊词".getBytes(StandardCharsets.UTF_8));
		open();
		// the page after the first is the third file's
		ArticleContentListAdapter article = page(2);
		ListView list = (ListView) pager.findViewWithTag("position2");
		article.getView(4, null, list).findViewById(R.id.article_paging_next).performClick();
		TextView text = (TextView) article.getView(1, null, list).findViewById(R.id.article_text_item);
		assertEquals("第一班地铁开出车库。", text.getText().toString().trim());
	}

	@Test
	public void aMissingFileMakesTheIssueDownloadableAgain() throws Exception {
		File dir = new File(MagazinePaths.getInstance().getMagazineDir(1));
		// Deleting one file of article 1002 makes opening the issue delete the whole issue
		// directory and leave no download queued, so the issue can be downloaded again.
		new File(dir, "1002/article.json").delete();
		open();
		assertFalse(dir.exists());
		assertTrue(DownloadManager.getInstance().downloads.isEmpty());
	}
}

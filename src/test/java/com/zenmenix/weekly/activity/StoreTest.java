/*
 * Drives the store list of MagazinesGridViewActivity against ServerRule data. The first test lists
 * the issues, downloads issue 1 after the off-wifi confirmation and opens it in the reader. The
 * second covers a download id passed in the intent, the year filter, the login prompt for an issue
 * not bought, and pull-to-refresh. Downloads.prepare runs before each test, and
 * Downloads.runService is called by hand to run a queued download. Rows are found by title through
 * row, which only sees rows currently laid out.
 */
package com.zenmenix.weekly.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.zenmenix.weekly.Loopers;
import com.zenmenix.weekly.R;
import com.zenmenix.weekly.api.MagazineApi;
import com.zenmenix.weekly.api.ServerRule;
import com.zenmenix.weekly.service.DownloadManager;
import com.zenmenix.weekly.utils.MagazinePaths;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The store: issue list from the server, a download off wifi, then reading it. */
@RunWith(RobolectricTestRunner.class)
public class StoreTest {
	@Rule
	public ServerRule server = new ServerRule();

	@Before
	public void reset() throws Exception {
		Downloads.prepare();
	}

	/**
	 * Matches text_title exactly; returns null when no laid-out row has that title.
	 */
	static View row(ListView list, String title) {
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView text = (TextView) list.getChildAt(i).findViewById(R.id.text_title);
			if (text != null && title.equals(text.getText().toString())) {
				return list.getChildAt(i);
			}
		}
		return null;
	}

	@Test
	public void storeListsIssuesDownloadsOneAndOpensIt() throws Exception {
		MagazinesGridViewActivity activity = Robolectric.buildActivity(MagazinesGridViewActivity.class).setup().get();
		ListView list = (ListView) activity.storeFragment.getView().findViewById(android.R.id.list);
		Loopers.runUntil(() -> row(list, "创刊号") != null);
		// Tapping the cover of an issue that is not yet downloaded starts the download flow.
		row(list, "创刊号").findViewById(R.id.image_maga).performClick();
		// off wifi the download waits for a confirmation
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The confirmation queues the download in the manager; the service that carries it out
		// only runs once Downloads.runService is called.
		Loopers.runUntil(() -> !DownloadManager.getInstance().downloads.isEmpty());
		Downloads.runService();
		// A status of 200 marks the download as finished; the catalog file for issue 1 must exist
		// at that point.
		Loopers.runUntil(() -> DownloadManager.getInstance().downloads.get(0).mStatus == 200);
		assertTrue(new File(MagazinePaths.getInstance().getCatalogPath(1)).exists());
		// the download thread sends the success broadcast just after it sets the status
		Loopers.runUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
				.anyMatch(sent -> "杂志下载成功".equals(sent.getAction())));
		// Once the broadcast has arrived the row hides its state icon, and a second tap on the
		// cover starts the reader with magazineId 1 as a long extra.
		Loopers.runUntil(() -> row(list, "创刊号").findViewById(R.id.image_state).getVisibility() == View.GONE);
		row(list, "创刊号").findViewById(R.id.image_maga).performClick();
		Intent read = shadowOf(activity).getNextStartedActivity();
		assertEquals(ArticlePagesActivity.class.getName(), read.getComponent().getClassName());
		assertEquals(1L, read.getLongExtra("magazineId", 0));
	}

	/**
	 * A downloadMagazineId extra of "1" is expected to queue issue 1 without any tap. The issue
	 * list is requested first because the screen relies on the list the home screen would have
	 * loaded.
	 */
	@Test
	@Config(qualifiers = "h200dp") // a screen shorter than one row, so the list can scroll to any issue
	public void pushedDownloadYearFilterAndSubscribe() throws Exception {
		// the home screen has loaded the issue list
		MagazineApi.requestMagazines("", "");
		MagazinesGridViewActivity activity = Robolectric.buildActivity(MagazinesGridViewActivity.class,
				new Intent().putExtra("downloadMagazineId", "1")).setup().get();
		Loopers.runUntil(() -> !DownloadManager.getInstance().downloads.isEmpty());
		assertEquals(1L, DownloadManager.getInstance().downloads.get(0).mId);

		ListView list = (ListView) activity.storeFragment.getView().findViewById(android.R.id.list);
		TextView year = (TextView) activity.findViewById(R.id.text_year);
		// The newest year, 2026, is shown first. The popup lists two years, and picking the
		// second, 2025, closes the popup and scrolls the list.
		Loopers.runUntil(() -> "2026".equals(year.getText().toString()) && row(list, "城市的夜晚") != null);
		activity.findViewById(R.id.button_year).performClick();
		assertTrue(MagazinesGridViewActivity.yearPopup.isShowing());
		ListView years = (ListView) MagazinesGridViewActivity.yearPopup.getContentView().findViewById(R.id.yearlist);
		assertEquals(2, years.getAdapter().getCount());
		years.getAdapter().getView(1, null, years).findViewById(R.id.text_year).performClick();
		Loopers.runUntil(() -> "2025".equals(year.getText().toString()) && !MagazinesGridViewActivity.yearPopup.isShowing());
		// The expected first visible position counts ListView headers: with one header view it is
		// 3, the third data row.
		Loopers.runUntil(() -> list.getFirstVisiblePosition() == 2 + list.getHeaderViewsCount());

		// an issue not bought: subscribing asks to log in first
		list.setSelection(0);
		Loopers.runUntil(() -> row(list, "城市的夜晚") != null);
		// The store button on an issue that is not bought starts LoginActivity with the issue id
		// "3" as the partread_magazineid string extra.
		row(list, "城市的夜晚").findViewById(R.id.btn_store).performClick();
		Intent login = shadowOf(activity).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
		assertEquals("3", login.getStringExtra("partread_magazineid"));

		// pulling the list down asks the server again
		File issues = new File(server.data, "issues.json");
		// Renaming one title in the server's file lets the test tell a refreshed list from the old
		// one.
		Files.write(issues.toPath(), new String(Files.readAllBytes(issues.toPath()), StandardCharsets.UTF_8)
				.replace("城市的夜晚", "城市的清晨").getBytes(StandardCharsets.UTF_8));
		View pull = activity.storeFragment.getView().findViewById(R.id.store_list);
		long t = SystemClock.uptimeMillis();
		// A pull-down on the refreshable list: down at y = 5, fifteen moves from 20 to 300 in 20
		// px steps, then release at 300. The new title appearing shows the list was requested
		// again.
		pull.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 5, 0));
		for (int y = 20; y <= 300; y += 20) {
			pull.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, 50, y, 0));
		}
		pull.dispatchTouchEvent(MotionEvent.obtain(t, t + 400, MotionEvent.ACTION_UP, 50, 300, 0));
		Loopers.runUntil(() -> row(list, "城市的清晨") != null);
	}
}

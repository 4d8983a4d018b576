package com.zenmenix.weekly.store;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.zenmenix.weekly.Loopers;
import com.zenmenix.weekly.R;
import com.zenmenix.weekly.activity.ArticlePagesActivity;
import com.zenmenix.weekly.activity.MagazinesGridViewActivity;
import com.zenmenix.weekly.api.AccountApi;
import com.zenmenix.weekly.api.MagazineApi;
import com.zenmenix.weekly.api.ServerRule;
import com.zenmenix.weekly.db.DaoHelper;
import com.zenmenix.weekly.entity.ArticleBean;
import com.zenmenix.weekly.entity.LoginInfo;
import com.zenmenix.weekly.prefs.AppPreferences;
import com.zenmenix.weekly.service.DownloadManager;
import com.zenmenix.weekly.utils.MagazinePaths;

import java.io.File;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** The shelf: bought and free issues, reading a downloaded one, deleting it in edit mode. */
@RunWith(RobolectricTestRunner.class)
public class ShelfTest {
	@Rule
	public ServerRule server = new ServerRule("users.json",
			"[{\"uid\":\"7\",\"mobile\":\"13900000007\",\"nickname\":\"老读者\",\"password\":\"secret\","
					+ "\"records\":[{\"starttime\":1767225600,\"endtime\":1767225600,\"type\":1}]}]");

	@Before
	public void boughtIssueTwoAndDownloadedIssueOne() throws Exception {
		Statics.reset();
		LoginInfo user = AccountApi.login("13900000007", "secret");
		AppPreferences.getInstance().setUid(user.uid);
		AppPreferences.getInstance().setCode(user.code);
		MagazineApi.requestMagazines(user.uid, user.code);
		Statics.download(1);
	}

	private static ListView shelf(MagazinesGridViewActivity activity) {
		// the pager's other list than the store's
		ViewGroup pager = (ViewGroup) activity.findViewById(R.id.bookViewPager);
		for (int i = 0; i < pager.getChildCount(); i++) {
			if (pager.getChildAt(i) != activity.storeFragment.getView()) {
				return (ListView) pager.getChildAt(i).findViewById(android.R.id.list);
			}
		}
		return null;
	}

	private static int rows(ListView list) {
		int n = 0;
		for (int i = 0; i < list.getChildCount(); i++) {
			n += list.getChildAt(i).findViewById(R.id.tv_bookshelf_item_magazine_title) != null ? 1 : 0;
		}
		return n;
	}

	private static View row(ListView list, String title) {
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView text = (TextView) list.getChildAt(i).findViewById(R.id.tv_bookshelf_item_magazine_title);
			if (text != null && title.equals(text.getText().toString())) {
				return list.getChildAt(i);
			}
		}
		return null;
	}

	@Test
	public void shelfListsOwnedIssuesReadsAndDeletes() throws Exception {
		MagazinesGridViewActivity activity = Robolectric.buildActivity(MagazinesGridViewActivity.class).setup().get();
		activity.findViewById(R.id.button_shelf).performClick();
		ListView list = shelf(activity);
		// the free issue and the bought one, not issue 3
		Loopers.runUntil(() -> rows(list) == 2 && row(list, "冬天的河") != null && row(list, "创刊号") != null);
		row(list, "创刊号").findViewById(R.id.iv_bookshelf_item_magazine_cover).performClick();
		Intent read = shadowOf(activity).getNextStartedActivity();
		assertEquals(ArticlePagesActivity.class.getName(), read.getComponent().getClassName());
		assertEquals(1L, read.getLongExtra("magazineId", 0));

		// edit mode lists the downloaded issues only
		activity.findViewById(R.id.button_delete).performClick();
		Loopers.runUntil(() -> rows(list) == 1 && row(list, "创刊号") != null);
		row(list, "创刊号").findViewById(R.id.checkbox_bookshelf_item_magazine_delete).performClick();
		activity.findViewById(R.id.delete_layout).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		File dir = new File(MagazinePaths.getInstance().getMagazineDir(1));
		Loopers.runUntil(() -> !dir.exists() && rows(list) == 0);
		assertNull(MagazineApi.findMagazine(1).element);
		assertEquals(0, DownloadManager.getInstance().downloads.size());
		assertFalse(dir.getParentFile().list().length > 0);
	}
}

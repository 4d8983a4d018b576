package com.zenmenix.weekly;

import com.zenmenix.weekly.db.CenturyDatabaseHelper;
import com.zenmenix.weekly.db.DaoHelper;
import com.zenmenix.weekly.entity.AdsBean;
import com.zenmenix.weekly.activity.Screens;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ZenmenixWeeklyTest {

	@Before
	public void reset() throws Exception {
		Screens.reset();
	}

	@Test
	public void startCreatesTheDatabaseAndLoadsTheAds() {
		ZenmenixWeekly app = (ZenmenixWeekly) RuntimeEnvironment.getApplication();
		assertTrue(CenturyDatabaseHelper.getInstance().getWritableDatabase().isOpen());
		AdsBean ad = new AdsBean();
		ad.id = "1";
		ad.jump_url = "http://ads.example/start";
		new DaoHelper<AdsBean>(AdsBean.class).save(ad);

		app.onCreate();

		assertEquals("http://ads.example/start", ZenmenixWeekly.adsMap.get("1").jump_url);
	}
}

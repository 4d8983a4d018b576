package com.zenmenix.weekly.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zenmenix.weekly.ZenmenixWeekly;
import com.zenmenix.weekly.db.DaoHelper;
import com.zenmenix.weekly.entity.AdsBean;
import com.zenmenix.weekly.entity.BookRecordInfo;
import com.zenmenix.weekly.entity.CensusBean;
import com.zenmenix.weekly.entity.CommentInfo;
import com.zenmenix.weekly.entity.GoodsInfo;
import com.zenmenix.weekly.entity.LoginInfo;
import com.zenmenix.weekly.entity.MagazinesListBean;
import com.zenmenix.weekly.entity.ReaderCodeInfo;
import com.zenmenix.weekly.activity.Screens;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Rule;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Issues, comments, reader codes, goods and statistics against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class ContentApiTest {
	@Rule
	public ServerRule server = new ServerRule(
			"users.json", "[{\"uid\":\"7\",\"mobile\":\"13900000007\",\"nickname\":\"老读者\",\"password\":\"secret\","
					+ "\"records\":[{\"starttime\":1767225600,\"endtime\":1767225600,\"type\":1}]}]",
			"readercodes.json", "{\"ABCDEFGHIJKLMNO\":{\"starttime\":1767830400,\"endtime\":1799366400,\"magazine_type\":\"周刊\",\"type\":\"2\"}}");

	@Before
	public void reset() throws Exception {
		Screens.reset();
	}

	private LoginInfo login() {
		return AccountApi.login("13900000007", "secret");
	}

	@Test
	public void issueListFillsTheTableAndMarksPurchasedIssues() {
		LoginInfo user = login();
		assertEquals(3, MagazineApi.requestMagazines(user.uid, user.code).rows.size());
		assertEquals(3, new DaoHelper<MagazinesListBean>(MagazinesListBean.class).queryAll().size());
		assertTrue(MagazineApi.isPurchased("2"));
		assertFalse(MagazineApi.isPurchased("3"));
		// a wrong session code sees no purchase
		MagazineApi.requestMagazines(user.uid, "bad");
		assertFalse(MagazineApi.isPurchased("2"));
	}

	@Test
	public void homeFeedAndAdsAreCached() {
		IndexRepository.prefetch();
		assertEquals("订阅全年", ZenmenixWeekly.adsMap.get("2").index_title);
		assertEquals(3, new DaoHelper<AdsBean>(AdsBean.class).queryAll().size());
		assertEquals(4, IndexRepository.loadIndex(false).rows.size());
		assertEquals("河口的冬天", IndexRepository.loadIndex(true).rows.get(1).index_title);
		assertEquals("<div>末班车之后，另一种公交开始运行。</div><div>司机说，夜里的乘客大多刚下班。另见编辑部的一天和本刊网站。</div>",
				new ArticleService().getArticle("101").content);
	}

	@Test
	public void commentPublishThenList() {
		LoginInfo user = login();
		assertFalse(CommentService.publishComment("100", "101", "好文", "7", "bad", "", "0", 0).success);
		assertTrue(CommentService.publishComment("100", "101", "好文", user.uid, user.code, user.nickname, "0", 0).success);
		assertTrue(CommentService.publishComment("100", "101", "同意", user.uid, user.code, user.nickname, "1", 0).success);
		CommentInfo list = new CommentService().getComments("100", "101", "1", "20");
		assertEquals(2, list.record_count);
		assertEquals("同意", list.rows.get(0).getCommentContent());
		assertEquals("好文", list.rows.get(0).getReplyBean().getCommentContent());
		assertEquals(0, CommentApi.getCommentInfo("101", "103").record_count);
	}

	@Test
	public void readerCodeUsedTwice() {
		LoginInfo user = login();
		ReaderCodeInfo first = ReaderCodeApi.fetchReaderCode("ABCDEFGHIJKLMNO", user.uid, user.code);
		assertEquals(1767830400L, first.readerCodeBean.starttime);
		ReaderCodeInfo again = ReaderCodeApi.fetchReaderCode("ABCDEFGHIJKLMNO", user.uid, user.code);
		assertEquals(0, again.readerCodeBean.starttime);
		assertEquals("读者编号已被使用", again.msg);
		BookRecordInfo records = BookRecordApi.fetchBookRecords(user.uid, user.code);
		assertEquals(2, records.list.size());
		MagazineApi.requestMagazines(user.uid, user.code);
		assertTrue(MagazineApi.isPurchased("3"));
	}

	@Test
	public void goodsPerChannel() {
		GoodsInfo web = new GoodsInfoFetcher().getGoodsInfo("web", true);
		assertEquals(0, web.userpaymode);
		assertEquals("http://shop.magazine.example/index.php/pay", web.payurl);
		GoodsInfo other = new GoodsInfoFetcher().getGoodsInfo("any", true);
		assertEquals(1, other.userpaymode);
		assertEquals(2, other.list.size());
	}

	@Test
	public void statisticsUploadEmptiesTheQueue() throws Exception {
		DaoHelper<CensusBean> dao = new DaoHelper<CensusBean>(CensusBean.class);
		for (String time : new String[] { "1", "2" }) {
			CensusBean bean = new CensusBean();
			bean.log_time = time;
			bean.entity_id = "101";
			dao.save(bean);
		}
		CensusUploader.upload("{}", "web");
		assertEquals(0, dao.queryAll().size());
		List<String> log = Files.readAllLines(new File(server.data, "census.log").toPath());
		assertEquals(3, log.size());
	}
}

/*
 * Feeds the home list: row 0 shows the current cover magazine, row 1 a fixed header layout, and
 * every later row one article, with ad slots on the first and fifth article rows. Articles arrive
 * through replaceItems and the magazine through setMagazine. getView binds each row and attaches
 * click handlers that open video, image-set, article or ad screens and upload visit statistics.
 * openArticle repeats the article click path for a one-based index given from outside the list,
 * and onDownloadUpdate refreshes the list once the cover magazine's download succeeds.
 */
package com.zenmenix.weekly.adapter;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zenmenix.weekly.ZenmenixWeekly;
import com.zenmenix.weekly.R;
import com.zenmenix.weekly.activity.ArticleImageActivity;
import com.zenmenix.weekly.activity.ArticleVideoActivity;
import com.zenmenix.weekly.activity.ZenmenixAdActivity;
import com.zenmenix.weekly.activity.GoodsListPayActivity;
import com.zenmenix.weekly.activity.IndexArticleActivity;
import com.zenmenix.weekly.activity.LoginActivity;
import com.zenmenix.weekly.activity.MagazinesGridViewActivity;
import com.zenmenix.weekly.api.CensusUploader;
import com.zenmenix.weekly.entity.AdsBean;
import com.zenmenix.weekly.entity.ArticleSlideShow;
import com.zenmenix.weekly.entity.CensusBean;
import com.zenmenix.weekly.entity.DownloadBean;
import com.zenmenix.weekly.entity.IndexBean;
import com.zenmenix.weekly.entity.MagazinesListBean;
import com.zenmenix.weekly.prefs.AppPreferences;
import com.zenmenix.weekly.service.DownloadManager;
import com.zenmenix.weekly.service.HttpStatus;
import com.zenmenix.weekly.utils.CoverLoadTask;
import com.zenmenix.weekly.utils.CoverUrlBuilder;
import com.zenmenix.weekly.utils.DateFormatUtils;
import com.zenmenix.weekly.utils.ImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

public class IndexAdapter extends BaseAdapter {

	/**
	 * Row kinds follow position: 0 is the magazine row, 1 the top header, 2 and above are
	 * articles, so viewTypeCount works out to 3.
	 */
	private static final int typeMagazine = 0;// 封面雜誌
	private static final int typeTop = 1;// 頂部
	private static final int typeItem = 2;// 文章列表
	private static final int viewTypeCount = typeItem + 1;
	private Context context;
	private ArrayList<IndexBean> items;
	private MagazinesListBean magazine;// 封面雜誌物件
	private AppPreferences account;// 帳號物件

	public IndexAdapter(Context context) {
		this.context = context;
		items = new ArrayList<IndexBean>();
		account = AppPreferences.getInstance();
	}

	@Override
	public int getCount() {
		// The two header rows are always counted, even with no articles.
		return items.size() + 2;
	}

	/**
	 * Removes the two header rows from the list position: position 2 gives items[0]. Positions 0
	 * and 1 become -2 and -1 and return null, and position items.size()+2 is past the end and also
	 * returns null.
	 */
	public IndexBean getBean(int position) {
		position = position - 2;
		if (items.size() > position && position >= 0) {
			return items.get(position);
		} else {
			return null;
		}
	}

	@Override
	public Object getItem(int position) {
		return getBean(position);
	}

	@Override
	public int getItemViewType(int pos) {
		return pos == 0 ? typeMagazine : (pos == 1 ? typeTop : typeItem);
	}

	@Override
	public int getViewTypeCount() {
		return viewTypeCount;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Replaces rather than appends; the elements are copied into this adapter's own list, so later
	 * changes to the argument list are not reflected.
	 */
	public void replaceItems(List<IndexBean> items) {
		this.items.clear();
		this.items.addAll(items);
		notifyDataSetChanged();
	}

	public ArrayList<IndexBean> getItems() {
		return items;
	}

	/**
	 * Does not call notifyDataSetChanged, so the magazine row shows the new value only on the next
	 * refresh.
	 */
	public void setMagazine(MagazinesListBean magazine) {
		this.magazine = magazine;
	}

	public void clear() {
		this.items.clear();
		this.notifyDataSetChanged();
	}

	/**
	 * 總刊數據更新
	 * 
	 * @param download
	 * @param listView
	 */
	public void onDownloadUpdate(final DownloadBean download, ListView listView) {

		// Nothing happens without a magazine or with an empty id, and a non-numeric id makes
		// Long.valueOf throw NumberFormatException. Only a successful download whose mId equals
		// that id triggers a refresh; other statuses and other magazines are ignored.
		if (magazine != null && !magazine.id.equals("")) {
			long id = Long.valueOf(magazine.id);
			if (download.mId == id && download.mStatus == HttpStatus.STATUS_SUCCESS) {
				// 完成下載 重整所有資料
				notifyDataSetChanged();
			}
		}

	}

	@Override
	public View getView(final int position, final View convertView, final ViewGroup parent) {
		final IndexBean item = getBean(position);
		IndexViewHolder holder = null;
		View itemView;
		// The layout is chosen by position kind, and only that kind's holder fields are looked up;
		// the header at position 1 gets an empty holder.
		if (convertView == null) {
			holder = new IndexViewHolder();
			switch (position) {
			case 0:
				itemView = LayoutInflater.from(context).inflate(R.layout.item_index_magazine, null);
				holder.coverImage = (ImageView) itemView.findViewById(R.id.iv_first_page_magazine_cover);
				holder.downloadStateImage = (ImageView) itemView.findViewById(R.id.iv_first_page_magazine_down_state);
				holder.magazineTitle = (TextView) itemView.findViewById(R.id.tv_first_page_magazine_title);
				holder.publicationTime = (TextView) itemView.findViewById(R.id.tv_first_page_magazine_publication_time);
				holder.publicationNumber = (TextView) itemView.findViewById(R.id.tv_first_page_magazine_publication_number);
				holder.storeButton = (Button) itemView.findViewById(R.id.btn_first_page_magazine_store);
				holder.bookButton = (Button) itemView.findViewById(R.id.btn_first_page_magazine_book);
				break;
			case 1:
				itemView = LayoutInflater.from(context).inflate(R.layout.item_index_top, null);
				break;
			default:
				itemView = LayoutInflater.from(context).inflate(R.layout.item_index, null);
				holder.newsImage = (ImageView) itemView.findViewById(R.id.iv_item_first_page_news);
				holder.videoFlag = (ImageView) itemView.findViewById(R.id.iv_item_first_page_news_video_flag);
				holder.multiImageFlag = (ImageView) itemView.findViewById(R.id.iv_item_first_page_news_ismanyimage_flag);
				holder.newsSummary = (TextView) itemView.findViewById(R.id.tv_item_first_page_news_summary);
				holder.newsTitle = (TextView) itemView.findViewById(R.id.tv_item_first_page_news_title);
				holder.adsLayout = itemView.findViewById(R.id.ads_layout);
				holder.firstAdLayout = itemView.findViewById(R.id.first_ad_layout);
				holder.firstAdImage = (ImageView) itemView.findViewById(R.id.iv_first_ad);
				holder.firstAdTitle = (TextView) itemView.findViewById(R.id.tv_title_first_ad);
				holder.secondAdLayout = itemView.findViewById(R.id.second_ad_layout);
				holder.secondAdImage = (ImageView) itemView.findViewById(R.id.iv_second_ad);
				holder.secondAdTitle = (TextView) itemView.findViewById(R.id.tv_title_second_ad);
				holder.secondAdSummary = (TextView) itemView.findViewById(R.id.tv_summary_second_ad);
				break;
			}
			itemView.setTag(holder);
		} else {
			itemView = convertView;
			holder = (IndexViewHolder) itemView.getTag();
		}

		// Binding runs on every call, fresh or recycled, so each branch sets the visibility and
		// listeners it uses again.
		switch (position) {
		case 0:
			if (magazine != null && !magazine.id.equals("")) {

				// publication_time is parsed as a number and multiplied by 1000 before formatting,
				// and a non-numeric value throws NumberFormatException. Only screens wider than
				// 480 and taller than 800 get the whole date; smaller ones get it with its first
				// five characters removed.
				String date = DateFormatUtils.formatDate(Long.valueOf(magazine.publication_time) * 1000);

				holder.magazineTitle.setText(magazine.cover_title);
				// 判断是否为大屏
				if (ZenmenixWeekly.screenWidth > 480 && ZenmenixWeekly.screenHeight > 800) {
					/* 为大屏显示的日期格式 */
					holder.publicationTime.setText(date);
				} else {
					/* 为小屏显示的日期格式 */
					holder.publicationTime.setText(date.substring(5));
				}
				// The issue label takes the first four characters of the formatted date, then 年 第,
				// the stage number and 期.
				holder.publicationNumber.setText(new StringBuffer().append(date.subSequence(0, 4)).append("年 第")
						.append(magazine.stage_number).append("期").toString());
				String coverUrl = CoverUrlBuilder.getInstance().buildCoverUrl(magazine.id, 2, 1);

				// A new CoverLoadTask is started on every bind of this row.
				new CoverLoadTask(holder.coverImage, magazine.id, coverUrl, context).execute();
				// 已登入且有閱讀權限，或為免費雜誌
				if ((!TextUtils.isEmpty(magazine.power) && !magazine.power.equals("0")
						&& !TextUtils.isEmpty(account.getUid()))
						|| (!TextUtils.isEmpty(magazine.isfree) && !magazine.isfree.equals("0"))) {

					// Reached when power is non-empty and not "0" with a non-empty user id, or
					// when isfree is non-empty and not "0". The loop walks a copy of the manager's
					// downloads, so changes to that list while it runs do not affect it.
					List<DownloadBean> downloads = new ArrayList<DownloadBean>(DownloadManager.getInstance().downloads);
					// Cleared first so that a match found on an earlier bind is not kept once the
					// magazine is absent from the download list.
					magazine.element = null;
					for (DownloadBean d : downloads) {
						// Matching uses the decimal string of mId, so magazine.id must be in that
						// exact form.
						if (String.valueOf(d.mId).equals(magazine.id)) {
							magazine.element = d;
							break;
						}
					}

					// Only a successful download hides the state icon; a missing entry or any
					// other status shows the state_undownload drawable.
					if (magazine.element != null && magazine.element.mStatus == HttpStatus.STATUS_SUCCESS) {
						holder.downloadStateImage.setVisibility(View.GONE);
					} else {
						holder.downloadStateImage.setVisibility(View.VISIBLE);
						holder.downloadStateImage.setImageResource(R.drawable.state_undownload);
					}

				} else {
					// Without reading rights the state icon shows the state_unbook drawable
					// instead.
					holder.downloadStateImage.setVisibility(View.VISIBLE);
					holder.downloadStateImage.setImageResource(R.drawable.state_unbook);
				}

				// 事件處理
				holder.coverImage.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						/* 友盟统计-雜誌封面 */
						MobclickAgent.onEvent(context, "homePage_magazineCover");
						// The cover and the store button open the same grid screen and differ only
						// in the analytics event they record.
						Intent intent = new Intent();
						intent.setClass(context, MagazinesGridViewActivity.class);
						context.startActivity(intent);
					}
				});
				holder.storeButton.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						/* 友盟统计-商城 */
						MobclickAgent.onEvent(context, "homePage_shop");
						Intent intent = new Intent();
						intent.setClass(context, MagazinesGridViewActivity.class);
						context.startActivity(intent);
					}
				});
				holder.bookButton.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// magazine is read when the button is clicked, so the magazine current at
						// that moment is the one passed.
						openLoginOrPay(magazine.id);

					}
				});
			}
			break;
		case 1:
			break;
		default:

			// item is non-null here only while position lies in 2 through items.size()+1.
			ImageLoader.getInstance().displayImage(item.index_img_url, holder.newsImage, ImageOptions.getDisplayOptions());

			holder.newsSummary.setText(item.intro);
			holder.newsTitle.setText(item.index_title);
			// artitype picks the badge: "1" shows the video flag, "2" the multi-image flag, and
			// any other value neither. A null artitype throws NullPointerException.
			if (item.artitype.equals("1")) {// 視訊
				holder.videoFlag.setVisibility(View.VISIBLE);
				holder.multiImageFlag.setVisibility(View.GONE);
			} else if (item.artitype.equals("2")) {
				holder.videoFlag.setVisibility(View.GONE);
				holder.multiImageFlag.setVisibility(View.VISIBLE);
			} else {
				holder.videoFlag.setVisibility(View.GONE);
				holder.multiImageFlag.setVisibility(View.GONE);
			}
			// The listener captures the item bound at this call, so a click acts on that article
			// even after the list is replaced, until the row is bound again.
			holder.newsImage.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					/* 友盟统计-正文 */
					MobclickAgent.onEvent(context, "homePage_article");
					if (item.artitype.equals("1")) {// 影片
						String mp4url = item.mp4Url;

						// A video with no mp4Url does nothing and records no visit.
						if (mp4url != null) {
							Intent intent = new Intent(context, ArticleVideoActivity.class);
							intent.putExtra("videoUrl", mp4url);
							context.startActivity(intent);
							// 統計內容被打開
							if (!TextUtils.isEmpty(item.id) && !TextUtils.isEmpty(item.index_title)
									&& !TextUtils.isEmpty(item.magazineid)) {

								// A visit is uploaded only when id, title and magazine id are all
								// non-empty. Videos send entity_type "4" and image sets "6", both
								// with visit_type "1".
								CensusUploader censusUploader = new CensusUploader();
								CensusBean censusBean = new CensusBean();
								censusBean.entity_id = item.id;
								censusBean.entity_title = item.index_title;
								censusBean.entity_type = "4";
								censusBean.visit_type = "1";
								censusBean.magazine_id = item.magazineid;
								censusUploader.upload(censusBean);
							}

						}
					} else if (item.artitype.equals("2")) {
						ArrayList<ArticleSlideShow> articleSlideShowList = item.getImageList();
						Intent intent = new Intent();
						intent.putExtra("imageList", articleSlideShowList);
						intent.setClass(context, ArticleImageActivity.class);
						context.startActivity(intent);
						// 統計內容被打開
						if (!TextUtils.isEmpty(item.id) && !TextUtils.isEmpty(item.index_title)
								&& !TextUtils.isEmpty(item.magazineid)) {

							CensusUploader censusUploader = new CensusUploader();
							CensusBean censusBean = new CensusBean();
							censusBean.entity_id = item.id;
							censusBean.entity_title = item.index_title;
							censusBean.entity_type = "6";
							censusBean.visit_type = "1";
							censusBean.magazine_id = item.magazineid;
							censusUploader.upload(censusBean);
						}
					} else if (item.artitype.equals("3")) {

						// With from equal to "3" the jump_article_url opens in the ad screen; any
						// other from opens the article screen with the whole bean and isrecommend
						// true. Neither path uploads a visit.
						if (item.from.equals("3")) {
							String url = item.jump_article_url;
							Intent intent = new Intent(context, ZenmenixAdActivity.class);
							intent.putExtra("adurl", url);
							context.startActivity(intent);
						} else {
							Intent intent = new Intent(context, IndexArticleActivity.class);
							intent.putExtra("isrecommend", true);

							intent.putExtra("index_bean", item);
							context.startActivity(intent);
						}
					} else if (item.artitype.equals("")) {
					}
				}
			});
			// All ad containers are hidden first, because a recycled article row may still show an
			// ad from the position it held before.
			holder.adsLayout.setVisibility(View.GONE);
			holder.firstAdLayout.setVisibility(View.GONE);
			holder.secondAdLayout.setVisibility(View.GONE);
			// Position 2 is the first article (items[0]) and position 6 is items[4]. Each one
			// shows the ad stored under its own key in ZenmenixWeekly.adsMap.
			if (position == 2) {
				AdsBean adsBean = ZenmenixWeekly.adsMap.get("2");
				if (adsBean != null) {
					holder.adsLayout.setVisibility(View.VISIBLE);
					holder.firstAdLayout.setVisibility(View.VISIBLE);
					ImageLoader.getInstance().displayImage(adsBean.index_img_url, holder.firstAdImage, ImageOptions.getDisplayOptions());
					// The first slot sets its title only when non-null, while the second slot
					// hides its title and summary views when they are empty.
					if (adsBean.index_title != null) {
						holder.firstAdTitle.setText(adsBean.index_title);
					}
				}
			} else if (position == 6) {
				AdsBean adsBean = ZenmenixWeekly.adsMap.get("3");
				if (adsBean != null) {
					holder.adsLayout.setVisibility(View.VISIBLE);
					holder.secondAdLayout.setVisibility(View.VISIBLE);
					ImageLoader.getInstance().displayImage(adsBean.index_img_url, holder.secondAdImage, ImageOptions.getDisplayOptions());
					if (!TextUtils.isEmpty(adsBean.index_title)) {
						holder.secondAdTitle.setText(adsBean.index_title);
						holder.secondAdTitle.setVisibility(View.VISIBLE);
					} else {
						holder.secondAdTitle.setVisibility(View.GONE);
					}
					if (!TextUtils.isEmpty(adsBean.intro)) {
						holder.secondAdSummary.setText(adsBean.intro);
						holder.secondAdSummary.setVisibility(View.VISIBLE);
					} else {
						holder.secondAdSummary.setVisibility(View.GONE);
					}
				}
			}
			// Attached to every article row, but only positions 2 and 6 get a key; on other rows
			// the layout stays hidden.
			holder.adsLayout.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					// The key is looked up at click time from the captured position, so the click
					// uses the ad present in adsMap at that moment.
					String key = null;
					if (position == 2) {
						key = "2";
					} else if (position == 6) {
						key = "3";
					}
					AdsBean adsBean = ZenmenixWeekly.adsMap.get(key);
					if (adsBean != null) {
						String url = adsBean.jump_url;
						Intent intent = new Intent(context, ZenmenixAdActivity.class);
						intent.putExtra("adurl", url);
						context.startActivity(intent);
					}
				}
			});

			break;
		}

		return itemView;
	}

	/**
	 * 判断是否已经登陆,未登录打开登陆窗口,已经登录打开付费页面
	 */
	private void openLoginOrPay(String magazineid) {

		// An empty user id counts as logged out. The login screen then opens with the magazine id
		// and IsCloseLoginWindos false; otherwise the pay screen opens with the same magazine id.
		String userid = AppPreferences.getInstance().getUid();
		if (userid.equals("")) {// 判断是否已经登陆
			// 没有登录
			Intent intent = new Intent(context, LoginActivity.class);
			intent.putExtra("IsCloseLoginWindos", false);
			intent.putExtra("partread_magazineid", magazineid);
			context.startActivity(intent);
		} else {
			// 已经登录 执行付费操作 打开付费页面
			Intent intent = new Intent(context, GoodsListPayActivity.class);
			intent.putExtra("partread_magazineid", magazineid);
			context.startActivity(intent);
		}

	}

	/**
	 * 打开文章接口
	 * 
	 * @param position
	 */
	public void openArticle(int position) {
		// The argument is 1-based over the articles; 0 or anything past the last is logged and
		// ignored.
		position -= 1;
		// e.g. openArticle(1) becomes 0 and passes, openArticle(0) becomes -1 and logs "Position
		// Error:-1", and openArticle(items.size()+1) fails the upper bound.
		if (position < 0 || position >= items.size()) {
			Log.w("JPush", "Position Error:" + position);
			return;
		}
		// The index is converted back to a list position so that getBean can subtract the two
		// header rows.
		position += 2;
		final IndexBean item = getBean(position);
		if (item == null) {
			return;
		}
		String type = item.artitype;
		// A null artitype returns silently here, unlike the row click in getView.
		if (type == null) {
			return;
		}
		if (type.equals("1")) {// 影片
			String mp4url = item.mp4Url;
			if (mp4url != null && URLUtil.isHttpUrl(mp4url)) {
				Intent intent = new Intent(context, ArticleVideoActivity.class);
				intent.putExtra("videoUrl", mp4url);
				context.startActivity(intent);
				// 統計內容被打開
				if (!TextUtils.isEmpty(item.id) && !TextUtils.isEmpty(item.index_title)
						&& !TextUtils.isEmpty(item.magazineid)) {

					CensusUploader censusUploader = new CensusUploader();
					CensusBean censusBean = new CensusBean();
					censusBean.entity_id = item.id;
					censusBean.entity_title = item.index_title;
					censusBean.entity_type = "4";
					censusBean.visit_type = "1";
					censusBean.magazine_id = item.magazineid;
					censusUploader.upload(censusBean);
				}

			}
		} else if (type.equals("2")) {
			ArrayList<ArticleSlideShow> articleSlideShowList = item.getImageList();
			Intent intent = new Intent();
			intent.putExtra("imageList", articleSlideShowList);
			intent.setClass(context, ArticleImageActivity.class);
			context.startActivity(intent);
			// 統計內容被打開
			if (!TextUtils.isEmpty(item.id) && !TextUtils.isEmpty(item.index_title)
					&& !TextUtils.isEmpty(item.magazineid)) {

				CensusUploader censusUploader = new CensusUploader();
				CensusBean censusBean = new CensusBean();
				censusBean.entity_id = item.id;
				censusBean.entity_title = item.index_title;
				censusBean.entity_type = "6";
				censusBean.visit_type = "1";
				censusBean.magazine_id = item.magazineid;
				censusUploader.upload(censusBean);
			}
		} else if (type.equals("3")) {

			if (item.from.equals("3")) {
				String url = item.jump_article_url;
				Intent intent = new Intent(context, ZenmenixAdActivity.class);
				intent.putExtra("adurl", url);
				context.startActivity(intent);
			} else {
				Intent intent = new Intent(context, IndexArticleActivity.class);
				intent.putExtra("index_bean", item);
				intent.putExtra("isrecommend", true);
				context.startActivity(intent);
			}
		} else if (type.equals("")) {
		}

	}

	/**
	 * Shared by all three row kinds; each row fills only the fields of its own layout and leaves
	 * the rest null.
	 */
	public static class IndexViewHolder {
		// 封面雜誌
		TextView magazineTitle;
		TextView publicationTime;
		TextView publicationNumber;
		// 文章
		TextView newsTitle;
		TextView newsSummary;
		ImageView newsImage;
		ImageView videoFlag;
		ImageView multiImageFlag;
		// 封面
		ImageView coverImage;
		ImageView downloadStateImage;
		Button storeButton;
		Button bookButton;
		// 廣告位
		View adsLayout;
		View firstAdLayout;
		ImageView firstAdImage;
		TextView firstAdTitle;
		View secondAdLayout;
		ImageView secondAdImage;
		TextView secondAdTitle;
		TextView secondAdSummary;
	}
}

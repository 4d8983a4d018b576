/*
 * Turns one magazine's categories and articles into a flat row list for a ListView: a cover row
 * first, then for each category a header row followed by its article rows. The constructor builds
 * every row once. It skips the cover and contents entries and folds each subcategory's articles
 * into its parent when that parent exists. getView reuses one layout holding three containers and
 * shows only the one that matches the row type. Cover and article images load through ImageLoader
 * from local file paths supplied by MagazinePaths.
 */
package com.zenmenix.weekly.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenmenix.weekly.R;
import com.zenmenix.weekly.entity.ArticleBean;
import com.zenmenix.weekly.entity.ArticleCategoryBean;
import com.zenmenix.weekly.entity.MagazinesListBean;
import com.zenmenix.weekly.utils.BitmapUtil;
import com.zenmenix.weekly.utils.DateFormatUtils;
import com.zenmenix.weekly.utils.ImageOptions;
import com.zenmenix.weekly.utils.MagazinePaths;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The yyyy pattern below is formatted with the default locale; the lint warning about that is
 * suppressed.
 */
@SuppressLint("SimpleDateFormat")
public class MagazineListAdapter extends BaseAdapter {

	/**
	 * Categories minus those named cover (封面) and contents (目录), kept in input order; this order
	 * fixes the order of header rows.
	 */
	private List<ArticleCategoryBean> categories;
	private Context context;
	/**
	 * Flat rows in display order; index 0 is always the RelatedItem cover row.
	 */
	private List<ListItem> items = new ArrayList<ListItem>();
	private MagazinesListBean magazine;

	public MagazineListAdapter(Context context, MagazinesListBean magazine,
			List<ArticleCategoryBean> allCategories, List<ArticleBean> articleBeans) {
		this.context = context;
		this.magazine = magazine;
		this.categories = new ArrayList<ArticleCategoryBean>();
		for (ArticleCategoryBean bean : allCategories) {
			if (bean.categoryName.equals("封面")
					|| bean.categoryName.equals("目录")) {
				continue;
			}
			this.categories.add(bean);
		}
		RelatedItem relatedItem = new RelatedItem();
		items.add(relatedItem);
		// Holds every category, including the excluded cover and contents ones, so any article's
		// id can be looked up.
		Map<Long, ArticleCategoryBean> categoryMap = new HashMap<Long, ArticleCategoryBean>();

		for (ArticleCategoryBean bean : allCategories) {
			categoryMap.put(bean.categoryId, bean);
		}

		Map<Long, List<ArticleBean>> articleMap = new HashMap<Long, List<ArticleBean>>();
		for (ArticleBean bean : articleBeans) {

			// Cover and contents articles, and any article whose artitype is "4", never appear as
			// rows.
			if (bean.title.equals("封面") || bean.title.equals("目录")
					|| "4".equals(bean.artitype)) {
				continue;
			}

			// categoryIds 有分类id和fid两种
			long categoryId = 0;

			try {
				// If the id does not parse, categoryId stays 0 and the lookup below uses key 0.
				categoryId = Long.parseLong(bean.categoryid);
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
			ArticleCategoryBean category = categoryMap.get(categoryId);
			// Articles whose category id is unknown are dropped.
			if (category == null) {
				continue;
			}
			// Folds one level only. For example, an article in category 12 whose parentId is 5
			// lands in group 5 if category 5 exists; otherwise it stays in group 12.
			if (category.parentId != 0 && categoryMap.containsKey(category.parentId)) {
				category = categoryMap.get(category.parentId);
			}
			long groupId = category.categoryId;
			List<ArticleBean> articleList = articleMap.get(groupId);
			if (articleList == null) {
				articleList = new ArrayList<ArticleBean>();
			}
			articleList.add(bean);
			articleMap.put(groupId, articleList);
		}
		for (ArticleCategoryBean bean : categories) {
			List<ArticleBean> articleList = articleMap.get(bean.categoryId);
			// A category with no articles gets no header row.
			if (articleList == null || articleList.size() <= 0) {
				continue;
			}
			ArticleCategoryBean categoryBean = categoryMap.get(bean.categoryId);
			// The cover row's articleId comes from the first article of the first category, in
			// list order, whose name contains 封面报道. Later matches are ignored.
			if (bean.categoryName.contains("封面报道")
					|| categoryBean.categoryName.contains("封面报道")) {
				if (TextUtils.isEmpty(relatedItem.articleId)) {
					relatedItem.articleId = articleList.get(0).id;
				}
			}

			HeaderItem headerItem = new HeaderItem();
			headerItem.text = bean.categoryName;
			items.add(headerItem);

			for (ArticleBean subBean : articleList) {
				CategoryItem categoryItem = new CategoryItem();
				categoryItem.articleId = subBean.id;
				categoryItem.url = subBean.mulu_url;

				categoryItem.description = subBean.summary;
				// An id that does not parse was kept under 0 above.
				try {
					categoryBean = categoryMap.get(Long
							.parseLong(subBean.categoryid));
				} catch (NumberFormatException e) {
					categoryBean = categoryMap.get(0L);
				}
				// An article from a subcategory is labeled "subcategory name | title"; one filed
				// directly under the group shows just its title.
				if (categoryBean != null
						&& categoryBean.categoryId != bean.categoryId) {
					categoryItem.name = categoryBean.categoryName + " | "
							+ subBean.title;
				} else {
					categoryItem.name = subBean.title;
				}
				items.add(categoryItem);

			}

		}

	}

	public int getCount() {
		return this.items.size();
	}

	public Object getItem(int position) {
		return this.items.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	/**
	 * Reuses the holder stored in the view's tag. Because a recycled view may hold any row type,
	 * every visibility is reset before the type-specific branch fills it in.
	 */
	public View getView(int position, View convertView, ViewGroup parent) {
		final ListItem listItem = this.items.get(position);
		final ViewHolder viewHolder;
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(
					R.layout.article_catgory_listview_adapter_item, null);
			viewHolder = new ViewHolder();
			viewHolder.coverContainer = convertView
					.findViewById(R.id.article_category_cover_item);
			viewHolder.coverTitle = (TextView) convertView
					.findViewById(R.id.category_cover_title);
			viewHolder.coverPublishDate = (TextView) convertView
					.findViewById(R.id.category_cover_publish_date);
			viewHolder.coverIssueNumber = (TextView) convertView
					.findViewById(R.id.category_cover_issue_number);
			viewHolder.coverImage = (ImageView) convertView
					.findViewById(R.id.category_cover_image);

			viewHolder.sectionContainer = convertView
					.findViewById(R.id.article_category_section_item);
			viewHolder.sectionTitle = (TextView) convertView
					.findViewById(R.id.category_section_title);

			viewHolder.articleContainer = convertView
					.findViewById(R.id.article_category_article_item);
			viewHolder.articleTitle = (TextView) convertView
					.findViewById(R.id.category_article_title);
			viewHolder.articleSummary = (TextView) convertView
					.findViewById(R.id.category_article_summary);
			viewHolder.articleMuluPic = (ImageView) convertView
					.findViewById(R.id.category_article_mulupic);

			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		setViewsVisible(viewHolder);
		// These two may have been set to GONE by a previous article row, so they are restored
		// before binding.
		viewHolder.articleSummary.setVisibility(View.VISIBLE);
		viewHolder.articleMuluPic.setVisibility(View.VISIBLE);

		if (listItem instanceof RelatedItem) {
			setViewsVisible(viewHolder, viewHolder.coverContainer);

			String publishTime = "";

			try {

				// publication_time is in seconds and is multiplied by 1000 to get milliseconds. If
				// it does not parse, the raw string is shown instead.
				Long time = Long.valueOf(magazine.publication_time) * 1000L;
				publishTime = DateFormatUtils.formatDate(time);
			} catch (Exception e) {
				publishTime = magazine.publication_time;
			}

			String publishDate = "出版日期：" + publishTime;
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy");
			String yearPrefix = "";
			try {
				// If the time does not parse, the year prefix stays empty. For example, stage
				// number 12 then reads "第12期" with no year.
				yearPrefix = sdf.format(new Date(
						Long.valueOf(magazine.publication_time) * 1000L))
						+ "年 ";
			} catch (Exception e) {
			}
			String pubNumber = yearPrefix + "第" + magazine.stage_number + "期";
			viewHolder.coverTitle.setText(magazine.cover_title);
			viewHolder.coverPublishDate.setText(publishDate);
			viewHolder.coverIssueNumber.setText(pubNumber);
			String localCoverPath = MagazinePaths.getInstance().getCoverImagePath(
					Long.parseLong(magazine.id), 1, 0);
			final String coverURL = "file:///" + localCoverPath;

			ImageLoader.getInstance().displayImage(coverURL,
					viewHolder.coverImage, ImageOptions.getDisplayOptions(),
					new ImageLoadingListener() {
						public void onLoadingStarted(String imageUri,
								View view) {
						}

						public void onLoadingFailed(String imageUri,
								View view, FailReason failReason) {
							String localPath;
							localPath = MagazinePaths.getInstance()
									.getCoverImagePath(
											Long.parseLong(magazine.id), 1, 0);
							Bitmap bitmap = BitmapUtil.decodeFile(localPath);
							if (bitmap != null) {
								viewHolder.coverImage.setImageBitmap(bitmap);
							}
						}

						public void onLoadingComplete(String imageUri,
								View view, Bitmap loadedImage) {
						}

						public void onLoadingCancelled(String imageUri,
								View view) {
						}
					});

		}

		if (listItem instanceof HeaderItem) {
			final HeaderItem item = (HeaderItem) listItem;
			setViewsVisible(viewHolder, viewHolder.sectionContainer);
			String sectionTitle = item.text;

			viewHolder.sectionTitle.setText(sectionTitle);
		}

		if (listItem instanceof CategoryItem) {
			final CategoryItem item = (CategoryItem) listItem;
			setViewsVisible(viewHolder, viewHolder.articleContainer);

			// Resets the summary's size, so any size left by a previous binding of this recycled
			// view does not carry over.
			ViewGroup.LayoutParams params = viewHolder.articleSummary
					.getLayoutParams();
			params.width = ViewGroup.LayoutParams.MATCH_PARENT;
			params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
			viewHolder.articleSummary.setLayoutParams(params);

			if (TextUtils.isEmpty(item.description)) {
				viewHolder.articleSummary.setVisibility(View.GONE);
			} else {
				viewHolder.articleSummary.setText(item.description);
				viewHolder.articleSummary.setVisibility(View.VISIBLE);
			}
			viewHolder.articleTitle.setText(item.name);

			// The thumbnail shows only when the article has both an image url and a summary; a
			// failed load hides it again.
			if (TextUtils.isEmpty(item.url)
					|| TextUtils.isEmpty(item.description)) {
				viewHolder.articleMuluPic.setVisibility(View.GONE);
			} else {
				String imagePath = MagazinePaths.getInstance()
						.getArticleResourcePath(magazine.id, item.articleId,
								item.url);
				String realImageUrl = "file:///" + imagePath;

				ImageLoader.getInstance().displayImage(realImageUrl,
						viewHolder.articleMuluPic, ImageOptions.getDisplayOptions(),
						new ImageLoadingListener() {

							public void onLoadingStarted(String imageUri,
									View view) {
							}

							public void onLoadingFailed(String imageUri,
									View view, FailReason failReason) {
								viewHolder.articleMuluPic
										.setVisibility(View.GONE);
							}

							public void onLoadingComplete(String imageUri,
									View view, Bitmap loadedImage) {

							}

							public void onLoadingCancelled(String imageUri,
									View view) {

							}
						});
			}

		}

		return convertView;
	}

	/**
	 * Hides all three containers, then shows only the ones passed in; with no arguments,
	 * everything stays hidden.
	 */
	private void setViewsVisible(ViewHolder viewHolder, View... views) {
		viewHolder.coverContainer.setVisibility(View.GONE);
		viewHolder.sectionContainer.setVisibility(View.GONE);
		viewHolder.articleContainer.setVisibility(View.GONE);
		if (views == null || views.length == 0) {
			return;
		}
		for (int i = 0; i < views.length; i++) {
			views[i].setVisibility(View.VISIBLE);
		}

	}

	/**
	 * Caches the row's child views once per inflated layout. The cover, section and article groups
	 * live in the same layout, and only one group is visible at a time.
	 */
	static class ViewHolder {
		View coverContainer;
		TextView coverTitle;
		TextView coverPublishDate;
		TextView coverIssueNumber;
		ImageView coverImage;

		View sectionContainer;
		TextView sectionTitle;

		View articleContainer;
		TextView articleTitle;
		TextView articleSummary;
		ImageView articleMuluPic;

	}

}

/*
 * Backs a magazine bookshelf list: each row shows a cover, title, date and issue number, plus
 * either download controls or, in edit mode, a delete checkbox. Progress pushed in through
 * updateDownloadProgress is stored on the matching magazine and drawn straight into the visible
 * row by updateItemView, which getView also calls on every rebind. Cover and download taps go
 * through onDownloadClick, which opens the reader, pauses a running download, or runs storage,
 * network and Wi-Fi checks before startDownload hands the item to the shared DownloadManager.
 * Delete selection lives in the shared ZenmenixWeekly.selectedMagazineIds collection, not in the
 * adapter.
 */
package com.zenmenix.weekly.adapter;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.zenmenix.weekly.ZenmenixWeekly;
import com.zenmenix.weekly.R;
import com.zenmenix.weekly.activity.ArticlePagesActivity;
import com.zenmenix.weekly.api.CensusUploader;
import com.zenmenix.weekly.entity.CensusBean;
import com.zenmenix.weekly.entity.DownloadBean;
import com.zenmenix.weekly.entity.MagazinesListBean;
import com.zenmenix.weekly.service.DownloadManager;
import com.zenmenix.weekly.service.HttpStatus;
import com.zenmenix.weekly.utils.CoverUrlBuilder;
import com.zenmenix.weekly.utils.DateFormatUtils;
import com.zenmenix.weekly.utils.ImageOptions;
import com.zenmenix.weekly.utils.ToastUtils;
import com.zenmenix.weekly.view.LineProgressView;
import com.zenmenix.weekly.view.MailDialog;
import com.zenmenix.weekly.view.RectProgressView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.umeng.analytics.MobclickAgent;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BookShelfAdapter extends BaseAdapter {
	/**
	 * Caches a row's child views so a recycled row is rebound without repeated findViewById
	 * lookups; createViewHolder fills it once and it is stored as the row's tag.
	 */
	static class BookViewHolder {
		LinearLayout itemRoot;
		ImageView cover;
		ImageView downloadState;
		TextView title;
		TextView publishTime;
		TextView publishNumber;
		TextView downloadButton;
		LineProgressView lineProgress;
		RectProgressView rectProgress;
		CheckBox deleteCheck;
		ImageView pauseIcon;

	}
	class SizeHolder {
		int count;
		int max;
		int min;
	}

	private Context context;
	/**
	 * Backing list in display order; adapter index i is ListView position i plus the list's header
	 * count.
	 */
	private ArrayList<MagazinesListBean> magazines;
	/**
	 * Read at bind time and again inside the click listeners, so a tap follows the current mode
	 * rather than the mode the row was bound in.
	 */
	private boolean editMode = false;

	/**
	 * 书架构造函数
	 * 
	 * @param context
	 */
	public BookShelfAdapter(Context context) {
		this.context = context;
		this.magazines = new ArrayList<MagazinesListBean>();
	}

	public int getCount() {
		return magazines.size();
	}

	public Object getItem(int position) {
		return getMagazine(position);
	}

	public MagazinesListBean getMagazine(int position) {
		return magazines.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public void clear() {
		this.magazines.clear();
		notifyDataSetChanged();
	}

	/**
	 * 刷新杂志列表
	 * 
	 * @param magazines
	 */
	public void replaceMagazines(List<MagazinesListBean> magazines) {
		this.magazines.clear();
		this.magazines.addAll(magazines);

		notifyDataSetChanged();
	}

	/**
	 * 添加杂志
	 * 
	 * @param magazine
	 */
	public void addMagazine(MagazinesListBean magazine) {
		this.magazines.add(magazine);

		notifyDataSetChanged();
	}

	/**
	 * 设置编辑模式
	 * 
	 * @param editMode
	 */
	public void setEditMode(boolean editMode) {
		// Does not notify the list; rows switch between the download and delete layouts only after
		// the caller triggers a rebind, such as notifyDataSetChanged.
		this.editMode = editMode;
	}

	/**
	 * Returns the backing list itself, so changes made through it appear only after
	 * notifyDataSetChanged.
	 */
	public ArrayList<MagazinesListBean> getMagazines() {
		return magazines;
	}

	/**
	 * 更新下载进度
	 * 
	 * @param info
	 */
	public void updateDownloadProgress(DownloadBean info, ListView listView) {
		// ListView positions count header rows, so the adapter index must be offset by them before
		// it is compared with the visible range.
		int headerViewCount = listView.getHeaderViewsCount();
		int listPosition = -1;
		for (int i = 0; i < magazines.size(); i++) {
			MagazinesListBean magazine = magazines.get(i);

			// Matches the magazine's string id against the numeric download id turned into text,
			// e.g. 42 becomes "42"; the first match wins. With no match listPosition stays -1,
			// which is never inside the visible range.
			if (magazine.id.equals(String.valueOf(info.mId))) {
				magazine.element = info;
				listPosition = headerViewCount + i;
				break;
			}
		}

		// Redraws the matching row in place at once; the full notify that follows rebinds every
		// row from the stored element.
		this.refreshItemProgress(info, listPosition, listView);

		notifyDataSetChanged();
	}

	private void refreshItemProgress(DownloadBean info, int pos, ListView listView) {
		// Only on-screen rows have child views, and child indexes start at the first visible
		// position: with first at 4 and pos 5, the row is child 1.
		int first = listView.getFirstVisiblePosition();
		int end = listView.getLastVisiblePosition();
		if ((pos >= first) && (pos <= end)) {
			View convertView = listView.getChildAt(pos - first);
			// The tag is the holder set in getView; updateItemView returns early on a null holder.
			BookViewHolder holder = (BookViewHolder) convertView.getTag();
			this.updateItemView(info, holder);
		}
	}

	public View getView(final int position, View convertView, ViewGroup parent) {
		final MagazinesListBean magazine = getMagazine(position);

		final BookViewHolder itemHolder;
		// A row is inflated and given a holder only when nothing is recycled; otherwise the
		// recycled holder is reused and every field below is rebound.
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.item_book_shelf, null);
			itemHolder = createViewHolder(convertView);
			convertView.setTag(itemHolder);
		} else {
			itemHolder = (BookViewHolder) convertView.getTag();
		}

		String cover = CoverUrlBuilder.getInstance().buildCoverUrl(magazine.id, 1, 0);
		ImageLoader.getInstance().displayImage(cover, itemHolder.cover, ImageOptions.getDisplayOptions());
		itemHolder.title.setText(magazine.cover_title);
		// The stored publication time is multiplied by 1000 before formatting.
		String publishDate = DateFormatUtils.formatDate(Long.valueOf(magazine.publication_time) * 1000);
		// Larger screens show the whole formatted date; at 480x800 or below, the first five
		// characters are dropped.
		if (ZenmenixWeekly.screenWidth > 480 && ZenmenixWeekly.screenHeight > 800) {
			itemHolder.publishTime.setText(""+publishDate);
		} else {
			itemHolder.publishTime.setText(""+publishDate.substring(5));
		}

		// Issue label is the first four characters of the formatted date followed by the stage
		// number.
		StringBuffer publishNumber = new StringBuffer().append(publishDate.substring(0, 4)).append("")
				.append(magazine.stage_number).append("");
		itemHolder.publishNumber.setText(publishNumber.toString());

		/**
		 * 显示逻辑 如果当前的不是编辑状态就显示周刊名、出版日期、下载按钮；如果是编辑状态就
		 * 显示check按钮，并且如果当前是选中的，就变成灰色。
		 */
		if (editMode) {
			itemHolder.downloadButton.setVisibility(View.GONE);
			itemHolder.downloadState.setVisibility(View.GONE);
			itemHolder.lineProgress.setVisibility(View.GONE);
			itemHolder.deleteCheck.setVisibility(View.VISIBLE);
			itemHolder.pauseIcon.setVisibility(View.GONE);
			itemHolder.lineProgress.setVisibility(View.GONE);
			itemHolder.rectProgress.setVisibility(View.GONE);

			// Checked state and grey background come from the shared selection, so they survive
			// scrolling and view reuse.
			if (ZenmenixWeekly.selectedMagazineIds.contains(magazine.id)) {
				itemHolder.deleteCheck.setChecked(true);
				itemHolder.itemRoot.setBackgroundResource(R.color.app_gray);
			} else {
				itemHolder.deleteCheck.setChecked(false);
				itemHolder.itemRoot.setBackgroundResource(R.color.color_white);
			}

		} else {
			itemHolder.downloadButton.setVisibility(View.VISIBLE);
			itemHolder.downloadState.setVisibility(View.VISIBLE);
			itemHolder.lineProgress.setVisibility(View.VISIBLE);
			itemHolder.itemRoot.setBackgroundResource(R.color.color_white);
			itemHolder.deleteCheck.setVisibility(View.GONE);
			// Restores the pause icon and progress bars that edit mode hid, from this magazine's
			// stored download info.
			this.updateItemView(magazine.element, itemHolder);

		}
		// Listeners are set on every bind because a recycled row must act on the magazine it now
		// shows. Toggling updates only the shared selection and the background; the checkbox draws
		// its own check.
		itemHolder.deleteCheck.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (ZenmenixWeekly.selectedMagazineIds.contains(magazine.id)) {
					itemHolder.itemRoot.setBackgroundResource(R.color.color_white);
					ZenmenixWeekly.selectedMagazineIds.remove(magazine.id);

				} else {
					itemHolder.itemRoot.setBackgroundResource(R.color.app_gray);
					ZenmenixWeekly.selectedMagazineIds.add(magazine.id);
				}
			}
		});
		// Cover and download-button taps both reach onDownloadClick, but only outside edit mode;
		// the cover tap also logs its own analytics event first.
		itemHolder.downloadButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (editMode == false) {
					BookShelfAdapter.this.onDownloadClick(magazine.element, magazine.id, v, "DOWNLOAD_CLICK",magazine.cover_title);
				}
			}
		});
		itemHolder.cover.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (editMode == false) {
					MobclickAgent.onEvent(BookShelfAdapter.this.context,
							"book_cover");
					BookShelfAdapter.this.onDownloadClick(magazine.element, magazine.id, v, "DOWNLOAD_CLICK",magazine.cover_title);
				}
			}
		});

		return convertView;
	}

	/**
	 * Each indicator is first reset to the not-downloaded look, because the holder may still show
	 * another row's state; each case then reveals only what it needs. A null info counts as
	 * STATE_NONE, so info is non-null in every progress case.
	 */
	private void updateItemView(DownloadBean info, BookViewHolder holder) {
		if (holder == null) {
			return;
		}
		int state = DownloadManager.STATE_NONE;
		String percent = "";
		if (info != null) {
			state = DownloadManager.getDownloadState(info);
		}
		holder.downloadState.setVisibility(View.VISIBLE);
		holder.downloadState.setImageResource(R.drawable.state_undownload);
		holder.pauseIcon.setVisibility(View.GONE);
		holder.lineProgress.setVisibility(View.GONE);
		holder.rectProgress.setVisibility(View.GONE);
		switch (state) {
		case DownloadManager.STATE_NONE:
			// INVISIBLE rather than GONE keeps the bar's space in the row layout.
			holder.lineProgress.setVisibility(View.INVISIBLE);
			break;
		case DownloadManager.STATE_RUNNING:
		case DownloadManager.STATE_STOPPED:
		// Extracting shows both progress bars but no pause or start icon.
		case DownloadManager.STATE_EXTRACTING:
			if (state == DownloadManager.STATE_RUNNING) {
				holder.pauseIcon.setVisibility(View.VISIBLE);
				holder.pauseIcon.setImageResource(R.drawable.down_pause);
			} else if (state == DownloadManager.STATE_STOPPED) {
				holder.pauseIcon.setVisibility(View.VISIBLE);
				holder.pauseIcon.setImageResource(R.drawable.down_start);
			}
			// Progress is a percentage rounded to two places, e.g. 1 of 3 bytes gives 33.333… and
			// then 33.33; a zero total leaves 0 and avoids dividing by zero.
			float progress = 0;
			if (info.mTotalBytes != 0) {
				double rawPercent = info.mCurrentBytes * 100.0 / info.mTotalBytes;
				progress = toScaledFloat(rawPercent);
			}
			holder.lineProgress.setVisibility(View.VISIBLE);
			holder.rectProgress.setVisibility(View.VISIBLE);
			holder.rectProgress.setProgress(progress);
			holder.lineProgress.setProgress(progress);
			break;
		case DownloadManager.STATE_COMPLETED:
			holder.lineProgress.setVisibility(View.INVISIBLE);
			holder.downloadState.setVisibility(View.GONE);
			break;
		default:
			break;
		}
		holder.downloadButton.setText(percent);
	}


	/**
	 * A completed issue opens the reader with the id parsed as a long, extracting taps are
	 * ignored, and a running download is paused at once with no storage or network checks. Every
	 * other case, including no download info yet, logs an event and then checks storage, network
	 * and Wi-Fi in that order.
	 */
	private void onDownloadClick(final DownloadBean info,final String magazine_id,View v,final String eventId,final String entity_title) {
		int state = DownloadManager.STATE_NONE;
		if (info != null) {
			state = DownloadManager.getDownloadState(info);
		    if (state == DownloadManager.STATE_COMPLETED) {
		    	MobclickAgent.onEvent(BookShelfAdapter.this.context,
						"book_read");
		    	Intent intent = new Intent(context, ArticlePagesActivity.class);
				intent.putExtra("magazineId", Long.parseLong(magazine_id));
				context.startActivity(intent);
				return;
			}else if (state == DownloadManager.STATE_EXTRACTING) {
				return;
			}else if (state == DownloadManager.STATE_RUNNING) {
				this.startDownload(info, magazine_id, state ,eventId, entity_title);
				return;
			}
		}
		MobclickAgent.onEvent(BookShelfAdapter.this.context,
				"book_download");
		if (ZenmenixWeekly.isExternalStorageMounted()) {
			if (!ZenmenixWeekly.isNetworkConnected()) {
				ToastUtils.showToast(context, "网络不可用，请检查网络连接");
			} else if (!ZenmenixWeekly.isWifiConnected(context) ) {
                // On a connection other than Wi-Fi, the download waits for the user to confirm in
                // a dialog.
                this.showConfirmDialog(info, state, magazine_id, eventId, entity_title);
			}else {
				this.startDownload(info, magazine_id, state ,eventId, entity_title);
			}
		}else {
			ToastUtils.showToast(context, "手机没有SD卡，无法下载杂志");
		}
	}
	
	private void startDownload(DownloadBean info,String magazine_id,int state, String eventId,String entity_title) {
		// Only a first download has no info: a new record is built from the magazine id, and the
		// visit upload and the analytics event carrying the id are sent just this once.
		if (info == null) {
			info = new DownloadBean();
			info.mId = Long.parseLong(magazine_id);
			info.mUri = "http://ipadcms.weekly.example/android/magazine/1/" + magazine_id + "/true";
			if (!TextUtils.isEmpty(magazine_id)) {
				CensusUploader uploader = new CensusUploader();
				CensusBean bean = new CensusBean();
				bean.visit_type="2";
				bean.entity_title = entity_title;
				bean.magazine_id = magazine_id;
				uploader.upload(bean);

				Map<String, String> map = new HashMap<String, String>();
				map.put("magazine_id", magazine_id);
				MobclickAgent.onEventValue(context, eventId, map, 0);
			}
		}
		// The status is reset on every call, before the control change below.
		info.mStatus = HttpStatus.STATUS_PENDING_RETRY;
		// A running download is paused; a stopped one resumes with the current network type
		// recorded. Both of those pass false, while every other state is handed over with true.
		if (state == DownloadManager.STATE_RUNNING) {
			info.mControl = HttpStatus.CONTROL_PAUSED;
			DownloadManager.getInstance(). updateDownload(info, false);
		}else if (state == DownloadManager.STATE_STOPPED) {
			info.mNetworkType = ZenmenixWeekly.getNetworkType();
			info.mControl = HttpStatus.CONTROL_RUN;
			DownloadManager.getInstance(). updateDownload(info, false);
		}else {
			DownloadManager.getInstance().updateDownload(info, true);
		}
	}

	
	/**
	 * new BigDecimal(double) keeps the exact binary value, so rounding works on that value: 2.675
	 * is stored slightly below itself and gives 2.67, not 2.68.
	 */
	private float toScaledFloat(double value) {
		BigDecimal b = new BigDecimal(value);
		return b.setScale(2, BigDecimal.ROUND_HALF_UP).floatValue();
	}

	/**
	 * Looks up each child once per inflated row; any id missing from item_book_shelf leaves its
	 * field null.
	 */
	private BookViewHolder createViewHolder(View convertView) {
		BookViewHolder holder = new BookViewHolder();
		holder.cover = (ImageView) convertView.findViewById(R.id.iv_bookshelf_item_magazine_cover);
		holder.itemRoot = (LinearLayout) convertView.findViewById(R.id.linearLayout_bookshelf_item_root_layout);
		holder.pauseIcon = (ImageView) convertView.findViewById(R.id.image_pause);
		holder.deleteCheck = (CheckBox) convertView.findViewById(R.id.checkbox_bookshelf_item_magazine_delete);
		holder.downloadState = (ImageView) convertView.findViewById(R.id.iv_bookshelf_item_magazine_down_state);
		holder.rectProgress = (RectProgressView) convertView.findViewById(R.id.rect_progress);
		holder.title = (TextView) convertView.findViewById(R.id.tv_bookshelf_item_magazine_title);
		holder.publishTime = (TextView) convertView.findViewById(R.id.tv_bookshelf_item_magazine_publication_time);
		holder.publishNumber = (TextView) convertView.findViewById(R.id.tv_bookshelf_item_magazine_publication_number);
		holder.downloadButton = (TextView) convertView.findViewById(R.id.btn_bookshelf_item_magazine_download);
		holder.lineProgress = (LineProgressView) convertView.findViewById(R.id.line_progress);
		return holder;
	}
	
	/**
	 * Used only when the network is up but not on Wi-Fi. Confirming runs startDownload with the
	 * same arguments, and cancelling just closes the dialog with the download untouched.
	 */
	public void showConfirmDialog(final DownloadBean info,final int state,final String magazine_id,final String eventId,final String entity_title){
		MailDialog.MailDialogBuilder builder = new MailDialog.MailDialogBuilder(context);
		builder.setTitle("");
		builder.setMessage("");
		builder.setPositiveButton(R.string.submit, new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				BookShelfAdapter.this.startDownload(info, magazine_id, state, eventId, entity_title);
				dialog.dismiss();
			}
		});
		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});

		builder.create().show();
	}

}

/*
 * Backs a list of magazine issues: getView binds each issue's cover, title, date and issue number,
 * decides from its power, isfree and the stored uid whether the subscribe button shows, and then
 * lets updateItemState draw the download state and progress. Taps on the cover or the read button
 * go through handleItemClick. It opens the reader for a finished download or pauses a running one.
 * Otherwise it checks storage and network, then has startDownload build or update the DownloadBean
 * and pass it to DownloadManager, asking first when not on Wi-Fi. Progress comes back through
 * updateDownloadItem, which stores the bean on the matching issue and redraws that row only if it
 * is on screen.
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
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zenmenix.weekly.ZenmenixWeekly;
import com.zenmenix.weekly.R;
import com.zenmenix.weekly.activity.ArticlePagesActivity;
import com.zenmenix.weekly.activity.GoodsListPayActivity;
import com.zenmenix.weekly.activity.LoginActivity;
import com.zenmenix.weekly.api.CensusUploader;
import com.zenmenix.weekly.entity.CensusBean;
import com.zenmenix.weekly.entity.DownloadBean;
import com.zenmenix.weekly.entity.MagazinesListBean;
import com.zenmenix.weekly.prefs.AppPreferences;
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

/**
 * 期刊列表适配器
 */
public class MagazineListAdapter2 extends BaseAdapter{
	private Context context;
	/**
	 * Created empty in the constructor and handed out directly by getMagazines, so callers who
	 * change it through that reference must call notifyDataSetChanged themselves.
	 */
	private ArrayList<MagazinesListBean> magazines;
	/**
	 * Supplies the user id; an empty uid counts as not logged in when deciding whether an issue
	 * needs buying.
	 */
	private AppPreferences session;

	@Override
	public Object getItem(int position) {
		return getMagazine(position);
	}

	public MagazineListAdapter2(Context context){
		this.context = context;
		this.magazines = new ArrayList<MagazinesListBean>();
		this.session = AppPreferences.getInstance();
	}

	@Override
	public int getCount() {
		return magazines == null ? 0 : magazines.size();
	}

	public MagazinesListBean getMagazine(int position) {
		// Throws for a position outside the list; getView and getItem rely on the ListView asking
		// only for positions below getCount.
		return magazines.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are plain positions, so they shift when items are added or the list is cleared.
		return position;
	}

	/*
	 * 清空magazines list并刷新页面
	 */
	public void clear(){
		magazines.clear();
		notifyDataSetChanged();
	}

	public void addMagazines(List<MagazinesListBean> magazines){
		// Appends rather than replaces, so later pages add to the rows already shown; call clear
		// first to reload from scratch.
		this.magazines.addAll(magazines);
		notifyDataSetChanged();
	}
	public void addMagazine(MagazinesListBean magazine){
		this.magazines.add(magazine);
		notifyDataSetChanged();
	}

	/**
	 * 获取杂志列表
	 */
	public ArrayList<MagazinesListBean> getMagazines() {
		return magazines;
	}

	/**
	 * 更新下载杂志的状态
	 * @param item 下载对象
	 * @param listView 列表
	 */
	public void updateDownloadItem(DownloadBean item,ListView listView){
		for (int i = 0;i < magazines.size();i++) {
			// The issue id is a string and the download's mId a long, so mId is converted before
			// comparing; the loop stops at the first match.
			if(magazines.get(i).id.equals(String.valueOf(item.mId))){
				magazines.get(i).element =item;
				String power = magazines.get(i).power;
				String isfree = magazines.get(i).isfree;
				// Same purchase rule as getView: an issue needs buying when it is not free (isfree
				// "0") and either access is missing (power "0") or nobody is logged in; e.g. power
				// "1", isfree "0" and an empty uid give true, so the row is drawn as unreadable.
				boolean needsPurchase = (power.equals("0") || TextUtils.isEmpty(session.getUid())) && isfree.equals("0");

				// Header rows come before the adapter's items, so index i is shifted by their
				// count; with one header, item 3 sits at list position 4.
				updateVisibleItem( item, i+listView.getHeaderViewsCount(), listView,!needsPurchase);
				break;
			}
		}
	}

	private void updateVisibleItem(DownloadBean item,int itemPosition,ListView listView,boolean isReadable){
		// Make sure the item is visible
		int start = listView.getFirstVisiblePosition();
		int end = listView.getLastVisiblePosition();
		// Rows off screen have no child view; they pick up the stored element the next time
		// getView binds them.
		if (itemPosition < start || itemPosition > end) {
			return;
		}

		// Children are indexed from the first visible position, so subtracting start finds the
		// row; e.g. first visible 5 and item 7 give child 2.
		updateItemState(item, (ItemViewHolder) listView.getChildAt(itemPosition - start).getTag(),isReadable);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final MagazinesListBean magazine = getMagazine(position);
		final ItemViewHolder holder;
		// Child views are looked up once per inflated row; recycled rows get them back from the
		// holder stored in the tag.
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.item_store, null);
			holder = new ItemViewHolder();
			holder.coverImage = (ImageView) convertView.findViewById(R.id.image_maga);
			holder.pauseIcon = (ImageView) convertView.findViewById(R.id.image_pause);
			holder.stateIcon = (ImageView) convertView.findViewById(R.id.image_state);
			holder.rectProgress = (RectProgressView) convertView.findViewById(R.id.rect_progress);
			holder.titleText = (TextView) convertView.findViewById(R.id.text_title);
			holder.timeText = (TextView)convertView.findViewById(R.id.publication_time);
			holder.stageText = (TextView) convertView.findViewById(R.id.stage_number);
			holder.storeButton = (TextView) convertView.findViewById(R.id.btn_store);
			holder.freeReadButton = (TextView) convertView.findViewById(R.id.btn_free_read);
			holder.lineProgress = (LineProgressView) convertView.findViewById(R.id.line_progress);
			convertView.setTag(holder);
		} else {
			holder = (ItemViewHolder) convertView.getTag();
		}
		//获取并显示这一期的封面
		String url = CoverUrlBuilder.getInstance().buildCoverUrl(magazine.id , 1,0);
		ImageLoader.getInstance().displayImage(url, holder.coverImage, ImageOptions.getDisplayOptions());
		holder.titleText.setText(magazine.cover_title);

		//获取并显示这期的时间，尺寸较小时省略年份
		String publishTime = DateFormatUtils.formatDate(Long.valueOf(magazine.publication_time)*1000L);
		// Only screens wider than 480 and taller than 800 show the whole formatted date; smaller
		// ones drop its first five characters.
		if(ZenmenixWeekly.screenWidth > 480 && ZenmenixWeekly.screenHeight > 800){
			holder.timeText.setText(""+publishTime);
		}else{
			holder.timeText.setText(""+publishTime.substring(5));
		}

		// The issue label joins the first four characters of the formatted date with the stage
		// number.
		StringBuffer stringBuffer = new StringBuffer().append(publishTime.substring(0,4)).append("").append(magazine.stage_number).append("");
		holder.stageText.setText(stringBuffer.toString());

		String power = magazine.power;
		String isfree = magazine.isfree;
		// Worked out on each bind and captured by the listeners below, so a login change shows
		// only after the row is bound again.
		boolean isNeedShowStoreButton = (power.equals("0") || TextUtils.isEmpty(session.getUid())) && isfree.equals("0");
		if(isNeedShowStoreButton){
			holder.storeButton.setVisibility(View.VISIBLE);//显示订阅按钮
			// The readable flag chooses the state icon and whether a finished download hides it.
			updateItemState(magazine.element, holder,false);
		}else{
			holder.storeButton.setVisibility(View.GONE);//不显示订阅按钮
			updateItemState(magazine.element, holder,true);
		}

		// Listeners are set again on every bind so a recycled row never acts on the previous
		// issue.
		holder.storeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (isNeedShowStoreButton) {
					MobclickAgent.onEvent(context, "shop_subcribe");
					openPurchaseOrLogin(magazine.id);
				}
			}
		});

		holder.freeReadButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String eventId = "DOWNLOAD_CLICK";
				if (isNeedShowStoreButton) {
					eventId = "FREE_READ_CLICK";
				}
				handleItemClick(magazine.element, magazine.id, v,eventId,magazine.cover_title);
			}
		});

		holder.coverImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				System.out.println("image_maga");
				MobclickAgent.onEvent(context, "shop_cover");
				String eventId = "DOWNLOAD_CLICK";
				if (isNeedShowStoreButton) {
					eventId = "FREE_READ_CLICK";
				}
				handleItemClick(magazine.element, magazine.id, v,eventId,magazine.cover_title);
			}
		});
		return convertView;
	}

	private void openPurchaseOrLogin(String magazineId){
		// Logged-in users go to the purchase screen, others to login; both intents carry the
		// magazine id under the same extra key.
		boolean isLogin =!AppPreferences.getInstance().getUid().equals("");
		if(isLogin){
			Intent intent = new Intent(context,GoodsListPayActivity.class);
			intent.putExtra("partread_magazineid",magazineId);
			context.startActivity(intent);
		}else {
			Intent intentLogin = new Intent(context,LoginActivity.class);
			intentLogin.putExtra("IsCloseLoginWindos", false);
			intentLogin.putExtra("partread_magazineid",magazineId);
			context.startActivity(intentLogin);
		}
	}

	/**
	 * 显示用户确认对话框
	 * @param bean 下载对象
	 * @param downloadState 下载状态
	 */
	public void showConfirmDialog(final DownloadBean bean, final int downloadState,final String magazineId,final String mUmengTag,final String title) {
		final MailDialog.MailDialogBuilder builder = new MailDialog.MailDialogBuilder(context);
		builder.setTitle("");
		builder.setMessage("");

		// Confirming runs startDownload with the state read when the row was tapped; cancelling
		// only closes the dialog.
		builder.setPositiveButton(R.string.submit, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				startDownload(bean, magazineId,downloadState,mUmengTag,title);
				dialog.dismiss();
			}
		});
		builder.setNegativeButton(R.string.cancel,
				new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.create().show();
	}

	private void handleItemClick(DownloadBean bean,String magazineId,View view,String mUmengTag,String title){

		// An issue with no DownloadBean yet counts as not downloaded.
		int downloadState = DownloadManager.STATE_NONE;
		if (bean != null) {
			downloadState = DownloadManager.getDownloadState(bean);
		}

		// 已下载，可以开始阅读
		if (downloadState == DownloadManager.STATE_COMPLETED) {
			MobclickAgent.onEvent(context, "shop_read");
			Intent intent = new Intent(context, ArticlePagesActivity.class);
			intent.putExtra("magazineId", Long.parseLong(magazineId));
			context.startActivity(intent);
			return;
		}
		
		// 该状态下不做任何操作
		if (downloadState == DownloadManager.STATE_EXTRACTING){
			return;
		}
		
		// 正在下载，点击后暂停
		if (downloadState == DownloadManager.STATE_RUNNING) {
			// A running download goes straight to startDownload, which pauses it, without the
			// storage or network checks below.
			startDownload(bean, magazineId,downloadState,mUmengTag,title);
			return;
		}

		// Every path below this point starts or resumes a download.
		MobclickAgent.onEvent(context, "shop_download");

		if (!ZenmenixWeekly.isExternalStorageMounted()) {
			ToastUtils.showToast(context, "手机没有SD卡，无法下载杂志");
			return;
		}

		// 检查网络
		if (!ZenmenixWeekly.isNetworkConnected()) {
			ToastUtils.showToast(context, "网络不可用，请检查网络连接");
			return ;
		}

		// On Wi-Fi the download starts at once; on any other connection the user confirms first.
		if (ZenmenixWeekly.isWifiConnected(context)) {// wifi
			startDownload(bean, magazineId,downloadState,mUmengTag,title);
			return;
		}
		showConfirmDialog(bean,downloadState,magazineId,mUmengTag,title);

		return;
	}

	public void startDownload(DownloadBean element, String magazineId, int downloadState,String mUmengTag,String title) {

		DownloadBean bean = element;
		// A null element means the issue was never queued, so a new bean is built from the id; the
		// statistics upload and the analytics event are sent only in this case.
		if(bean == null){
			bean = new DownloadBean();
			bean.mId = Long.parseLong(magazineId);
			bean.mUri = "http://ipadcms.zenmenix.com/android/magazine/1/"+magazineId+"/true";

			if(!TextUtils.isEmpty(magazineId)){
				//上传统计接口
				CensusUploader censusUploader=new CensusUploader();
				CensusBean censusBean = new CensusBean();
				censusBean.visit_type = "2";
				censusBean.entity_title = title;
				censusBean.magazine_id = magazineId;
				censusUploader.upload(censusBean);
				uploadEvent(mUmengTag, magazineId);
			}
		}
		// The status is reset before each control change.
		bean.mStatus = HttpStatus.STATUS_PENDING_RETRY;
		// Running leads to a pause, stopped to a resume with the current network type; any other
		// state, including a new bean, is the only path that calls updateDownload with true.
		if(downloadState==DownloadManager.STATE_RUNNING){
			bean.mControl = HttpStatus.CONTROL_PAUSED;
			DownloadManager.getInstance().updateDownload(bean, false);
		}
		else if(downloadState==DownloadManager.STATE_STOPPED){
			bean.mNetworkType=ZenmenixWeekly.getNetworkType();
			bean.mControl = HttpStatus.CONTROL_RUN;
			DownloadManager.getInstance().updateDownload(bean, false);
		}
		else{
			DownloadManager.getInstance().updateDownload(bean, true);
		}

	}


	private void uploadEvent(String eventId, String magazineId) {
		// Sends the event with the magazine id as its only attribute and a value of 0.
		Map<String, String> map = new HashMap<String, String>();
		map.put("magazine_id", magazineId);
		MobclickAgent.onEventValue(context, eventId, map, 0);
	}
	/*
	 * 更新当前item，根据状态显示不同的文本或者进度
	 */
	private void updateItemState(DownloadBean item, ItemViewHolder holder,boolean isReadable) {
		int state = DownloadManager.STATE_NONE;
		// With no holder there is no row to draw.
		if (holder == null) {
			return;
		}

		if (item != null) {
			state = DownloadManager.getDownloadState(item);
		}
		// Every indicator is reset first because holders are recycled and may still show another
		// issue's progress.
		holder.stateIcon.setVisibility(View.VISIBLE);
		holder.pauseIcon.setVisibility(View.GONE);
		holder.lineProgress.setVisibility(View.GONE);
		holder.rectProgress.setVisibility(View.GONE);
		String info = "";
		if(isReadable){
			info = "";
			holder.stateIcon.setImageResource(R.drawable.state_undownload);
		}else{
			holder.stateIcon.setImageResource(R.drawable.state_unbook);
		}

		switch (state) {
		//未下载
		case DownloadManager.STATE_NONE:
			// INVISIBLE keeps the bar's space in the layout, unlike the GONE set above.
			holder.lineProgress.setVisibility(View.INVISIBLE);
			break;
		case DownloadManager.STATE_RUNNING:
		case DownloadManager.STATE_STOPPED:
		case DownloadManager.STATE_EXTRACTING:
			// Extracting shows progress like the other two states but no pause or start icon.
			if(state == DownloadManager.STATE_RUNNING){
				info = "";
				holder.pauseIcon.setVisibility(View.VISIBLE);
				holder.pauseIcon.setImageResource(R.drawable.down_pause);
			}else if(state == DownloadManager.STATE_STOPPED){
				info = "";
				holder.pauseIcon.setVisibility(View.VISIBLE);
				holder.pauseIcon.setImageResource(R.drawable.down_start);
			}

			float percent = 0;
			// A zero total size gives 0 instead of dividing by zero; e.g. 1,234 of 5,000 bytes
			// gives 24.68.
			if(item.mTotalBytes != 0){
				percent = roundToTwoDecimals(item.mCurrentBytes * 100d / item.mTotalBytes);

			}else{
				percent = 0;
			}
			holder.lineProgress.setVisibility(View.VISIBLE);
			holder.rectProgress.setVisibility(View.VISIBLE);
			holder.rectProgress.setProgress(percent);
			holder.lineProgress.setProgress(percent);
			break;
			//下载完成
		case DownloadManager.STATE_COMPLETED:
			info = "";
			holder.lineProgress.setVisibility(View.INVISIBLE);
			// A finished download hides the state icon only for readable issues; others keep the
			// not-subscribed icon.
			if(isReadable){
				holder.stateIcon.setVisibility(View.GONE);
			}
			break;
		}

		//设置按钮文本
		holder.freeReadButton.setText(info);
	}

	private float roundToTwoDecimals(double value) {
		// Rounds half-up to two decimal places, e.g. 66.666666 becomes 66.67, before narrowing to
		// float for the progress views.
		BigDecimal bd = (new BigDecimal(value)).setScale(2, BigDecimal.ROUND_HALF_UP);
		return bd.floatValue();
	}

	/**
	 * One per inflated row, kept as the row's tag; updateVisibleItem reads it back to redraw a row
	 * in place.
	 */
	class ItemViewHolder {
		ImageView coverImage;
		ImageView pauseIcon;
		ImageView stateIcon;
		RectProgressView rectProgress;//封面上的下载进度
		TextView titleText;
		TextView timeText;
		TextView stageText;//第某期
		LineProgressView lineProgress;//下载进度条
		TextView storeButton;//订阅按钮
		TextView freeReadButton;//阅读/下载按钮
	}

	class StateCounters {
		int countA;
		int countB;
		int countC;
	}

}

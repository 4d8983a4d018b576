/*
 * Feeds a fixed settings menu to a ListView and routes taps by row position. Each tap first
 * broadcasts one of two actions, chosen by the mode passed to the constructor, then logs an
 * analytics event and opens the screen for that row. Row 0 also shows a login badge read from the
 * stored user id, and rows 0 and 2 send users with no id to the login screen first.
 */
package com.zenmenix.weekly.adapter;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenmenix.weekly.R;
import com.zenmenix.weekly.activity.AuthPage;
import com.zenmenix.weekly.activity.ZenmenixAdActivity;
import com.zenmenix.weekly.activity.LoginActivity;
import com.zenmenix.weekly.activity.PurchaseRecodeActivity;
import com.zenmenix.weekly.activity.ReaderCodeActivity;
import com.zenmenix.weekly.activity.SettingAcountActivity;
import com.zenmenix.weekly.activity.SettingActivity;
import com.zenmenix.weekly.activity.SettingGuideActivity;
import com.zenmenix.weekly.prefs.AppPreferences;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

public class SettingAdapter extends BaseAdapter {

	static class ViewHolder {
		TextView title;
		public ImageView flag;
	}

	private Context context;
	private ArrayList<String> items;
	/**
	 * Zero selects the first broadcast action; any other value selects the second.
	 */
	private int mode = 0;
	private AppPreferences appPreferences;

	public SettingAdapter(Context context, int type) {
		super();
		this.context = context;
		this.items = new ArrayList<String>();
		this.mode = type;
		appPreferences = AppPreferences.getInstance();
		// Seven entries are added so positions 0 to 6 exist; the click handler maps each of these
		// positions to a screen, so this order fixes what each row opens.
		items.add("");
		items.add("");
		items.add("");
		items.add("");
		items.add("");
		items.add("");
		items.add("");
	}

	public int getCount() {
		return items.size();
	}

	public Object getItem(int position) {
		return getSetting(position);
	}

	public String getSetting(int position) {
		// Positions past the end give null instead of throwing.
		if (items.size() > position) {
			return items.get(position);
		} else {
			return null;
		}
	}

	public long getItemId(int position) {
		return position;
	}

	public void addItems(List<String> newItems) {
		// New entries go after the built-in ones; positions beyond 6 show their text but have no
		// tap action.
		items.addAll(newItems);
		notifyDataSetChanged();
	}

	public ArrayList<String> getItems() {
		return items;
	}

	public void clear() {
		items.clear();
		notifyDataSetChanged();
	}

	public View getView(final int position, View convertView, ViewGroup parent) {
		final String setting = getSetting(position);
		final ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = LayoutInflater.from(context).inflate(
					R.layout.item_setting, null);
			holder.title = (TextView) convertView.findViewById(R.id.text_setting);
			holder.flag=(ImageView)convertView.findViewById(R.id.image_login);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		holder.flag.setVisibility(View.GONE);
		holder.title.setText(setting);
		// Only row 0 shows the badge; other rows keep its space with INVISIBLE.
		if (position==0) {
		   holder.flag.setVisibility(View.VISIBLE);
		   // A null or empty uid counts as logged out.
		   if (TextUtils.isEmpty(AppPreferences.getInstance().getUid())) {
			   holder.flag.setBackgroundResource(R.drawable.unlogin_flag);
		   }else{
			   holder.flag.setBackgroundResource(R.drawable.login_flag);
		   }
		}else{
			holder.flag.setVisibility(View.INVISIBLE);
		}
		// The listener sits on the title only and is set on every bind, so it captures this row's
		// position.
		holder.title.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				
				// The broadcast goes through the application context and is sent for every row,
				// before the row's own action.
				if (SettingAdapter.this.mode == 0) {
					if (SettingAdapter.this.context != null) {
						Intent forceIntent = new Intent(
								"发送设置选项到首页");
						SettingAdapter.this.context
								.getApplicationContext().sendBroadcast(forceIntent);
					}
				} else {
					if (SettingAdapter.this.context != null) {
						Intent forceIntent = new Intent(
								"发送设置选项到列表页");
						SettingAdapter.this.context
								.getApplicationContext().sendBroadcast(forceIntent);
					}

				}
				if (position == 0) {
					MobclickAgent.onEvent(context,
							"setting_account");
					if (TextUtils.isEmpty(AppPreferences.getInstance().getUid())) {
						Intent loginIntent = new Intent(context,
								LoginActivity.class);
						context.startActivity(loginIntent);
					} else {
						Intent intent = new Intent();
						intent.setClass(context, SettingAcountActivity.class);
						context.startActivity(intent);
					}
				} else if (position == 1) {
					// reader order
					MobclickAgent.onEvent(context,
							"setting_readerOrder");
					Intent intent = new Intent();
					intent.setClass(context, ReaderCodeActivity.class);
					context.startActivity(intent);
				} else if (position == 2) {
					// subscribe order
					MobclickAgent.onEvent(context,
							"setting_subscribeOrder");
					
					if (AppPreferences.getInstance().getUid()
							.equals("")) {
						Intent loginCoderIntent = new Intent(context,
								LoginActivity.class);
						loginCoderIntent.putExtra("UerLoginComeFromWhere",
								"dingyuejilu");
						context.startActivity(loginCoderIntent);
					} else {
						Intent intent = new Intent();
						intent.setClass(context, PurchaseRecodeActivity.class);
						context.startActivity(intent);
					}

				} else if (position == 3) {
					// share management
					MobclickAgent.onEvent(context,
							"setting_shareManage");
					Intent intent = new Intent();
					intent.setClass(context, AuthPage.class);
					context.startActivity(intent);
				} else if (position == 4) {
					// common setting
					MobclickAgent.onEvent(context,
							"setting_commonSetting");
					Intent intent = new Intent();
					intent.setClass(context, SettingActivity.class);
					context.startActivity(intent);
				} else if (position == 5) {
					// newer guide
					MobclickAgent.onEvent(context,
							"setting_newerGuide");
					Intent intent = new Intent();
					intent.putExtra("source", "1");
					intent.setClass(context, SettingGuideActivity.class);
					context.startActivity(intent);
				} else if (position == 6) {
					// invite friend
					MobclickAgent.onEvent(context,
							"setting_inviteFriend");
					Intent yaoqingIntent = new Intent(context,
							ZenmenixAdActivity.class);
					// The page address is built with the stored channel appended, and the
					// more_action extra is set to false for the opened page.
					yaoqingIntent.putExtra(
							"adurl",
							"http://mapiv4.weekly.example/api.php?m=api_user&a=input_invitation_code&type=show&channel="
									+ appPreferences.getChannel()
									+ "&app_type=WeeklyApp&mobile_type=android");
					yaoqingIntent.putExtra("more_action", false);
					context.startActivity(yaoqingIntent);
				}

			}
		});
		return convertView;
	}

}

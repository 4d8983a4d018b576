/*
 * Lists sharing platforms the user can bind or unbind, and toggles authorization when a row is
 * tapped. AuthPlatformAdapter builds its platform list once from ShareSDK.getPlatformList and
 * serves as both the ListView's data source and its click listener. Tapping an authorized row
 * removes the account at once. Tapping an unauthorized row calls showUser with this activity as
 * the listener. The listener callbacks wrap the outcome in a Message for UIHandler, and
 * handleMessage shows a toast and, on success, refreshes the list.
 */
package com.zenmenix.weekly.activity;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import cn.sharesdk.framework.CustomPlatform;
import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.onekeyshare.ShareCore;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.tencent.weibo.TencentWeibo;
import cn.sharesdk.wechat.friends.Wechat;

import com.zenmenix.weekly.R;
import com.mob.tools.utils.UIHandler;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;

public class AuthPage extends BaseActivity  implements Handler.Callback, PlatformActionListener{
	/**
	 * Set in onCreate and read by the static adapter's loadLogo to resolve logo resource ids, so
	 * it must be set before the adapter builds its first row.
	 */
	private static Context appContext;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.page_auth);
		appContext = getApplicationContext();
		LinearLayout layout_back = (LinearLayout) findViewById(R.id.btn_back);
		layout_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		ListView lvPlats = (ListView) findViewById(R.id.lvPlats);
		lvPlats.setSelector(new ColorDrawable());
		// The adapter also handles item clicks, which keeps the platform lookup and the toggle
		// logic in one object.
		adapter = new AuthPlatformAdapter(this);
		lvPlats.setAdapter(adapter);
		lvPlats.setOnItemClickListener(adapter);

		
	}

	protected View inflateLayout() {
		LayoutInflater inflater = LayoutInflater.from(this);
		return inflater.inflate(R.layout.page_auth, null);
	}
	
	public void onComplete(Platform plat, int action,
			HashMap<String, Object> res) {
		// arg1 encodes the outcome (1 complete, 2 error, 3 cancel), arg2 carries the action code
		// and obj the platform; handleMessage reads these same three fields.
		Message msg = new Message();
		msg.arg1 = 1;
		msg.arg2 = action;
		msg.obj = plat;
		UIHandler.sendMessage(msg, this);
	}

	public void onError(Platform plat, int action, Throwable t) {
		t.printStackTrace();

		Message msg = new Message();
		msg.arg1 = 2;
		msg.arg2 = action;
		msg.obj = plat;
		UIHandler.sendMessage(msg, this);
	}

	public void onCancel(Platform plat, int action) {
		Message msg = new Message();
		msg.arg1 = 3;
		msg.arg2 = action;
		msg.obj = plat;
		UIHandler.sendMessage(msg, this);
	}
	
	/**
	 * Maps an action code to a label used in the error and cancel text; any code not listed yields
	 * UNKNOWN.
	 */
	public static String getActionName(int action) {
		switch (action) {
			case 1: {
				return "ACTION_AUTHORIZING";
			}
			case 2: {
				return "ACTION_GETTING_FRIEND_LIST";
			}
			case 6: {
				return "ACTION_FOLLOWING_USER";
			}
			case 5: {
				return "ACTION_SENDING_DIRECT_MESSAGE";
			}
			case 7: {
				return "ACTION_TIMELINE";
			}
			case Platform.ACTION_USER_INFOR: {
				return "ACTION_USER_INFOR";
			}
			case Platform.ACTION_SHARE: {
				return "ACTION_SHARE";
			}
		}
		return "UNKNOWN";
	}

	public boolean handleMessage(Message msg) {
		Platform plat = (Platform) msg.obj;
		String action = getActionName(msg.arg2);
		String res = null;
		switch (msg.arg1) {
			// Case 1 has no break, so after the success toast it falls into default and refreshes
			// the list; the row then picks up isValid and the stored nickname. Error and cancel
			// only show a toast.
			case 1: {
				// 成功
				Toast.makeText(this, "授权成功", Toast.LENGTH_SHORT).show();
			}
			default: {
				adapter.notifyDataSetChanged();
			}
			break;
			case 2: {
				// 失败
				res = plat.getName() + " caught error at " + action;
				Toast.makeText(this, "授权失败", Toast.LENGTH_SHORT).show();
			}
			break;
			case 3: {
				// 取消
				res = plat.getName() + " canceled at " + action;
				Toast.makeText(this, "取消授权", Toast.LENGTH_SHORT).show();
			}
			break;
		}

		return false;
	}

	private AuthPlatformAdapter adapter;
	private static class AuthPlatformAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {
		private ArrayList<Platform> platforms;
		private AuthPage activity;

		public AuthPlatformAdapter(AuthPage activity) {
			this.activity = activity;

			// The list is built once here. A null platform list leaves it empty, and the loop
			// skips custom platforms, platforms ShareCore cannot fetch user info for, and Wechat,
			// TencentWeibo and QQ.
			Platform[] plats = ShareSDK.getPlatformList();
			platforms = new ArrayList<Platform>();
			if (plats != null) {
				for (Platform p : plats) {
					String name = p.getName();
					if (p instanceof CustomPlatform) {
						continue;
					}

					if (!ShareCore.canGetUserInfo(p.getContext(), name)) {
						continue;
					}

					if (name.equals(Wechat.NAME) || name.equals(TencentWeibo.NAME) || name.equals(QQ.NAME)){
						continue;
					}
					platforms.add(p);
				}
			}

		}

		public int getCount() {
			return platforms == null ? 0 : platforms.size();
		}

		public Object getItem(int position) {
			return getPlatform(position);
		}

		public Platform getPlatform(int position) {
			return platforms.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		/**
		 * Picks a grouped-list background by position. With 3 rows, row 0 gets the first style
		 * with 10dp padding on top and sides, row 1 the middle style with side padding only, and
		 * row 2 the last style with bottom and side padding. A single row gets the single style,
		 * padded on all sides.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = View.inflate(activity, R.layout.auth_page_item, null);
			}

			int count = getCount();
			View llItem = convertView.findViewById(R.id.llItem);
			int dp_10 =com.mob.tools.utils.R.dipToPx(parent.getContext(), 10);
			if (count == 1) {
				llItem.setBackgroundResource(R.drawable.list_item_single_normal);
				llItem.setPadding(0, 0, 0, 0);
				convertView.setPadding(dp_10, dp_10, dp_10, dp_10);
			} else if (position == 0) {
				llItem.setBackgroundResource(R.drawable.list_item_first_normal);
				llItem.setPadding(0, 0, 0, 0);
				convertView.setPadding(dp_10, dp_10, dp_10, 0);
			} else if (position == count - 1) {
				llItem.setBackgroundResource(R.drawable.list_item_last_normal);
				llItem.setPadding(0, 0, 0, 0);
				convertView.setPadding(dp_10, 0, dp_10, dp_10);
			} else {
				llItem.setBackgroundResource(R.drawable.list_item_middle_normal);
				llItem.setPadding(0, 0, 0, 0);
				convertView.setPadding(dp_10, 0, dp_10, 0);
			}

			Platform plat = getPlatform(position);
			ImageView ivLogo = (ImageView) convertView.findViewById(R.id.ivLogo);
			Bitmap logo = loadLogo(plat);
			// When no usable bitmap is found, setImageBitmap is not called and the ImageView keeps
			// its current image.
			if (logo != null && !logo.isRecycled()) {
				ivLogo.setImageBitmap(logo);
			}

			CheckedTextView ctvName = (CheckedTextView) convertView.findViewById(R.id.ctvName);
			boolean valid = plat.isValid();
			ctvName.setChecked(valid);
			if (valid) {
				// An authorized row shows the nickname saved in the platform's db; an absent,
				// empty or literal "null" value falls back to the platform's display-name string
				// resource.
				String value = plat.getDb().get("nickname");
				if (value == null || value.length() <= 0 || "null".equals(value)) {
					value = getDisplayName(plat);
				}
				ctvName.setText(value);
			} else {
				ctvName.setText("未授权");
			}
			return convertView;
		}

		/**
		 * Looks up a drawable named logo_ plus the platform name (a platform named Foo maps to
		 * logo_Foo) and decodes it; a null platform or null name yields null.
		 */
		private Bitmap loadLogo(Platform plat) {
			Bitmap bm = null;
			if (plat == null || plat.getName() == null){
				return bm;
			}
			String logoName = "logo_" + plat.getName();
			int logoId = com.mob.tools.utils.R.getBitmapRes(appContext, logoName);
			bm = BitmapFactory.decodeResource(activity.getResources(), logoId);
			return bm;
		}

		/**
		 * Resolves a string resource whose name equals the platform name; a null platform or null
		 * name yields an empty string.
		 */
		private String getDisplayName(Platform plat) {
			String res = "";
			if (plat == null || plat.getName() == null){
				return res;
			}
			int id = com.mob.tools.utils.R.getStringRes(activity, plat.getName());
			res = activity.getString(id);
			return res;
		}

		/**
		 * An authorized platform logs an unbind analytics event, drops its account and updates the
		 * row in place. An unauthorized one logs a bind event and starts authorization, whose
		 * outcome reaches AuthPage's listener callbacks.
		 */
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			Platform plat = getPlatform(position);
			CheckedTextView ctvName = (CheckedTextView) view.findViewById(R.id.ctvName);
			if (plat == null) {
				ctvName.setChecked(false);
				ctvName.setText("未授权");
				return;
			}

			if (plat.isValid()) {
				 if(plat.getName().equals(SinaWeibo.NAME)){
					MobclickAgent.onEvent(activity,"setting_shareManage_sinaweiboUnbind");
				 }
				 if(plat.getName().equals(TencentWeibo.NAME)){
					MobclickAgent.onEvent(activity,"setting_shareManage_tencentweiboUnbind");
				 }
				plat.removeAccount();
				ctvName.setChecked(false);
				ctvName.setText("未授权");
			} else {
				 if(plat.getName().equals(SinaWeibo.NAME)){
					MobclickAgent.onEvent(activity,"setting_shareManage_sinaweiboBind");
				 }
				 if(plat.getName().equals(TencentWeibo.NAME)){
					MobclickAgent.onEvent(activity,"setting_shareManage_tencentweiboBind");
				 }
				// 不使用SSO
				plat.SSOSetting(false);

				// 设置此监听后，授权和资料获取成功或失败，由本类（这里为AuthPage）回调
				plat.setPlatformActionListener(activity);

				// Runs after the listener is set, so the result of authorizing and fetching the
				// user goes to onComplete, onError or onCancel.
				plat.showUser(null);
			}
		}
	}
}

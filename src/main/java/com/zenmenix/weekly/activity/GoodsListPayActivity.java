/*
 * Shows goods and payment methods for purchase after fetching the goods list from the server.
 * onCreate registers with ActivityStack, reads the user id once, builds hidden goods and pay-mode
 * lists, then runs GoodsInfoTask, whose fetch uses the stored channel. On success, userpaymode 0
 * hands the returned payurl to GoodsPayInWebViewActivity and closes this screen, while userpaymode
 * 1 reveals the lists and fills both adapters. The pay button turns the two checked rows into a
 * Bundle for GoodsPayConfirmInfoListAcitivty, or opens LoginActivity when no user id is stored.
 */
package com.zenmenix.weekly.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;

import cn.jpush.android.api.JPushInterface;

import com.zenmenix.weekly.R;
import com.zenmenix.weekly.adapter.GoodsAdapter;
import com.zenmenix.weekly.adapter.PayModeAdapter;
import com.zenmenix.weekly.api.GoodsInfoFetcher;
import com.zenmenix.weekly.entity.Goods;
import com.zenmenix.weekly.entity.GoodsInfo;
import com.zenmenix.weekly.entity.PayMode;
import com.zenmenix.weekly.prefs.AppPreferences;
import com.zenmenix.weekly.utils.ActivityStack;
import com.zenmenix.weekly.utils.LogUtil;
import com.zenmenix.weekly.utils.ToastUtils;
import com.zenmenix.weekly.view.NoScrollListview;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

/**
 * Description : 商品预下单、支付方式列表
 */
public class GoodsListPayActivity extends BaseActivity implements View.OnClickListener {

	private static final String logTag = "GoodsInfo";

	private LinearLayout backLayout;
	private NoScrollListview goodsListView;
	private NoScrollListview payModeListView;
	private GoodsAdapter goodsAdapter;
	private PayModeAdapter payModeAdapter;
	private View goodsHeader;
	private View payModeHeader;
	private Button payButton;
	private Context context;

	private AppPreferences userManager;
	private IWXAPI wxApi;

	/**
	 * Read once in onCreate; onClick uses this cached value to choose between the confirm screen
	 * and login.
	 */
	private String userId;
	private String payMode;
	private String goodsTitle;
	private String goodsPrice;
	private String goodsId;
	private String specId;
	private String magazineId;

	/**
	 * Set from the server response; element i is shown at list position i + 1 because of the
	 * header row.
	 */
	private ArrayList<Goods> goodsList;
	/**
	 * Built in initViews with two fixed entries, alipay then weixin, in the same order the
	 * pay-mode adapter shows them below its header.
	 */
	private ArrayList<PayMode> payModes;

	private String pageName = "GoodsListPayActivity";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.goods_list_pay_layout);
		ActivityStack.getInstance().addActivity(this);
		userManager = AppPreferences.getInstance();
		userId = userManager.getUid();
		initViews();
		// 获取商品列表数据
		new GoodsInfoTask().execute();
	}

	private void initViews() {
		wxApi = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", false);
		wxApi.registerApp("YOUR_WECHAT_APP_ID");
		context = this;
		// 获取部分读期号数据
		Intent intent = getIntent();
		if (intent != null) {
			magazineId = intent.getStringExtra("partread_magazineid");
		}
		// A missing intent or extra becomes an empty string, so the later log lines and extras
		// never carry null.
		if (magazineId == null) {
			magazineId = "";
		}
		LogUtil.i("partread_magazineid", "GoodsListPayActivity onCreate partread_magazineid" + magazineId);
		goodsListView = (NoScrollListview) findViewById(R.id.lv_goods);
		payModeListView = (NoScrollListview) findViewById(R.id.lv_pay_mode);
		backLayout = (LinearLayout) findViewById(R.id.linearLayout_goods_list_pay_back);
		backLayout.setOnClickListener(this);

		goodsHeader = LayoutInflater.from(context).inflate(R.layout.header_goods_listview, null);
		// The lists, headers and pay button stay hidden until handleGoodsInfo receives a
		// userpaymode 1 response with a non-null list.
		goodsListView.setVisibility(View.GONE);
		payModeListView.setVisibility(View.GONE);
		goodsHeader.setVisibility(View.GONE);
		goodsAdapter = new GoodsAdapter(context);
		goodsListView.addHeaderView(goodsHeader);
		goodsListView.setAdapter(goodsAdapter);
		goodsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (position != 0 && view == goodsHeader) {
				}
			}
		});

		payModes = new ArrayList<PayMode>();
		payModes.add(new PayMode(R.drawable.alipay_logo, "支付宝支付", "alipay_andrio"));
		payModes.add(new PayMode(R.drawable.wxpay_logo, "微信支付", "weixin_andrio"));
		payModeHeader = LayoutInflater.from(context).inflate(R.layout.header_paymode_listview, null);
		payModeHeader.setVisibility(View.GONE);
		payModeAdapter = new PayModeAdapter(context);
		payModeListView.addHeaderView(payModeHeader);
		payModeListView.setAdapter(payModeAdapter);

		payButton = (Button) findViewById(R.id.btn_pay_goods);
		payButton.setVisibility(View.GONE);
		payButton.setOnClickListener(this);
	}

	/**
	 * Fetches goods info in the background behind a progress dialog that cannot be cancelled;
	 * onPostExecute delegates to handleGoodsInfo, which dismisses the dialog first.
	 */
	class GoodsInfoTask extends AsyncTask<Void, Void, GoodsInfo> {
		private ProgressDialog progressDialog;
		GoodsInfo goodsInfo = null;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			progressDialog = new ProgressDialog(context);
			progressDialog.setMessage("正在获取商品列表");
			progressDialog.setCancelable(false);
			progressDialog.setCanceledOnTouchOutside(false);
			progressDialog.show();
		}

		@Override
		protected void onPostExecute(GoodsInfo result) {
			handleGoodsInfo(result);
		}

		@Override
		protected GoodsInfo doInBackground(Void... params) {
			return fetchGoodsInfo(params);
		}

		protected GoodsInfo fetchGoodsInfo(Void... params) {
			// Passes the stored channel and true to GoodsInfoFetcher; this call runs in
			// doInBackground.
			return new GoodsInfoFetcher().getGoodsInfo(userManager.getChannel(), true);
		}

		protected void handleGoodsInfo(GoodsInfo result) {
			super.onPostExecute(result);
			if (progressDialog != null) {
				progressDialog.cancel();
			}
			// errorcode 0 means success, and userpaymode then picks the flow; any other errorcode
			// shows the server's msg as a toast.
			if (result.errorcode == 0) {
				if (result.userpaymode == 0) { // 通过h5商品列表和支付
					Intent intent = new Intent(GoodsListPayActivity.this, GoodsPayInWebViewActivity.class);
					intent.putExtra("UerPayGoodsThroughWebView", result.payurl);
					LogUtil.i(logTag, "1.根据渠道获取商品列表数据JSON payurl:" + result.payurl);
					GoodsListPayActivity.this.startActivity(intent);
					// This screen finishes, so pressing back in the web view does not return to
					// the native list.
					GoodsListPayActivity.this.finish();
				} else if (result.userpaymode == 1) { // Android原生商品列表和支付
					// A null list shows a failure toast and leaves everything hidden.
					if (result.list != null) {
						goodsList = result.list; // 记录数据
						goodsHeader.setVisibility(View.VISIBLE);
						goodsListView.setVisibility(View.VISIBLE);

						payModeHeader.setVisibility(View.VISIBLE);
						payModeListView.setVisibility(View.VISIBLE);

						payButton.setVisibility(View.VISIBLE);

						goodsAdapter.addGoods(result.list);
						payModeAdapter.addPayModes(payModes);
					} else {
						ToastUtils.showToast(context, "获取商品信息失败!");
					}
				} else {
					ToastUtils.showToast(context, "返回数据错误!");
				}
			} else {
				ToastUtils.showToast(context, result.msg);
			}
		}
	}

	@Override
	protected void onDestroy() {
		// Unregisters before super.onDestroy, matching the addActivity call in onCreate, so the
		// count that ExternalLaunchActivity checks stays in step.
		ActivityStack.getInstance().removeActivity(this);
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.linearLayout_goods_list_pay_back:
			finish();
			break;
		case R.id.btn_pay_goods:
			if (goodsListView != null && payModeListView != null) {
				// Checked positions count the header row, and -1 means nothing is checked. Both -1
				// and 0 are treated as no selection.
				int goodsPosition = goodsListView.getCheckedItemPosition();
				int payModePosition = payModeListView.getCheckedItemPosition();
				if (goodsPosition == AdapterView.INVALID_POSITION || goodsPosition == 0) {
					ToastUtils.showToast(context, "请选择商品");
				} else if (payModePosition == AdapterView.INVALID_POSITION || payModePosition == 0) {
					ToastUtils.showToast(context, "请选择支付方式");
				} else if (goodsPosition != AdapterView.INVALID_POSITION && goodsPosition != 0 && payModePosition != AdapterView.INVALID_POSITION && payModePosition != 0) {
					// With no cached user id, the user is sent to LoginActivity along with the
					// magazine id, and the selection is not stored.
					if (!TextUtils.isEmpty(userId)) {
						if (goodsList != null && goodsList.size() > 0) {
							// Subtract 1 for the header: checked goods position 2 reads
							// goodsList[1], and checked pay-mode position 1 reads payModes[0], the
							// alipay entry.
							goodsTitle = goodsList.get(goodsPosition - 1).title;
							goodsPrice = goodsList.get(goodsPosition - 1).price;
							goodsId = goodsList.get(goodsPosition - 1).goods_id;
							specId = goodsList.get(goodsPosition - 1).spec_id;
							payMode = payModes.get(payModePosition - 1).payname;
							// The selection travels as one Bundle under UerPayGoodsSelectInfo,
							// with the partread magazine id inside it.
							Intent intent = new Intent(context, GoodsPayConfirmInfoListAcitivty.class);
							Bundle b = new Bundle();
							b.putString("UerPayGoodsName", goodsTitle);
							b.putString("UerPayGoodsPrice", goodsPrice);
							b.putString("UerPayGoodsPayMode", payMode);
							b.putString("UerPayGoodsSelectGoodsId", goodsId);
							b.putString("UerPayGoodsSelectSpecId", specId);
							b.putString("partread_magazineid", magazineId);
							intent.putExtra("UerPayGoodsSelectInfo", b);
							LogUtil.i("partread_magazineid", "GoodsListPayActivity startActivity partread_magazineid" + magazineId);
							startActivity(intent);
						}
					} else {
						Intent intent = new Intent(context, LoginActivity.class);
						intent.putExtra("IsCloseLoginWindos", false);
						intent.putExtra("partread_magazineid", magazineId);
						context.startActivity(intent);
					}

				}
			}

			break;
		default:
			break;
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Push and analytics sessions start here and end in onPause under the same pageName.
		JPushInterface.onResume(this);
		MobclickAgent.onPageStart(pageName);
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		JPushInterface.onPause(this);
		MobclickAgent.onPageEnd(pageName);
		MobclickAgent.onPause(this);
	}
}

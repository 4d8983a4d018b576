/*
 * Shows the chosen goods, price and pay mode from the intent's bundle, and each press of the pay
 * button runs an OrderTask off the main thread. The task creates the order on the server and hands
 * it to Alipay's PayTask or to the WeChat API, depending on the pay mode. It then asks the server
 * for that order's status. onPostExecute turns the outcome into a toast or, when the status is
 * "1", into a broadcast and finish(). selectInfo is the state shared between onCreate and the
 * task.
 */
package com.zenmenix.weekly.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.zenmenix.weekly.R;
import com.zenmenix.weekly.ZenmenixWeekly;
import com.zenmenix.weekly.api2.ApiRequests;
import com.zenmenix.weekly.entity.CommonData;
import com.zenmenix.weekly.entity.GoodsOrderInfo;
import com.zenmenix.weekly.entity.GoodsOrderStatusInfo;
import com.zenmenix.weekly.json.GoodsOrderParser;
import com.zenmenix.weekly.json.GoodsOrderStatusParser;
import com.zenmenix.weekly.prefs.AppConstants;
import com.zenmenix.weekly.prefs.AppPreferences;
import com.zenmenix.weekly.utils.ActivityStack;
import com.zenmenix.weekly.utils.ToastUtils;

/**
 * 确认订单：显示所选商品和支付方式，在服务端创建订单并交给支付，再查询订单状态，订单已支付时发送"支付成功"广播
 */
public class GoodsPayConfirmInfoListAcitivty extends BaseActivity implements OnClickListener {

	private Bundle selectInfo;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_goods_pay_confirm);
		ActivityStack.getInstance().addActivity(this);
		// The bundle is used directly here and in OrderTask, so the caller must always pass it
		// under this key.
		selectInfo = getIntent().getBundleExtra("UerPayGoodsSelectInfo");
		((TextView) findViewById(R.id.tv_goods_name)).setText(selectInfo.getString("UerPayGoodsName"));
		((TextView) findViewById(R.id.tv_goods_price)).setText(selectInfo.getString("UerPayGoodsPrice"));
		((TextView) findViewById(R.id.tv_pay_mode)).setText(selectInfo.getString("UerPayGoodsPayMode"));
		findViewById(R.id.btn_pay).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// Each click starts a new task, and so calls createOrder again.
		new OrderTask().execute();
	}

	@Override
	protected void onDestroy() {
		// Pairs with addActivity in onCreate so the stack does not keep a destroyed activity.
		ActivityStack.getInstance().removeActivity(this);
		super.onDestroy();
	}

	/**
	 * 创建订单、支付、查询订单状态
	 */
	private class OrderTask extends AsyncTask<Void, Void, CommonData> {

		@Override
		protected CommonData doInBackground(Void... params) {
			AppPreferences prefs = AppPreferences.getInstance();
			String payMode = selectInfo.getString("UerPayGoodsPayMode");
			// The order request sends the stored uid and code along with the selected goods id,
			// spec id, pay mode and magazine id.
			GoodsOrderInfo order = GoodsOrderParser.parseGoodsOrderInfo(ApiRequests.createOrder(prefs.getUid(),
					prefs.getCode(), selectInfo.getString("UerPayGoodsSelectGoodsId"),
					selectInfo.getString("UerPayGoodsSelectSpecId"), payMode,
					selectInfo.getString("partread_magazineid")).message);
			// A server error, or an order without goodsOrder, is returned as is. No payment starts
			// and no status query is made; onPostExecute shows msg when errorcode is non-zero.
			if (order.errorcode != 0 || order.goodsOrder == null) {
				return order;
			}
			// Alipay is chosen when payMode equals ALIPAY_PAY_KEY. Any other mode takes the WeChat
			// path, and only if the order carries wxoutParams. Otherwise no payment starts, but
			// the status is still queried.
			if (AppConstants.ALIPAY_PAY_KEY.equals(payMode)) {
				// PayTask.pay blocks until the Alipay flow returns, which is why it runs in
				// doInBackground. Its returned string is not read; the status query below decides
				// the result.
				new PayTask(GoodsPayConfirmInfoListAcitivty.this).pay(order.alipaypackage, true);
			} else if (order.wxoutParams != null) {
				PayReq req = new PayReq();
				req.appId = order.wxoutParams.appid;
				req.partnerId = order.wxoutParams.partnerid;
				req.prepayId = order.wxoutParams.prepayid;
				req.nonceStr = order.wxoutParams.noncestr;
				req.timeStamp = order.wxoutParams.timestamp;
				req.packageValue = order.wxoutParams.packagevalue;
				req.sign = order.wxoutParams.sign;
				// Each server-supplied WeChat field is copied one-to-one into the PayReq before it
				// is sent.
				WXAPIFactory.createWXAPI(GoodsPayConfirmInfoListAcitivty.this, ZenmenixWeekly.WX_APP_ID, false).sendReq(req);
			}
			// The status is queried by the new order's order_sn, whichever payment path ran.
			return GoodsOrderStatusParser.parseGoodsOrderStatusInfo(ApiRequests.getOrderStatus(prefs.getUid(),
					prefs.getCode(), order.goodsOrder.order_sn).message);
		}

		@Override
		protected void onPostExecute(CommonData result) {
			// A non-zero errorcode from either the order reply or the status reply shows the
			// server's msg.
			if (result.errorcode != 0) {
				ToastUtils.showToast(GoodsPayConfirmInfoListAcitivty.this, result.msg);
			} else if (result instanceof GoodsOrderStatusInfo && ((GoodsOrderStatusInfo) result).goodsOrderStatus != null
					&& "1".equals(((GoodsOrderStatusInfo) result).goodsOrderStatus.status)) {
				// Only status "1" counts as paid. The broadcast action is this literal string, so
				// receivers must register the same action.
				sendBroadcast(new Intent("支付成功"));
				finish();
			} else {
				// Reached when errorcode is 0 but the status is missing or is not "1".
				ToastUtils.showToast(GoodsPayConfirmInfoListAcitivty.this, "支付未完成");
			}
		}
	}
}

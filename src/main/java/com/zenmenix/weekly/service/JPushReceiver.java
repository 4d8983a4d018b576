/*
 * Receives JPush broadcasts: custom messages and received notifications are only logged, while the
 * extra payload of an opened notification is parsed into a PushInfo and handed to PushDispatcher.
 */
package com.zenmenix.weekly.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import cn.jpush.android.api.JPushInterface;

import com.zenmenix.weekly.entity.PushInfo;
import com.zenmenix.weekly.json.PushInfoParser;
import com.zenmenix.weekly.utils.LogUtil;

public class JPushReceiver extends BroadcastReceiver {

	private String tag = "JPushRecei";
	
	@Override
	public void onReceive(Context context, Intent intent) {
		Bundle bundle = intent.getExtras();
		// Broadcasts without extras are ignored.
		if (bundle == null)
			return;
		if (JPushInterface.ACTION_MESSAGE_RECEIVED.equals(intent.getAction())) {
			String message = bundle.getString(JPushInterface.EXTRA_MESSAGE);
			LogUtil.i(tag, "收到自定义消息:" + message);
		} else if (JPushInterface.ACTION_NOTIFICATION_OPENED.equals(intent.getAction())) {
			String extra = bundle.getString(JPushInterface.EXTRA_EXTRA);
			LogUtil.i(tag, "" + extra);
			PushInfo pushInfo = PushInfoParser.parsePushInfo(extra);
			// parsePushInfo returns a PushInfo even for a missing or malformed payload, so
			// dispatch runs then too, with default fields.
			if(pushInfo !=null){
				PushDispatcher.dispatchPush(pushInfo, context);
			}
		} else if (JPushInterface.ACTION_NOTIFICATION_RECEIVED.equals(intent.getAction())) {
			String extra = bundle.getString(JPushInterface.EXTRA_EXTRA);
			LogUtil.i(tag, "" + extra);
		}
	}

}

/*
 * Handles the share-complete broadcast by forwarding the intent's user, source, app and topic ids
 * to CommentApi.shareComplete, together with a type chosen from the sharing platform.
 */
package com.zenmenix.weekly.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.zenmenix.weekly.api.CommentApi;

public class ArticleShareCompleteReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		if(intent.getAction().equals("com.zenmenix.weekly.intent.SHARECOMPLETE")){
			String userId = intent.getStringExtra("user_id");
			String sourceId = intent.getStringExtra("source_id");
			String appId = intent.getStringExtra("app_id");
			String weiboTopicId = intent.getStringExtra("weibo_topic_id");
			String shareType = intent.getStringExtra("type");
			String type = null;
			if("TencentWeibo".equals(shareType)){
				type = "";
			}else if("SinaWeibo".equals(shareType)){
				type = "";
			}
			// Only TencentWeibo and SinaWeibo shares set type; any other or missing platform
			// leaves it null, so nothing is reported.
			if(type != null ){
				CommentApi.shareComplete(appId, sourceId, userId, weiboTopicId, type);
			}
		}
	}

}

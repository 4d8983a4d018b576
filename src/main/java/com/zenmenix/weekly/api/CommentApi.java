/*
 * Two small helpers: a comment count lookup through CommentService, and a share notification
 * posted on its own thread.
 */
package com.zenmenix.weekly.api;

import com.zenmenix.weekly.api2.ApiRequests;
import com.zenmenix.weekly.entity.CommentInfo;

/**
 * 评论数与分享完成通知
 */
public class CommentApi {
	/** 评论第一页，调用方只用success与record_count；请求失败时success为false */
	public static CommentInfo getCommentInfo(String id, String sourceType) {
		// Fetches page "1" with size "20". A null from a failed request is replaced by a new
		// CommentInfo.
		CommentInfo info = new CommentService().getComments(sourceType, id, "1", "20");
		return info != null ? info : new CommentInfo();
	}

	/** 在后台通知服务端分享完成，不关心结果 */
	public static void shareComplete(final String appId, final String sourceId, final String userId,
			final String weiboTopicId, final String type) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				ApiRequests.shareComplete(appId, sourceId, userId, weiboTopicId, type);
			}
		}).start();
	}
}

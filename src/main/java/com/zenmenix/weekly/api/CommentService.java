/*
 * Fetches comment pages and posts comments through ApiRequests. It also checks third-party
 * bindings against the string that ThirdAccountService.query stores in AppPreferences.
 */
package com.zenmenix.weekly.api;

import com.zenmenix.weekly.api2.ApiRequests;
import com.zenmenix.weekly.api2.ApiResult;
import com.zenmenix.weekly.entity.CommentInfo;
import com.zenmenix.weekly.entity.CommentResult;
import com.zenmenix.weekly.json.UserResponseParser;
import com.zenmenix.weekly.prefs.AppPreferences;

/**
 * 评论列表、发表评论
 */
public class CommentService {

	/** 评论列表，pageIndex从1开始；请求失败时为null */
	public CommentInfo getComments(String source, String id, String pageIndex, String pageSize) {
		ApiResult apiResult = ApiRequests.getCommentList(source, id, pageIndex, pageSize);
		// Unlike publishComment, a failure here returns null and drops the status and data.
		return apiResult.success ? UserResponseParser.parseCommentInfo(apiResult.message) : null;
	}

	/** 发表评论，replyId为"0"时不是回复；shareMode 0不分享 1腾讯 2新浪 3都分享 */
	public static CommentResult publishComment(String source, String id, String content, String uid,
			String code, String nickname, String replyId, int shareMode) {
		// On failure the new CommentResult carries the request's status and data as errorcode and
		// msg.
		CommentResult result = new CommentResult();
		ApiResult apiResult = ApiRequests.addComment(source, id, content, uid, code, nickname, replyId, shareMode);
		if (apiResult.success) {
			result = UserResponseParser.parseCommentResult(apiResult.message);
		} else {
			result.errorcode = apiResult.status;
			result.msg = apiResult.data;
		}
		return result;
	}

	/** 本地判断：已保存的"fromid:valid#..."中该第三方帐号是否绑定且有效 */
	public static boolean isThirdAccountValid(int fromId, boolean checked) {
		// Each '#'-separated entry is compared with "fromId:1". For example, with "1:1#2:0",
		// fromId 1 matches "1:1" and is valid, while fromId 2 finds only "2:0" and is not.
		for (String third : AppPreferences.getInstance().getWeiboId().split("#")) {
			if (third.equals(fromId + ":1")) {
				return true;
			}
		}
		return false;
	}
}

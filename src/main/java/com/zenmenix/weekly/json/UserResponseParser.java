/*
 * Parses account, comment, purchase-record, census and campaign responses into entity objects.
 * Most public methods take the raw response text and go through toJsonObject first, so empty or
 * malformed input returns a fresh entity with only preset values. Two error conventions coexist:
 * login reads "error"/"message", while verify code, account, password reset, third-party update
 * and activation email go through fillResult, which reads "err_code"/"err_msg". Third-party
 * bindings in "thirds" are flattened by joinThirdIds into one string stored in weiboid.
 */
package com.zenmenix.weekly.json;

import android.text.TextUtils;

import com.zenmenix.weekly.entity.AccountInfo;
import com.zenmenix.weekly.entity.BookRecordInfo;
import com.zenmenix.weekly.entity.CXActivityInfo;
import com.zenmenix.weekly.entity.CensusInfo;
import com.zenmenix.weekly.entity.CommentBean;
import com.zenmenix.weekly.entity.CommentInfo;
import com.zenmenix.weekly.entity.CommentResult;
import com.zenmenix.weekly.entity.LoginInfo;
import com.zenmenix.weekly.entity.PurchaseRecode;
import com.zenmenix.weekly.entity.ResetPwdInfo;
import com.zenmenix.weekly.entity.Result;
import com.zenmenix.weekly.entity.SendActivationEmailResultInfo;
import com.zenmenix.weekly.entity.ThirdUpdateInfo;
import com.zenmenix.weekly.entity.VerifyCodeInfo;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserResponseParser {

	public static CommentResult parseCommentResult(String jsonStr) {
		CommentResult result = new CommentResult();
		JSONObject resultObj = toJsonObject(jsonStr);
		if (resultObj != null) {
			// A missing or non-boolean "success" reads as false.
			result.success = resultObj.optBoolean("success");
			// "message" wins over "msg" when both are present; with neither, message becomes ""
			// rather than staying unset.
			if (resultObj.has("message")) {
				result.message = resultObj.optString("message");
			} else if (resultObj.has("msg")) {
				result.message = resultObj.optString("msg");
			} else {
				result.message = "";
			}
		}
		return result;
	}

	public static CommentInfo parseCommentInfo(String jsonStr) {
		CommentInfo info = new CommentInfo();
		JSONObject resultObj = toJsonObject(jsonStr);
		if (resultObj != null) {
			info.success = resultObj.optBoolean("success");
			info.record_count = resultObj.optInt("record_count");
			JSONArray rowsArr = resultObj.optJSONArray("data");
			// rows is assigned only for a non-empty "data" array; otherwise it keeps whatever the
			// CommentInfo constructor gave it.
			if (rowsArr != null && rowsArr.length() > 0) {
				info.rows = parseCommentList(rowsArr);
			}
		}
		return info;
	}

	public static ArrayList<CommentBean> parseCommentList(JSONArray rowsArr) {
		ArrayList<CommentBean> rows = new ArrayList<CommentBean>();
		int len = rowsArr.length();
		for (int i = 0; i < len; i++) {
			JSONObject obj = rowsArr.optJSONObject(i);
			if (obj != null) {
				// Non-object elements are dropped, so the list can be shorter than the array.
				rows.add(parseComment(obj));
			}
		}
		return rows;
	}

	public static CommentBean parseComment(JSONObject obj) {
		CommentBean bean = new CommentBean();
		if (obj != null) {
			bean.commentId = obj.optInt("comment_id");
			bean.userId = obj.optInt("user_id");
			bean.userName = obj.optString("user_name");
			bean.commentContent = obj.optString("comment_content");
			bean.city = obj.optString("city");
			bean.replyId = obj.optInt("reply_id");
			bean.sp = obj.optString("sp");
			bean.op = obj.optString("op");
			bean.topicId = obj.optInt("topic_id");
			bean.createTime = obj.optString("create_time");
			// Replies nest through recursion: a "reply" object is parsed by this same method, so a
			// reply to a reply becomes replyBean.replyBean, as deep as the JSON goes.
			if (obj.has("reply")) {
				JSONObject replyObj = obj.optJSONObject("reply");
				if (replyObj != null) {
					bean.replyBean = parseComment(replyObj);
				}
			}
		}
		return bean;
	}

	public static LoginInfo parseLoginInfo(String jsonStr) {
		LoginInfo info = new LoginInfo();
		// The preset means input that cannot be parsed leaves errorcode at -1 instead of the
		// field's default.
		info.errorcode = -1;
		JSONObject rootObj = toJsonObject(jsonStr);
		if (rootObj != null) {
			JSONObject obj = rootObj.optJSONObject("data");
			if (obj != null) {
				info.uid = obj.optString("uid");
				info.nickname = obj.optString("nickname");
				info.code = obj.optString("code");
				info.email = obj.optString("email");
				info.mobile = obj.optString("mobile");
				info.avatar = obj.optString("avatar");
				JSONArray arr = obj.optJSONArray("thirds");
				if (arr != null) {
					info.weiboid = joinThirdIds(arr);
				}
			}
			// This response uses "error" and "message" rather than errorcode/msg or fillResult,
			// and a missing "error" key also gives -1.
			info.errorcode = rootObj.optInt("error", -1);
			info.msg = rootObj.optString("message");
		}
		return info;
	}

	public static VerifyCodeInfo parseVerifyCodeInfo(String jsonStr) {
		VerifyCodeInfo info = new VerifyCodeInfo();
		JSONObject rootObj = toJsonObject(jsonStr);
		if (rootObj != null) {
			info = (VerifyCodeInfo) fillResult(rootObj, info);
		}
		return info;
	}

	public static AccountInfo parseAccountInfo(String jsonStr) {
		AccountInfo info = new AccountInfo();
		JSONObject rootObj = toJsonObject(jsonStr);
		if (rootObj != null) {
			// fillResult runs before the data fields are read and returns the same object, so
			// every later assignment lands on the returned info.
			info = (AccountInfo) fillResult(rootObj, info);
			JSONObject obj = rootObj.optJSONObject("data");
			if (obj != null) {
				info.uid = obj.optString("uid");
				info.email = obj.optString("email");
				info.nickname = obj.optString("nickname");
				info.code = obj.optString("code");
				info.mobile = obj.optString("mobile");
				info.avatar = obj.optString("avatar");
				JSONArray thirds = obj.optJSONArray("thirds");
				if (thirds != null) {
					info.weiboid = joinThirdIds(thirds);
				}
			}
		}
		return info;
	}
	

	/**
	 * Entries become "fromid:valid" joined by "#", and an entry missing either value is dropped.
	 * For example, [{fromid:"a",valid:"1"},{fromid:"b",valid:"2"}] gives "a:1#b:2". The "#"
	 * depends on the entry's position in the whole array, so when the final entry is dropped the
	 * result ends with "#". An empty or null array gives "".
	 */
	private static String joinThirdIds(JSONArray thirds) {

		StringBuilder result = new StringBuilder();
		if (thirds != null) {
			for (int i = 0; i < thirds.length(); i++) {
				JSONObject obj = thirds.optJSONObject(i);
				if (obj != null) {
					String fromid = obj.optString("fromid", "");
					String valid = obj.optString("valid", "");
					if (!TextUtils.isEmpty(fromid) && !TextUtils.isEmpty(valid)) {
						result.append(fromid);
						result.append(":");
						result.append(valid);
						if (i < (thirds.length() - 1)) {
							result.append("#");
						}
					}
				}
			}
		}
		return result.toString();
	}

	public static ResetPwdInfo parseResetPwdInfo(String jsonStr) {
		ResetPwdInfo info = new ResetPwdInfo();
		JSONObject rootObj = toJsonObject(jsonStr);
		if (rootObj != null) {
			info = (ResetPwdInfo) fillResult(rootObj, info);
		}
		return info;
	}

	public static ThirdUpdateInfo parseThirdUpdateInfo(String jsonStr) {
		ThirdUpdateInfo info = new ThirdUpdateInfo();
		JSONObject rootObj = toJsonObject(jsonStr);
		if (rootObj != null) {
			info = (ThirdUpdateInfo) fillResult(rootObj, info);
		}
		return info;
	}

	public static BookRecordInfo parseBookRecordInfo(String jsonStr) {
		BookRecordInfo info = new BookRecordInfo();
		List<PurchaseRecode> recodes = new ArrayList<PurchaseRecode>();
		JSONObject rootObj = toJsonObject(jsonStr);
		if (rootObj != null) {
			// errorcode becomes 0 as soon as the text parses as an object, even when there is no
			// "info" key.
			info.errorcode = 0;
			if (rootObj.has("info")) {
				JSONArray recodeArray = rootObj.optJSONArray("info");
				if (recodeArray != null && recodeArray.length() > 0) {
					for (int i = 0; i < recodeArray.length(); i++) {
						JSONObject recodeObj = recodeArray.optJSONObject(i);
						if (recodeObj != null) {
							PurchaseRecode recode = parsePurchaseRecode(recodeObj);
							if (recode != null) {
								recodes.add(recode);
							}
						}
					}
					// list is replaced only for a non-empty "info" array; otherwise it keeps the
					// constructor's value.
					info.list = recodes;
				}
			}
		}
		return info;
	}

	private static PurchaseRecode parsePurchaseRecode(JSONObject recodeObj) {
		PurchaseRecode recode = new PurchaseRecode();
		if (recodeObj != null) {
			recode.magazine_type = recodeObj.optString("magazine_type");
			// Missing times and free_count default to 0 rather than failing.
			recode.starttime = recodeObj.optLong("starttime", 0);
			recode.endtime = recodeObj.optLong("endtime", 0);
			recode.free_count = recodeObj.optLong("free_count", 0);
			recode.type = recodeObj.optInt("type");
			recode.email = recodeObj.optString("email");
			recode.stage_number = recodeObj.optString("stage_number");
		}
		return recode;
	}

	public static SendActivationEmailResultInfo parseActivationEmailResult(String jsonStr) {
		SendActivationEmailResultInfo info = new SendActivationEmailResultInfo();
		JSONObject rootObj = toJsonObject(jsonStr);
		if (rootObj != null) {
			info = (SendActivationEmailResultInfo) fillResult(rootObj, info);
		}
		return info;
	}

	public static CXActivityInfo parseCXActivityInfo(String jsonStr) {
		CXActivityInfo info = new CXActivityInfo();
		JSONObject rootObj = toJsonObject(jsonStr);
		if (rootObj != null) {
			// pop defaults to 0 when absent, and url to an empty string.
			info.pop = rootObj.optInt("pop", 0);
			info.url = rootObj.optString("url");
		}
		return info;
	}

	public static JSONObject toJsonObject(String jsonStr) {
		JSONObject rootObj = null;
		// Null or empty text and malformed JSON all give null, because the parse error is
		// swallowed.
		if (!TextUtils.isEmpty(jsonStr)) {
			try {
				rootObj = new JSONObject(jsonStr);
			} catch (JSONException e) {
			}
		}
		return rootObj;
	}

	public static CensusInfo parseCensusInfo(String jsonStr) {
		CensusInfo info = new CensusInfo();
		JSONObject rootObj = toJsonObject(jsonStr);
		if (rootObj != null) {
			info.data = rootObj.optString("data");
			// Census responses carry errorcode and msg directly and do not go through fillResult.
			info.errorcode = rootObj.optInt("errorcode");
			info.msg = rootObj.optString("msg");
		}
		return info;
	}

	private static Result fillResult(JSONObject rootObj, Result result) {
		if (rootObj != null) {
			// A missing err_code reads as -2. A non-empty err_msg from the server is kept; only
			// when it is empty does a known Result code get a fixed message, and any other code
			// keeps the empty string.
			result.err_code = rootObj.optInt("err_code", -2);
			result.err_msg = rootObj.optString("err_msg");
			if (TextUtils.isEmpty(result.err_msg)) {
				if (result.err_code == Result.ERR_INVALID_CODE) {
					result.err_msg = "无效的验证码";
				} else if (result.err_code == Result.ERR_PARAMS) {
					result.err_msg = "参数错误";
				} else if (result.err_code == Result.ERR_MAXNUM_EXCEEDED) {
					result.err_msg = "达到最大登录限制";
				} else if (result.err_code == Result.ERR_NEED_LOGIN) {
					result.err_msg = "需要登陆";
				} else if (result.err_code == Result.ERR_ACTIVATION) {
					result.err_msg = "帐号未激活";
				} else if (result.err_code == Result.ERR_NICKNAME) {
					result.err_msg = "昵称错误";
				} else if (result.err_code == Result.ERR_NOTFOUND) {
					result.err_msg = "用户不存在";
				}
			}
		}
		return result;
	}
}

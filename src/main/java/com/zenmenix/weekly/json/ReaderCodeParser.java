/*
 * Reads the server reply to a reader-code submission into a ReaderCodeInfo: errorcode 0 plus the
 * info object's period and magazine fields when "success" is true, or errorcode -1 with the
 * server's info text otherwise. A blank or unparsable reply returns a ReaderCodeInfo that no
 * branch has touched.
 */
package com.zenmenix.weekly.json;

import android.annotation.SuppressLint;
import android.text.TextUtils;

import com.zenmenix.weekly.entity.ReaderCodeBean;
import com.zenmenix.weekly.entity.ReaderCodeInfo;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class ReaderCodeParser {
	
	@SuppressLint("SimpleDateFormat")
	public static ReaderCodeInfo parseReaderCode(String response){
		ReaderCodeInfo info = new ReaderCodeInfo();
		ReaderCodeBean bean = new ReaderCodeBean();
		JSONObject dataObject = toJsonObject(response);
		if(dataObject !=null ){
			// A missing or false "success" value takes the error branch.
			if(dataObject.optBoolean("success")){
				info.errorcode = 0 ;
				JSONObject infoObject = dataObject.optJSONObject("info");
				// readerCodeBean is attached only when the info object is present; without it msg
				// is set but readerCodeBean stays unset.
				if(infoObject != null ){
					bean.starttime = infoObject.optLong("starttime");
					bean.endtime = infoObject.optLong("endtime");
					bean.magazine_type = infoObject.optString("magazine_type");
					bean.type = infoObject.optString("type");
					info.readerCodeBean = bean;
					// The message is built only when both timestamps are nonzero; otherwise msg
					// keeps whatever default ReaderCodeInfo gives it.
					if(bean.starttime !=0 && bean.endtime !=0 ){
						// The timestamps are read as seconds and scaled to milliseconds in long
						// arithmetic, e.g. 1400000000 becomes 1400000000000.
						Date start = new Date(bean.starttime*1000);
						Date end = new Date(bean.endtime*1000);
						SimpleDateFormat sf = new SimpleDateFormat();
						sf.applyPattern("");
						StringBuffer sb = new StringBuffer();
						sb.append("读者编号提交成功,您已获赠").append(sf.format(start)).append("").append(sf.format(end)).append("");
						info.msg = sb.toString();
					}
				}else{
					info.msg = "";
				}
			}else{
				info.errorcode = -1 ;
				info.msg = dataObject.optString("info");
			}
		}
		return info;
	}
	
	/**
	 * Same contract as in PushInfoParser: null for null, empty or unparsable input, with the
	 * exception swallowed.
	 */
	public static JSONObject toJsonObject(String input) {
		JSONObject jsonObject = null;
		if (!TextUtils.isEmpty(input)) {
			try {
				jsonObject = new JSONObject(input);
			} catch (JSONException e) {
			}
		}
		return jsonObject;

	}


}

/*
 * WeChat payment reply: a return code and message, plus appid, nonce, package value, prepay id,
 * timestamp, sign and partner id.
 */
package com.zenmenix.weekly.entity;

/**
 * 微信支付
 * 
 */
public class WXOutParams {
	public int retcode;
	public String retmsg;
	public String appid;
	public String noncestr;
	public String packagevalue;
	public String prepayid;
	public String timestamp;
	public String sign;
	public String partnerid;

	@Override
	public String toString() {
		// Lists all nine fields in declaration order.
		return "WXOutParams [retcode=" + retcode + ", retmsg=" + retmsg
				+ ", appid=" + appid + ", noncestr=" + noncestr
				+ ", packagevalue=" + packagevalue + ", prepayid=" + prepayid
				+ ", timestamp=" + timestamp + ", sign=" + sign
				+ ", partnerid=" + partnerid + "]";
	}

}

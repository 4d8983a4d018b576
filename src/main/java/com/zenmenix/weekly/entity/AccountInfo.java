/*
 * Account profile fields carried on top of the fields inherited from Result.
 */
package com.zenmenix.weekly.entity;

public class AccountInfo extends Result{

	public String avatar;
	public String nickname;
	public String uid;
	public String weiboid;
	public String mobile;
	public String email;
	public String code;
}

/*
 * Base reply whose errorcode stays 0 and msg stays empty until a request sets them.
 */
package com.zenmenix.weekly.entity;

public class CommonData {

	public int errorcode;
	public String msg = "";

	public CommonData() {
	}

}

/*
 * Plain holder read by the api classes: message on success, status and data otherwise.
 */
package com.zenmenix.weekly.api2;

/**
 * 请求结果：success为true时message是响应内容，失败时status为-1
 */
public class ApiResult {
	public boolean success;
	public String message;
	public int status;
	public String data;
}

package com.zenmenix.weekly.entity;

/**
 * 验证码信息类
 * 
 */
public class VerifyCodeInfo  extends Result {
}

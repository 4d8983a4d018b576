package com.zenmenix.weekly.entity;

/**
 * 重置密码类
 * 
 */
public class ResetPwdInfo extends Result {
}

package com.zenmenix.weekly.entity;

/**
 * 发送激活邮件结果信息类
 * 
 */
public class SendActivationEmailResultInfo extends Result {
}

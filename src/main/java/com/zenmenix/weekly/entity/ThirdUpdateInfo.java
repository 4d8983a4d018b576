package com.zenmenix.weekly.entity;

/**
 * 第三方更新结果信息类
 * 
 */
public class ThirdUpdateInfo extends Result {
}

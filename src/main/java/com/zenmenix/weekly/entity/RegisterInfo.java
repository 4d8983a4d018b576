/*
 * Plain data holder with public username, email and uid string fields, extending CommonData.
 */
package com.zenmenix.weekly.entity;

public class RegisterInfo extends CommonData {
    /**
     * 用户名
     */
    public String username;
    /**
     * 邮箱
     */
    public String email;
    /**
     * UID
     */
    public String uid;
}

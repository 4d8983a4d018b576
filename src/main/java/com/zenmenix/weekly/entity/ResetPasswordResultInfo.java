/*
 * Plain data holder adding one public statecode string to CommonData.
 */
package com.zenmenix.weekly.entity;

public class ResetPasswordResultInfo extends CommonData {
    public String statecode;

}

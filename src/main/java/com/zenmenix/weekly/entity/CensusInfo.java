/*
 * Census reply that holds raw data text besides the error code and message.
 */
package com.zenmenix.weekly.entity;

public class CensusInfo extends CommonData{
     public String data;
     
	public CensusInfo() {
	}

}

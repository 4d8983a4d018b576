/*
 * List entry carrying a single text string; clicks on it trigger no navigation.
 */
package com.zenmenix.weekly.adapter;

class HeaderItem extends ListItem {
	public String text;	
}

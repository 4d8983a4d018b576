/*
 * Maps numeric subscription type codes to Chinese display labels. Several codes share one label.
 */
package com.zenmenix.weekly.utils;

public class SubscribeTypeNames {

	public static String getSubscribeTypeName(int type) {
		String name;
		switch (type) {
		case 0:
		case 1:
		case 2:
		case 3:
		case 4:
		case 5:
		case 6:
		case 11:
		case 13:
			name = "赠阅";
			break;
		case 10:
		case 12:
			name = "示例网订阅";
			break;
		case 14:
			name = "Appstore订户赠送";
			break;
		case 15:
			name = "Appstore订阅";
			break;
		default:
			// Unknown codes yield an empty string rather than null.
			name = "";
		}
		return name;
	}

}

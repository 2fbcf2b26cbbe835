package com.snowfish.cn.ganga.helper;

import android.content.Context;
import android.util.Log;

import java.util.HashMap;

/**
 * Stand-in for the channel SDK's helper (sign-in and billing), which no registry serves: the two
 * calls the game makes, recording and logging what they are given.
 */
public class SFOnlineHelper {
	/** The last role given: roleId, roleName, roleLevel, zoneId, zoneName. */
	public static String[] roleData;
	public static final HashMap<String, String> data = new HashMap<String, String>();

	public static void setRoleData(Context context, String roleId, String roleName, String roleLevel,
			String zoneId, String zoneName) {
		roleData = new String[] {roleId, roleName, roleLevel, zoneId, zoneName};
		log("setRoleData " + String.join(", ", roleData));
	}

	public static void setData(Context context, String key, String value) {
		data.put(key, value);
		log("setData " + key + " = " + value);
	}

	private static void log(String text) {
		Log.i("SFOnlineHelper", text);
		System.out.println("[SFOnlineHelper stand-in] " + text);
	}
}

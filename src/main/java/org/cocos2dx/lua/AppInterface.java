package org.cocos2dx.lua;

import android.app.Activity;
import android.util.Log;

import java.util.HashMap;

/**
 * The bridge that the engine's Lua code calls. Created by AppActivity; each call runs the handler
 * registered under its name.
 */
public class AppInterface {
	private static AppInterface instance;
	private final HashMap<String, IHandler> handlers = new HashMap<String, IHandler>();
	final Activity _activity;

	AppInterface(Activity activity) {
		_activity = activity;
		handlers.put("SendUserInfo", new SendUserInfo());
		// Each new bridge replaces the last, so calls go to the latest activity.
		instance = this;
	}

	public static Activity getActivity() {
		// Throws NullPointerException before any AppInterface has been created.
		return instance._activity;
	}

	/**
	 * The entry of the engine's Lua bridge. Returns the handler's answer, or "" when no handler has
	 * that name or the handler throws.
	 */
	public static String call(String obj, String arg, String backcall) {
		// This lookup is outside the try, so before any bridge exists it throws.
		IHandler handler = instance.handlers.get(obj);
		if (handler == null) {
			Log.e("AppInterface", "no handler " + obj);
			return "";
		}
		try {
			// Any exception gives ""; only the printed stack trace shows why.
			return handler.handle(instance, obj, arg, backcall);
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
	}
}

package org.cocos2dx.lua;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;

import yl.util.countly.Countly;

/**
 * The launcher activity: it creates the bridge and hands its lifecycle and key presses on to the
 * analytics.
 */
public class AppActivity extends Activity {
	/** The key the role JSON is stored under. */
	public static final String KEY = "role_info";
	static final String REPORT_URL = "http://report.game.example/report";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The bridge stores itself as AppInterface's static instance, so the result needn't be
		// kept.
		new AppInterface(this);
		// The analytics is initialised before its own onCreate is called.
		Countly.sharedInstance().init(getApplicationContext(), getPackageName(), 0, REPORT_URL, null);
		Countly.sharedInstance().onCreate();
	}

	@Override
	protected void onStart() {
		// Each lifecycle step calls super first, then passes on to the analytics.
		super.onStart();
		Countly.sharedInstance().onStart();
	}

	@Override
	protected void onResume() {
		super.onResume();
		Countly.sharedInstance().onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		Countly.sharedInstance().onPause();
	}

	@Override
	protected void onStop() {
		super.onStop();
		Countly.sharedInstance().onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Countly.sharedInstance().onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The analytics sees every key, and the activity's own handling still decides the result.
		Countly.sharedInstance().onKeyDown(keyCode, event);
		return super.onKeyDown(keyCode, event);
	}
}

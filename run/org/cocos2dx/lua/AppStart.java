package org.cocos2dx.lua;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.Iterator;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import stubs.ReportServer;

/**
 * The app's start, run by the README's start command: Robolectric launches AppActivity, each bridge
 * call in -Dcalls (a JSON object of handler name to argument) goes to AppInterface's entry as the
 * engine would send it, then the activity pauses, stops and is destroyed.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

	@Test
	public void start() throws Exception {
		ReportServer.start();
		ActivityController<AppActivity> controller = Robolectric.buildActivity(AppActivity.class).setup();
		// Without -Dcalls this is an empty object, so no bridge call is made.
		JSONObject calls = new JSONObject(System.getProperty("calls", "{}"));
		for (Iterator<String> names = calls.keys(); names.hasNext();) {
			String name = names.next();
			// backcall is always empty here.
			String answer = AppInterface.call(name, calls.getString(name), "");
			System.out.println("bridge call " + name + " answered \"" + answer + "\"");
		}
		// Runs the main looper's queued work before the activity is taken down.
		shadowOf(Looper.getMainLooper()).idle();
		controller.pause().stop().destroy();
		// The result isn't checked; a missing record only delays the end by up to 20 seconds.
		ReportServer.await("\t10006");
	}
}

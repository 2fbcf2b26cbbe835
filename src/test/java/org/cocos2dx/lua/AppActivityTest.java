package org.cocos2dx.lua;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.view.KeyEvent;

import com.snowfish.cn.ganga.helper.SFOnlineHelper;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import stubs.ReportServer;

@RunWith(RobolectricTestRunner.class)
public class AppActivityTest {
	private ActivityController<AppActivity> controller;

	@Before
	public void launch() throws Exception {
		ReportServer.start();
		controller = Robolectric.buildActivity(AppActivity.class).setup();
	}

	@Test
	public void startReadiesTheBridgeAndReportsTheStart() throws Exception {
		assertSame(controller.get(), AppInterface.getActivity());
		// The leading tab in each fragment anchors the code to the start of a field, so a number
		// such as 110001 cannot match 10001.
		assertNotNull(ReportServer.await("\t20\trobolectric\tAndroid\t"));
		for (String record : new String[] {"\t10001", "\t10002", "\t10004"}) {
			assertNotNull(record, ReportServer.await(record));
		}
	}

	@Test
	public void sendUserInfoReachesTheChannelSdk() throws Exception {
		JSONObject role = new JSONObject().put("server_id", "7").put("server_name", "East")
				.put("role_name", "Ann").put("role_id", "r1").put("user_level", "12");
		// The handler answers "" and maps role_id, role_name, user_level, server_id and
		// server_name to setRoleData's order. The whole JSON is also stored under KEY.
		assertEquals("", AppInterface.call("SendUserInfo", role.toString(), ""));
		assertArrayEquals(new String[] {"r1", "Ann", "12", "7", "East"}, SFOnlineHelper.roleData);
		assertEquals(role.toString(), SFOnlineHelper.data.get(AppActivity.KEY));

		SFOnlineHelper.roleData = null;
		SFOnlineHelper.data.clear();
		role.remove("user_level");
		AppInterface.call("SendUserInfo", role.toString(), "");
		assertNull(SFOnlineHelper.roleData);
		assertNull(SFOnlineHelper.data.get(AppActivity.KEY));
	}
}

/*
 * Takes role data as a JSON string and, on the UI thread, passes five required fields to
 * SFOnlineHelper.setRoleData. It then stores the whole JSON under AppActivity.KEY with
 * SFOnlineHelper.setData. handle returns an empty string at once, before that UI work runs.
 */
package org.cocos2dx.lua;

import android.util.Log;

import com.snowfish.cn.ganga.helper.SFOnlineHelper;

import org.json.JSONException;
import org.json.JSONObject;

class SendUserInfo implements IHandler {

	@Override
	public String handle(AppInterface appInterface, String obj, String arg, String backcall)
			throws Exception {
		appInterface._activity.runOnUiThread(new Runnable() {
			public void run() {
				try {
					JSONObject json_obj = new JSONObject(arg);
					Log.e("json_obj_SendUserInfo==", json_obj.toString());
					// getString throws JSONException when a key is missing, so neither helper call
					// is made unless all five keys are present.
					String serverId = json_obj.getString("server_id");// 服务器id
																		// 必填
					String serverName = json_obj.getString("server_name");// 服务器名称
																			// 必填
					String roleName = json_obj.getString("role_name");// 角色名称
																		// 必填
					String roleId = json_obj.getString("role_id");// 角色id 必填
					String userLevel = json_obj.getString("user_level");// 用户等级
																		// 必填
					SFOnlineHelper.setRoleData(AppInterface.getActivity(), roleId, roleName,
							userLevel, serverId, serverName);
					SFOnlineHelper.setData(AppInterface.getActivity(), AppActivity.KEY,
							json_obj.toString());
				} catch (JSONException e) {
					e.printStackTrace();
				}

			}
		});

		return "";
	}

}

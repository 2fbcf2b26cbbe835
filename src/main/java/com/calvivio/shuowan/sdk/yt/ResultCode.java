package com.calvivio.shuowan.sdk.yt;

import org.json.JSONObject;

/**
 * The result of a server call; h is its message.
 */
public class ResultCode {
    public String h;

    /**
     * Reads the logout reply, {"code": n, "msg": text}, keeping the message.
     */
    public void loginoutJson(JSONObject json) {
        // A missing msg keeps the previous h; code is not read.
        h = json.optString("msg", h);
    }
}

package com.calvivio.shuowan.sdk.base.utils;

import org.json.JSONObject;

final class a {

    /**
     * The logout request body: JSON naming the user.
     */
    static String b(String userName) {
        // quote escapes the name, so a"b gives {"username":"a\"b"}.
        return "{\"username\":" + JSONObject.quote(userName) + "}";
    }
}

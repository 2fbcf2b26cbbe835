package com.calvivio.shuowan.sdk.base.utils;

import com.calvivio.shuowan.sdk.yt.Ai;
import com.calvivio.shuowan.sdk.yt.User;

/**
 * 注销登陆，通知服务器
 */
final class LogoutTask implements Runnable {
    private final String body;
    private final User user = Ai.u;

    LogoutTask(String abody) {
        body = abody;
    }

    /**
     * Runs off the caller's thread. Clears the shared context and Ai.u only after the server call
     * returns, whatever its result, and only if Ai.u is still the user it logged out.
     */
    public final void run() {
        g.logout(g.appContext, body);
        if (Ai.u == user) {
            g.appContext = null;
            Ai.u = null;
        }
    }
}

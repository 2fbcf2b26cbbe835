package com.calvivio.shuowan.sdk.base.utils;

import com.calvivio.shuowan.sdk.yt.Ai;

/**
 * 注销登陆，通知服务器
 */
final class LogoutTask implements Runnable {
    private final String body;

    LogoutTask(String abody) {
        body = abody;
    }

    /**
     * Runs off the caller's thread. Clears the shared context and Ai.u only after the server call
     * returns, whatever its result.
     */
    public final void run() {
        g.logout(g.appContext, body);
        g.appContext = null;
        Ai.u = null;
    }
}

package com.calvivio.shuowan.sdk.base.utils;

/**
 * Takes the outcome of a request from D and passes it on to j.
 */
public class h {
    private final j callback;

    public h(j callback) {
        this.callback = callback;
    }

    /** The reply's body. */
    public void a(String reply) {
        // A null callback is allowed; the reply is then dropped.
        if (callback != null) {
            callback.a(reply);
        }
    }

    /** The request failed. */
    public void b(Exception e) {
        if (callback != null) {
            // The exception is not passed on; the callback gets a fixed text.
            callback.a("网络异常");
        }
    }
}

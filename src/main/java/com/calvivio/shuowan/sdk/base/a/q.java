package com.calvivio.shuowan.sdk.base.a;

/**
 * A call's settings: d is how many times D retries a failed request.
 */
public class q {
    /**
     * D makes d + 1 attempts, so 0, the default, gives one.
     */
    public int d;
}

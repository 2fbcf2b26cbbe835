package com.calvivio.shuowan.sdk.base.utils;

/**
 * The order query's callback: gets the server's answer, or the network error text.
 */
public interface j {
    /**
     * One method for success and failure; the text alone tells them apart.
     */
    void a(String result);
}

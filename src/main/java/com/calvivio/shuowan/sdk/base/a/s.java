/*
 * Duplicate keys stay as separate pairs. D reads the package-visible pairs list directly to build
 * its UTF-8 form body.
 */
package com.calvivio.shuowan.sdk.base.a;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * A request's parameters, in the order given.
 */
public class s {
    final List<NameValuePair> pairs = new ArrayList<NameValuePair>();

    public void a(String key, String value) {
        pairs.add(new BasicNameValuePair(key, value));
    }
}

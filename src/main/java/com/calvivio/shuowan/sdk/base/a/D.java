/*
 * Each call to a starts a fresh thread, so the caller never blocks. On that thread the form is
 * posted up to config.d + 1 times. The first 200 reply ends the loop and sends its body to
 * callback.a. A non-200 status or a thrown exception becomes the failure and the loop tries again.
 * config.d is read on the worker thread on each pass, so the count used is whatever q holds while
 * the attempts run.
 */
package com.calvivio.shuowan.sdk.base.a;

import com.calvivio.shuowan.sdk.base.utils.h;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * Posts form parameters on its own thread and hands the reply, or the failure, to the callback.
 */
public class D {
    private final q config;

    public D(q config) {
        this.config = config;
    }

    public void a(final String url, final s params, final h callback) {
        new Thread(new Runnable() {
            public void run() {
                Exception failure = null;
                // The first try and then config.d retries.
                for (int i = 0; i <= config.d; i++) {
                    try {
                        HttpPost post = new HttpPost(url);
                        post.setEntity(new UrlEncodedFormEntity(params.pairs, "UTF-8"));
                        HttpResponse response = new DefaultHttpClient().execute(post);
                        String body = EntityUtils.toString(response.getEntity(), "UTF-8");
                        // Only status 200 counts as success. Any other status keeps its status
                        // line and body in the failure text and goes round again. For example,
                        // with d = 2, three 500 replies end in callback.b.
                        if (response.getStatusLine().getStatusCode() == 200) {
                            callback.a(body);
                            return;
                        }
                        failure = new IOException(response.getStatusLine() + " " + body);
                    } catch (Exception e) {
                        failure = e;
                    }
                }
                // Each attempt overwrites failure, so only the last attempt's error is printed and
                // passed on.
                failure.printStackTrace();
                callback.b(failure);
            }
        }).start();
    }
}

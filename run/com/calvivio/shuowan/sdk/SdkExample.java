package com.calvivio.shuowan.sdk;

import android.content.Context;

import com.calvivio.shuowan.sdk.base.utils.g;
import com.calvivio.shuowan.sdk.base.utils.j;
import com.calvivio.shuowan.sdk.yt.Ai;
import com.calvivio.shuowan.sdk.yt.User;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.VendorServer;

/**
 * The SDK's example, run by the README: with the publisher server's stand-in started and the user in
 * -Duser signed in as the SDK's sign-in would, it sends the logout notice, then queries the order in
 * -Dorder (orderId,txnTime,tn,txnAmt) and prints the answer.
 */
@RunWith(RobolectricTestRunner.class)
public class SdkExample {

    @Test
    public void run() throws Exception {
        VendorServer.start();
        Context context = RuntimeEnvironment.getApplication();
        Ai.u = new User(System.getProperty("user"));
        Ai.l = true;
        g.a(context);
        // Polls every 100 ms, at most 200 times (about 20 seconds), until Ai.u is null; the run
        // goes on either way.
        for (int i = 0; i < 200 && Ai.u != null; i++) {
            Thread.sleep(100);
        }
        // order must hold four comma-separated fields; an unset property throws
        // NullPointerException, and fewer fields throw ArrayIndexOutOfBoundsException.
        String[] order = System.getProperty("order").split(",");
        final BlockingQueue<String> answers = new LinkedBlockingQueue<String>();
        g.a(context, order[0], order[1], order[2], order[3], new j() {
            public void a(String result) {
                answers.add(result);
            }
        });
        // poll gives null after 30 seconds without an answer, and that null is printed.
        System.out.println("order query answer: " + answers.poll(30, TimeUnit.SECONDS));
    }
}

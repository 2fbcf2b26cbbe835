package com.calvivio.shuowan.sdk.base.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import com.calvivio.shuowan.sdk.yt.Ai;
import com.calvivio.shuowan.sdk.yt.User;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.VendorServer;

@RunWith(RobolectricTestRunner.class)
public class GTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final BlockingQueue<String> answers = new LinkedBlockingQueue<String>();
    private final j callback = new j() {
        public void a(String result) {
            answers.add(result);
        }
    };

    @Before
    public void startServer() throws Exception {
        VendorServer.start();
    }

    /**
     * The two no-network tests expect g's network error texts once this shadow ConnectivityManager
     * reports no active network.
     */
    private void dropNetwork() {
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(null);
    }

    @Test
    public void logoutNoticeReachesTheServer() throws Exception {
        Ai.u = new User("alice");
        Ai.l = true;
        g.a(context);
        // Ai.l must be false as soon as g.a returns. Ai.u is cleared later, so the loop polls it
        // for up to 200 × 100 ms = 20 s.
        assertFalse(Ai.l);
        for (int i = 0; i < 200 && Ai.u != null; i++) {
            Thread.sleep(100);
        }
        assertNull(Ai.u);
        assertTrue(VendorServer.logouts.contains("alice"));
        // A direct logout returns a ResultCode whose h is the server's msg, here built from the
        // user name in the body.
        assertEquals("carol logged out", g.logout(context, a.b("carol")).h);

        Ai.u = new User("dave");
        // The task is built while dave is signed in, but erin is current by the time it runs.
        // After run(), erin must still be the signed-in user.
        LogoutTask task = new LogoutTask(a.b("dave"));
        Ai.u = new User("erin");
        task.run();
        assertEquals("erin", Ai.u.u);
    }

    @Test
    public void logoutWithoutNetworkGivesTheNetworkError() {
        dropNetwork();
        assertEquals("网络连接错误，请检查当前网络状态！", g.logout(context, a.b("bob")).h);
    }

    @Test
    public void orderQueryAnswersUnpaid() throws Exception {
        g.a(context, "order-1", "20261212190000", "tn-1", "600", callback);
        JSONObject answer = new JSONObject(answers.poll(20, TimeUnit.SECONDS));
        assertEquals("unpaid", answer.getString("status"));
        assertEquals("order-1", answer.getString("orderId"));
        // The last recorded form shows the amount reached the server as txnAmt unchanged.
        assertEquals("600", VendorServer.queries.get(VendorServer.queries.size() - 1).get("txnAmt"));
    }

    @Test
    public void orderQueryWithoutNetworkGivesTheNetworkError() throws Exception {
        dropNetwork();
        g.a(context, "order-2", "20261212190000", "tn-2", "600", callback);
        // Without network the callback gets the same text h.b sends on any failure, within one
        // second.
        assertEquals("网络异常", answers.poll(1, TimeUnit.SECONDS));
    }
}

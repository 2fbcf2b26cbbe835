/*
 * Provides static helpers for two vendor web calls: a logout request and a payment-order query.
 * a(Context) stores the context in appContext and, when Ai.u is set, starts a LogoutTask thread.
 * That thread calls logout, and afterwards it may clear appContext. logout calls post, which
 * checks connectivity, chooses a proxied or a direct HttpClient from the active network's extra
 * info, and sends the body after Ei.a and gzip, with up to three attempts. It then reads the reply
 * through readGzipString, which inflates the stream and passes the text to Ei.b before JSON
 * parsing. The payment query is handed to D, and its reply reaches the caller through h.
 */
package com.calvivio.shuowan.sdk.base.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.calvivio.shuowan.sdk.base.a.D;
import com.calvivio.shuowan.sdk.base.a.q;
import com.calvivio.shuowan.sdk.base.a.s;
import com.calvivio.shuowan.sdk.yt.Ai;
import com.calvivio.shuowan.sdk.yt.Ei;
import com.calvivio.shuowan.sdk.yt.ResultCode;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONException;
import org.json.JSONObject;

public final class g {

    /**
     * Set by a(Context) and read by LogoutTask.run as the context for logout. LogoutTask resets it
     * to null after logout if Ai.u still holds the same User.
     */
    static Context appContext = null;

    /**
     * post请求数据
     */
    private static InputStream post(Context ctx, String url, String strReqParams) {
        // post returns null when the network is unavailable and after three failed attempts, and
        // logout treats null as a connection error.
        HttpClient httpClient = null;
        if (isNetworkAvailable(ctx)) {
            ConnectivityManager connMgr = (ConnectivityManager) ctx
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = connMgr.getActiveNetworkInfo();
            // The extra info may be null, in which case the direct client below is used.
            String type = info.getExtraInfo();
            boolean isAPN = false;
            if (type != null) {
                // The comparison ignores case, so "CMWAP" also selects the proxied client.
                if ("cmwap".equalsIgnoreCase(type) || "3gwap".equalsIgnoreCase(type)
                        || "uniwap".equalsIgnoreCase(type)) {
                    isAPN = true;
                }
            }
            if (isAPN) {
                // 检测GPRS是cmnet还是cmwap
                HttpParams params = new BasicHttpParams();
                // Sets 30-second connect and read timeouts and a 102,400-byte socket buffer.
                HttpConnectionParams.setConnectionTimeout(params, 30 * 1000);
                HttpConnectionParams.setSoTimeout(params, 30 * 1000);
                HttpConnectionParams.setSocketBufferSize(params, 100 * 1024);
                HttpClientParams.setRedirecting(params, true);
                // In this branch every request goes through this fixed host on port 80 as the
                // default route proxy.
                HttpHost proxy = new HttpHost("10.0.0.172", 80);
                params.setParameter(ConnRoutePNames.DEFAULT_PROXY, proxy);
                httpClient = new DefaultHttpClient(params);
            } else {
                // The direct client keeps its default params apart from the two 30-second
                // timeouts.
                httpClient = new DefaultHttpClient();
                HttpParams params = httpClient.getParams();
                params.setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 30 * 1000);
                params.setParameter(CoreConnectionPNames.SO_TIMEOUT, 30 * 1000);
            }
        } else {
            return null;
        }

        if (httpClient != null) {
            HttpPost postRequest = new HttpPost(url);
            postRequest.setHeader("content-type", "text/html");
            // With a null body the POST is sent with no entity.
            if (strReqParams != null) {
                // The body is passed through Ei.a and then gzipped. readGzipString handles the
                // reply in the reverse order: gunzip first, then Ei.b.
                strReqParams = Ei.a(strReqParams);
                byte[] postBytes = strReqParams.getBytes();
                postBytes = gzip(postBytes);
                HttpEntity he = new ByteArrayEntity(postBytes);
                postRequest.setEntity(he);
            }
            // There are up to three attempts. A non-200 status or an exception leads to a 3-second
            // sleep, including after the last attempt, so the worst case is three timed-out
            // attempts plus 9 seconds of sleep.
            for (int i = 0; i < 3; i++) {
                try {
                    HttpResponse response = httpClient.execute(postRequest);
                    if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                        // The open content stream goes to the caller, and readGzipString closes it
                        // in its finally block.
                        return response.getEntity().getContent();
                    }
                } catch (ClientProtocolException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // An interrupt only shortens the current wait, and the loop still makes its
                // remaining attempts.
                try {
                    Thread.sleep(3000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            return null;
        }
        return null;
    }

    /**
     * 读取接收的字节流并转成字符串
     */
    private static String readGzipString(InputStream in) {
        // Returns null when in is null or an IOException occurs. A non-null in is always closed.
        String result = null;
        if (in != null) {
            try {
                GZIPInputStream gzip = new GZIPInputStream(new BufferedInputStream(in));

                ByteArrayOutputStream outStream = new ByteArrayOutputStream();
                byte[] bdata = new byte[1024];
                int count = -1;
                // Inflates in 1024-byte chunks until the stream reports its end.
                while ((count = gzip.read(bdata)) > 0) {
                    outStream.write(bdata, 0, count);
                }
                gzip.close();
                outStream.close();
                // The bytes are decoded with the platform default charset before Ei.b is applied.
                result = new String(outStream.toByteArray());
                result = Ei.b(result);
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return result;
    }

    /**
     * Stores the context in appContext even when it is null. Only with a non-null context and a
     * non-null Ai.u does it build the body from Ai.u.u and start the logout thread. Ai.l is set to
     * false immediately, without waiting for the server.
     */
    public static void a(Context context) {
        appContext = context;

        if (context != null) {
            if (Ai.u != null) {
                String userName = Ai.u.u;
                String body = a.b(userName);
                // LogoutTask reads Ai.u when it is constructed here, before the thread starts. As
                // a result, run clears state only if no other User has been set in the meantime.
                new Thread(new LogoutTask(body)).start();
                Ai.l = false;
            }
        }
    }

    /**
     * Sends the four order fields to the query URL through D and returns without waiting. The
     * reply reaches callback through h.
     */
    public static void a(Context ctx, String orderid, String txnTime, String tn,
            String txnAmt, final j callback) {
        // When isNetworkAvailable(ctx) is false, no request is sent and the callback, if any, gets
        // the network error text.
        if (isNetworkAvailable(ctx)) {
            s params = new s();
            params.a("orderId", orderid);
            params.a("txnTime", txnTime);
            params.a("tn", tn);
            params.a("txnAmt", txnAmt);

            q callConfig = new q();
            callConfig.d = 0;

            D mHttp = new D(callConfig);

            String url = "";
            // Constants.debug selects the debug host here, and logout uses the same switch.
            if (Constants.debug) {
                url = "https://debug.vendor.example/web/sdk/ylpay/query.php";
            } else {
                url = "https://open.vendor.example/web/sdk/ylpay/query.php";
            }

            mHttp.a(url, params, new h(callback));

        } else {
            if (callback != null) {
                callback.a("网络异常");
            }
        }
    }

    /**
     * 注销登陆，通知服务器
     */
    static ResultCode logout(Context ctx, String body) {
        // Runs on the calling thread and can block through all of post's retries. The result is a
        // new ResultCode. When no stream comes back, h gets the network error text. When the reply
        // parses as JSON, loginoutJson fills the result. When reading or parsing fails, the result
        // is returned unfilled.
        String url = "";
        if (Constants.debug) {
            url = "https://debug.vendor.example/web/sdk/logout.php";
        } else {
            url = "https://open.vendor.example/web/sdk/logout.php";
        }
        InputStream is = post(ctx, url, body);

        ResultCode result = new ResultCode();
        if (is != null) {
            String reply = readGzipString(is);
            if (reply != null) {
                JSONObject json = null;
                try {
                    json = new JSONObject(reply);
                    result.loginoutJson(json);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } else {
            result.h = "网络连接错误，请检查当前网络状态！";
        }
        return result;
    }

    /**
     * finish writes the remaining compressed data and the gzip trailer, and close then also closes
     * out.
     */
    private static void gzipCopy(InputStream in, OutputStream out) throws IOException {
        // Transfer bytes from in to out

        GZIPOutputStream gout = new GZIPOutputStream(out);
        byte[] buf = new byte[1024];
        int len;
        while ((len = in.read(buf, 0, buf.length)) != -1) {
            gout.write(buf, 0, len);
        }
        gout.finish();
        gout.close();
    }

    /**
     * Returns the compressed bytes, or null if any exception is thrown. The array is complete
     * before flush because gzipCopy has already finished the gzip stream.
     */
    private static byte[] gzip(byte[] data) {
        byte[] result = null;
        try {
            ByteArrayInputStream bis = new ByteArrayInputStream(data);

            ByteArrayOutputStream bos = new ByteArrayOutputStream();

            gzipCopy(bis, bos);

            result = bos.toByteArray();
            bos.flush();

            bos.close();
            bis.close();
        } catch (Exception e) {
            e.printStackTrace();
            result = null;
        }
        return result;
    }

    /**
     * Returns true only when an active network exists, is connected or connecting, and reports
     * isAvailable. Any exception, such as one from a null context, gives false.
     */
    private static boolean isNetworkAvailable(Context context) {
        boolean flag = false;
        try {
            // The labeled block lets the positive case skip the fallback assignment to false.
            should: {
                ConnectivityManager myCM = (ConnectivityManager) context
                        .getSystemService(Context.CONNECTIVITY_SERVICE);
                if (myCM != null) {
                    NetworkInfo ni = myCM.getActiveNetworkInfo();
                    if (ni != null && ni.isConnectedOrConnecting()) {
                        flag = ni.isAvailable();
                        break should;
                    }
                }
                flag = false;
            }
        } catch (Exception e) {
            flag = false;
        }
        return flag;
    }

}

package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the publisher's server (sign-in and billing), which can't be had here: HTTPS on
 * 127.0.0.1:443 for open.vendor.example and debug.vendor.example, which stubs/hosts maps to this
 * machine, with the self-signed certificate in stubs/vendor.p12. It prints what it receives.
 */
public final class VendorServer {
    public static final List<String> logouts = new CopyOnWriteArrayList<>();
    public static final List<Map<String, String>> queries = new CopyOnWriteArrayList<>();
    private static final Set<String> paid = ConcurrentHashMap.newKeySet();
    private static final String[] ORDER_FIELDS = {"orderId", "txnTime", "tn", "txnAmt"};
    private static HttpsServer server;

    public static synchronized void start() throws Exception {
        if (server != null) {
            return;
        }
        KeyStore keys = KeyStore.getInstance("PKCS12");
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            keys.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/web/sdk/logout.php", VendorServer::logout);
        server.createContext("/web/sdk/ylpay/query.php", VendorServer::query);
        server.start();
    }

    /** Only a test's own call marks an order paid. */
    public static void markPaid(String orderId) {
        paid.add(orderId);
    }

    /** logout.php: a gzipped, encoded JSON naming the user; the reply is encoded and gzipped too. */
    private static void logout(HttpExchange exchange) throws IOException {
        if (refuseUnless("POST", exchange)) {
            return;
        }
        JSONObject answer = new JSONObject();
        try {
            String text = new String(gunzip(body(exchange)), StandardCharsets.UTF_8);
            String user = new JSONObject(new String(Base64.getDecoder().decode(text),
                    StandardCharsets.UTF_8)).optString("username");
            System.out.println("[vendor stand-in] logout.php user=" + user);
            if (user.isEmpty()) {
                answer.put("code", 1).put("msg", "no user");
            } else {
                logouts.add(user);
                answer.put("code", 0).put("msg", user + " logged out");
            }
        } catch (JSONException | IllegalArgumentException e) {
            System.out.println("[vendor stand-in] logout.php unreadable: " + e);
            reply(exchange, 400, new byte[0]);
            return;
        }
        String encoded = Base64.getEncoder().encodeToString(answer.toString().getBytes(StandardCharsets.UTF_8));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (GZIPOutputStream gzip = new GZIPOutputStream(out)) {
            gzip.write(encoded.getBytes(StandardCharsets.US_ASCII));
        }
        reply(exchange, 200, out.toByteArray());
    }

    /** ylpay/query.php: a form with the four order fields; the answer is plain JSON. */
    private static void query(HttpExchange exchange) throws IOException {
        if (refuseUnless("POST", exchange)) {
            return;
        }
        Map<String, String> form = new HashMap<>();
        for (String pair : new String(body(exchange), StandardCharsets.UTF_8).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
                        URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        System.out.println("[vendor stand-in] ylpay/query.php " + form);
        queries.add(form);
        JSONObject answer = new JSONObject();
        try {
            for (String field : ORDER_FIELDS) {
                if (!form.containsKey(field) || form.get(field).isEmpty()) {
                    answer.put("code", 1).put("msg", "missing " + field);
                    break;
                }
            }
            if (!answer.has("code")) {
                String orderId = form.get("orderId");
                answer.put("code", 0).put("orderId", orderId)
                        .put("status", paid.contains(orderId) ? "paid" : "unpaid");
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        reply(exchange, 200, answer.toString().getBytes(StandardCharsets.UTF_8));
    }

    static boolean refuseUnless(String method, HttpExchange exchange) throws IOException {
        if (method.equals(exchange.getRequestMethod())) {
            return false;
        }
        reply(exchange, 405, new byte[0]);
        return true;
    }

    static byte[] body(HttpExchange exchange) throws IOException {
        return readAll(exchange.getRequestBody());
    }

    static void reply(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static byte[] gunzip(byte[] data) throws IOException {
        return readAll(new GZIPInputStream(new ByteArrayInputStream(data)));
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toByteArray();
    }
}

package stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the analytics report server, which can't be had here: HTTP on 127.0.0.1:80 for the
 * report host that stubs/hosts maps to this machine. A POST to /report stores the record lines it
 * carries; PUT /upload/NAME stores the file. It prints what it receives.
 */
public final class ReportServer {
    public static final List<String> records = new CopyOnWriteArrayList<>();
    public static final Map<String, byte[]> files = new ConcurrentHashMap<>();
    private static HttpServer server;

    public static synchronized void start() throws IOException {
        if (server != null) {
            return;
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        server.createContext("/report", exchange -> {
            if (VendorServer.refuseUnless("POST", exchange)) {
                return;
            }
            for (String line : new String(VendorServer.body(exchange), StandardCharsets.UTF_8).split("\n")) {
                if (!line.isEmpty()) {
                    System.out.println("[report stand-in] record " + line.replace('\t', ' '));
                    records.add(line);
                }
            }
            VendorServer.reply(exchange, 200, "ok".getBytes(StandardCharsets.UTF_8));
        });
        server.createContext("/upload/", exchange -> {
            if (VendorServer.refuseUnless("PUT", exchange)) {
                return;
            }
            String name = exchange.getRequestURI().getPath().substring("/upload/".length());
            byte[] file = VendorServer.body(exchange);
            System.out.println("[report stand-in] file " + name + " (" + file.length + " bytes)");
            files.put(name, file);
            VendorServer.reply(exchange, 200, "ok".getBytes(StandardCharsets.UTF_8));
        });
        server.start();
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    /** Waits up to 20 seconds for a record that contains part; returns it, or null. */
    public static String await(String part) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            for (String record : records) {
                if (record.contains(part)) {
                    return record;
                }
            }
            Thread.sleep(100);
        }
        return null;
    }
}

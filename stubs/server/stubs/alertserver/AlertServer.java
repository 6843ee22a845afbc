// Stand-in for the alert server (HTTPS api/device, api/notices, api/node, api/donation on port 443 and the websocket on 7781, both over TLS on api.alerts.example's own loopback address): keeps devices, notices and socket clients in memory and does the work from what the app sends.
package stubs.alertserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.DefaultSSLWebSocketServerFactory;
import org.java_websocket.server.WebSocketServer;

import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SSLContext;

import stubs.reportserver.ReportServer;

public class AlertServer {
    static final long EXPIRE_MS = 10 * 60 * 1000, COOLDOWN_MS = 2 * 60 * 1000;
    static final double MERGE_M = 200;
    static final String[] CODES = {"cong_an", "ket_xe", "tai_nan"};
    static final String[] NAMES = {"Công an", "Kẹt xe", "Tai nạn"};

    static class Device { String key; Double lat, lng; int range = 1000; Map<Integer, Long> reported = new HashMap<>(); int donations; }
    static class Notice { int id, cate, sum; String time, address; double lat, lng; long last; }
    static class Client { String key; Double lat, lng; }

    /** api.alerts.example in stubs/hosts: its own loopback address, as the report server has port 443 on 127.0.0.1. */
    static final String HOST = "127.0.0.2";
    private static boolean started;
    private static final Object LOCK = new Object();
    private static final Map<String, Device> byDeviceId = new HashMap<>(), byKey = new HashMap<>();
    private static final List<Notice> notices = new ArrayList<>();
    private static final Map<WebSocket, Client> clients = new HashMap<>();

    public static void main(String[] args) throws InterruptedException {
        ensureStarted();
        System.out.println("Alert server: https://api.alerts.example/api/..., wss://api.alerts.example:7781");
        Thread.currentThread().join();
    }

    /**
     * Starts both servers once per JVM (also across class loaders); their threads are daemons. If the
     * ports are already taken (another JVM on this machine runs the stand-in), that one serves.
     */
    public static synchronized void ensureStarted() {
        if (started || Boolean.getBoolean("stubs.alertserver.started")) return;
        Exception[] failure = new Exception[1];
        Thread t = new Thread(() -> {
            try { start(); } catch (Exception e) { failure[0] = e; }
        });
        t.setDaemon(true); // threads made from here inherit it
        t.start();
        try { t.join(); } catch (InterruptedException e) { throw new IllegalStateException(e); }
        if (failure[0] instanceof BindException) {
            // not marked started: the next call tries again, should that other one end
            System.err.println("[AlertServer] ports in use: the stand-in already running there serves");
            return;
        } else if (failure[0] != null) {
            throw new IllegalStateException("alert server did not start", failure[0]);
        }
        started = true;
        System.setProperty("stubs.alertserver.started", "true");
    }

    private static void start() throws Exception {
        HttpsServer http = HttpsServer.create(new InetSocketAddress(HOST, 443), 0);
        http.createContext("/api/", AlertServer::handle);
        http.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread w = new Thread(r, "alert-http");
            w.setDaemon(true);
            return w;
        }));
        SSLContext tls = ReportServer.tls("alertserver/alertserver.p12");
        http.setHttpsConfigurator(new HttpsConfigurator(tls));
        CountDownLatch ready = new CountDownLatch(1);
        Exception[] wsFailure = new Exception[1];
        WebSocketServer ws = new WebSocketServer(new InetSocketAddress(HOST, 7781)) {
            public void onStart() { ready.countDown(); }
            public void onOpen(WebSocket conn, ClientHandshake hs) { synchronized (LOCK) { clients.put(conn, new Client()); } }
            public void onClose(WebSocket conn, int code, String reason, boolean remote) { synchronized (LOCK) { clients.remove(conn); } }
            public void onMessage(WebSocket conn, String msg) { clientUpdate(conn, msg); }
            public void onError(WebSocket conn, Exception ex) {
                if (conn == null) { wsFailure[0] = ex; ready.countDown(); }
            }
        };
        ws.setWebSocketFactory(new DefaultSSLWebSocketServerFactory(tls));
        ws.setReuseAddr(true);
        ws.setDaemon(true);
        ws.start();
        ready.await();
        if (wsFailure[0] != null) {
            http.stop(0);
            throw wsFailure[0];
        }
        http.start();
    }

    private static void handle(HttpExchange ex) {
        String reply;
        try {
            Map<String, String> p = params(ex);
            String path = ex.getRequestURI().getPath();
            synchronized (LOCK) {
                reply = path.endsWith("/device") ? device(p) : path.endsWith("/notices") ? notices(p)
                        : path.endsWith("/node") ? node(p) : path.endsWith("/donation") ? donation(p)
                        : "{\"code\":404,\"message\":\"unknown path\"}";
            }
        } catch (Exception e) {
            reply = "{\"code\":1,\"message\":" + str(String.valueOf(e)) + "}";
        }
        try (OutputStream out = ex.getResponseBody()) {
            byte[] body = reply.getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            ex.sendResponseHeaders(200, body.length);
            out.write(body);
        } catch (Exception ignored) {
        }
    }

    private static Map<String, String> params(HttpExchange ex) throws Exception {
        Map<String, String> p = new HashMap<>();
        String query = ex.getRequestURI().getRawQuery();
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String part : ((query == null ? "" : query) + "&" + body).split("&")) {
            int eq = part.indexOf('=');
            if (eq > 0) p.put(URLDecoder.decode(part.substring(0, eq), "UTF-8"), URLDecoder.decode(part.substring(eq + 1), "UTF-8"));
        }
        return p;
    }

    private static String device(Map<String, String> p) {
        String id = p.getOrDefault("deviceID", "");
        Device d = byDeviceId.get(id);
        if (d == null) {
            d = new Device();
            d.key = UUID.randomUUID().toString().replace("-", "");
            byDeviceId.put(id, d);
            byKey.put(d.key, d);
        }
        return "{\"code\":0,\"deviceAuthKey\":" + str(d.key) + ",\"is_paid\":0}";
    }

    private static Device known(Map<String, String> p) {
        return byKey.get(p.getOrDefault("deviceAuthKey", ""));
    }

    private static final String UNKNOWN = "{\"code\":1,\"message\":\"unknown deviceAuthKey\"}";

    private static String notices(Map<String, String> p) {
        Device d = known(p);
        if (d == null) return UNKNOWN;
        d.lat = Double.valueOf(p.get("lat"));
        d.lng = Double.valueOf(p.get("lng"));
        if (p.containsKey("inRange")) d.range = Integer.parseInt(p.get("inRange"));
        long now = System.currentTimeMillis();
        StringBuilder list = new StringBuilder(), inactive = new StringBuilder();
        for (Notice n : notices) {
            if (now - n.last > EXPIRE_MS) {
                inactive.append(inactive.length() > 0 ? "," : "").append(n.id);
            } else if (distance(d.lat, d.lng, n.lat, n.lng) <= d.range) {
                list.append(list.length() > 0 ? "," : "").append(json(n));
            }
        }
        return "{\"code\":0,\"notices\":[" + list + "],\"inactive_ids\":" + str(inactive.toString()) + "}";
    }

    private static String node(Map<String, String> p) {
        Device d = known(p);
        if (d == null) return UNKNOWN;
        int cate = Integer.parseInt(p.get("cateID"));
        if (cate < 1 || cate > 3) return "{\"code\":1,\"message\":\"unknown cateID\"}";
        double lat = Double.parseDouble(p.get("lat")), lng = Double.parseDouble(p.get("lng"));
        d.lat = lat;
        d.lng = lng;
        long now = System.currentTimeMillis();
        Long before = d.reported.get(cate);
        if (before != null && now - before < COOLDOWN_MS) return "{\"code\":-2,\"message\":\"reported less than 2 minutes ago\"}";
        d.reported.put(cate, now);
        Notice n = null;
        for (Notice o : notices) {
            if (o.cate == cate && now - o.last <= EXPIRE_MS && distance(lat, lng, o.lat, o.lng) <= MERGE_M) { n = o; break; }
        }
        if (n == null) {
            n = new Notice();
            n.id = notices.size() + 1;
            n.cate = cate;
            n.lat = lat;
            n.lng = lng;
            n.address = String.format(Locale.US, "%.5f, %.5f", lat, lng);
            notices.add(n);
        }
        n.sum++;
        n.last = now;
        n.time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(now));
        String notice = json(n);
        for (Map.Entry<WebSocket, Client> e : clients.entrySet()) {
            Client c = e.getValue();
            Device cd = c.key == null ? null : byKey.get(c.key);
            if (cd == null) continue;
            Double clat = c.lat != null ? c.lat : cd.lat, clng = c.lat != null ? c.lng : cd.lng;
            if (clat != null && distance(clat, clng, n.lat, n.lng) <= cd.range && e.getKey().isOpen()) {
                e.getKey().send("{\"notice\":" + notice + "}");
            }
        }
        return "{\"code\":0,\"notice\":" + notice + "}";
    }

    private static String donation(Map<String, String> p) {
        Device d = known(p);
        if (d == null) return UNKNOWN;
        d.donations++;
        return "{\"code\":0}";
    }

    private static final Pattern KEY = Pattern.compile("\"authKey\"\\s*:\\s*\"([^\"]*)\""),
            LAT = Pattern.compile("\"lat\"\\s*:\\s*\"?(-?[0-9.eE+-]+)"),
            LNG = Pattern.compile("\"lng\"\\s*:\\s*\"?(-?[0-9.eE+-]+)");

    /** {"action":"client_update","data":{"authKey":…,"lat":…,"lng":…}}; lat/lng may be absent. */
    private static void clientUpdate(WebSocket conn, String msg) {
        if (!msg.contains("\"client_update\"")) return;
        Matcher k = KEY.matcher(msg), la = LAT.matcher(msg), ln = LNG.matcher(msg);
        synchronized (LOCK) {
            Client c = clients.get(conn);
            if (c == null) return;
            if (k.find()) c.key = k.group(1);
            if (la.find() && ln.find()) {
                c.lat = Double.valueOf(la.group(1));
                c.lng = Double.valueOf(ln.group(1));
            }
        }
    }

    private static String json(Notice n) {
        return "{\"id\":" + str(String.valueOf(n.id)) + ",\"cate_code\":" + str(CODES[n.cate - 1]) + ",\"name\":" + str(NAMES[n.cate - 1])
                + ",\"time\":" + str(n.time) + ",\"lat\":" + n.lat + ",\"lng\":" + n.lng + ",\"address\":" + str(n.address) + ",\"sum\":" + n.sum + "}";
    }

    /** A JSON string; anything outside printable ASCII is written as \\uXXXX. */
    private static String str(String s) {
        StringBuilder b = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') b.append('\\').append(c);
            else if (c < 0x20 || c > 0x7e) b.append(String.format("\\u%04x", (int) c));
            else b.append(c);
        }
        return b.append('"').toString();
    }

    static double distance(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 6371000 * 2 * Math.asin(Math.sqrt(a));
    }
}

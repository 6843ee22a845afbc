// Stand-in for the bug-report server: HTTPS on 443 that stores each report and its attachments and answers with the report's id.
package stubs.reportserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class ReportServer {

    public static final int PORT = 443;

    /** One stored report: its JSON body as sent, and its attachments by kind ("image", "attachment"). */
    public static class Report {
        public final String id;
        public final String body;
        public final Map<String, byte[]> files;

        @SuppressWarnings("unchecked")
        Report(Map<String, Object> stored) {
            id = (String) stored.get("id");
            body = (String) stored.get("body");
            files = (Map<String, byte[]>) stored.get("files");
        }
    }

    /**
     * Kept in the system properties, which every class loader of the JVM shares, so that a test in
     * another Robolectric sandbox than the one that started the server sees the same reports.
     */
    @SuppressWarnings("unchecked")
    private static final List<Map<String, Object>> store = (List<Map<String, Object>>) System.getProperties()
            .computeIfAbsent("stubs.reportserver.store", k -> new CopyOnWriteArrayList<Map<String, Object>>());
    private static final AtomicInteger lastId = (AtomicInteger) System.getProperties()
            .computeIfAbsent("stubs.reportserver.lastId", k -> new AtomicInteger());

    /** Starts the server once per JVM, whichever class loader asks first. */
    public static synchronized void ensureStarted() {
        if (System.getProperties().putIfAbsent("stubs.reportserver.started", "true") != null) return;
        try {
            SSLContext tls = tls("reportserver/reportserver.p12");
            HttpsServer s = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
            s.setHttpsConfigurator(new HttpsConfigurator(tls));
            s.createContext("/api/bugs", ReportServer::handle);
            s.setExecutor(Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "report-server");
                t.setDaemon(true);
                return t;
            }));
            s.start();
        } catch (java.net.BindException e) {
            System.err.println("[ReportServer] port " + PORT + " in use: the stand-in already running there serves");
        } catch (Exception e) {
            System.getProperties().remove("stubs.reportserver.started");
            throw new IllegalStateException("report server did not start", e);
        }
    }

    /** What the server has stored so far, oldest first. */
    /** A TLS context that serves the certificate in the given key store under stubs/server/stubs/. */
    public static SSLContext tls(String keyStore) throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("basedir", ".") + "/stubs/server/stubs/" + keyStore)) {
            keys.load(in, "KEYSTORE_PASSWORD".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, "KEYSTORE_PASSWORD".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        return tls;
    }

    public static List<Report> reports() {
        List<Report> list = new ArrayList<>();
        for (Map<String, Object> stored : store) list.add(new Report(stored));
        return list;
    }

    public static void clear() {
        store.clear();
    }

    private static void handle(HttpExchange ex) throws IOException {
        byte[] body = ex.getRequestBody().readAllBytes();
        String path = ex.getRequestURI().getPath();
        if (!"POST".equals(ex.getRequestMethod())) {
            reply(ex, 405, "{\"error\":\"POST only\"}");
        } else if (path.equals("/api/bugs")) {
            Map<String, Object> r = new ConcurrentHashMap<>();
            r.put("id", Integer.toString(lastId.incrementAndGet()));
            r.put("body", new String(body, StandardCharsets.UTF_8));
            r.put("files", new ConcurrentHashMap<String, byte[]>());
            store.add(r);
            reply(ex, 200, "{\"id\":\"" + r.get("id") + "\"}");
        } else if (path.equals("/api/bugs/image") || path.equals("/api/bugs/attachment")) {
            Map<String, String> fields = new HashMap<>();
            byte[] file = parseMultipart(ex.getRequestHeaders().getFirst("Content-Type"), body, fields);
            Report r = find(fields.get("bugID"));
            if (r == null || file == null) {
                reply(ex, 400, "{\"error\":\"bugID and file needed\"}");
            } else {
                r.files.put(path.substring("/api/bugs/".length()), file);
                reply(ex, 200, "{\"id\":\"" + r.id + "\"}");
            }
        } else {
            reply(ex, 404, "{\"error\":\"not found\"}");
        }
    }

    private static Report find(String id) {
        for (Report r : reports()) {
            if (r.id.equals(id)) return r;
        }
        return null;
    }

    /** Puts the text parts into fields and returns the bytes of the file part (null if none). */
    private static byte[] parseMultipart(String contentType, byte[] body, Map<String, String> fields) {
        if (contentType == null || !contentType.contains("boundary=")) return null;
        String boundary = "--" + contentType.substring(contentType.indexOf("boundary=") + 9);
        String text = new String(body, StandardCharsets.ISO_8859_1);
        byte[] file = null;
        Pattern name = Pattern.compile("name=\"([^\"]*)\"");
        for (String part : text.split(Pattern.quote(boundary))) {
            int head = part.indexOf("\r\n\r\n");
            if (head < 0 || !part.endsWith("\r\n")) continue;
            String headers = part.substring(0, head);
            String content = part.substring(head + 4, part.length() - 2);
            Matcher m = name.matcher(headers);
            if (!m.find()) continue;
            if (headers.contains("filename=")) {
                file = content.getBytes(StandardCharsets.ISO_8859_1);
            } else {
                fields.put(m.group(1), new String(content.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
            }
        }
        return file;
    }

    private static void reply(HttpExchange ex, int code, String json) throws IOException {
        byte[] out = json.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(code, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    public static void main(String[] args) throws InterruptedException {
        ensureStarted();
        System.out.println("Report server on https://reports.bugs.example:" + PORT + "/api/bugs");
        Thread.currentThread().join();
    }
}

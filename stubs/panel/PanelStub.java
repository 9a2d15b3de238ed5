/*
 * Stand-in for the panel (the maker's update server), for tests and runs on this machine.
 * It serves, from a release folder, the two version manifests that UpdateChecker reads
 * (GET /api/agent/version, GET /api/agent/main-app-version) and the APK files (GET /apk/<app>.apk).
 * For each app ("agent", "main-app") the folder holds <app>.properties, the release record
 * (versionCode, versionName), and <app>.apk. The manifest is the record plus sizeBytes and sha256
 * computed from the APK and url, its own download address; a key that the record gives itself is
 * published as it stands. A missing record or APK answers 404.
 *
 * Run: java stubs/panel/PanelStub.java <release-folder> [port]   (on 127.0.0.1, port 8080 by default)
 */
package panel;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

public final class PanelStub {
    private PanelStub() {}

    public static void main(String[] args) throws IOException {
        HttpServer server = start(new File(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 8080);
        System.out.println("panel on http://127.0.0.1:" + server.getAddress().getPort() + " serving " + args[0]);
    }

    /** Starts serving [dir] on 127.0.0.1:[port] (0 = any free port). */
    public static HttpServer start(File dir, int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            try (exchange) {
                serve(exchange, dir);
            }
        });
        server.start();
        return server;
    }

    private static void serve(HttpExchange exchange, File dir) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String app = path.equals("/api/agent/version") ? "agent"
                : path.equals("/api/agent/main-app-version") ? "main-app" : null;
        File record = new File(dir, app + ".properties");
        if (app != null && record.isFile()) {
            int port = exchange.getLocalAddress().getPort();
            byte[] json = manifest(record, new File(dir, app + ".apk"), "http://127.0.0.1:" + port + "/apk/" + app + ".apk");
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            send(exchange, 200, json);
        } else if (path.matches("/apk/(agent|main-app)\\.apk") && new File(dir, path.substring(5)).isFile()) {
            exchange.getResponseHeaders().set("Content-Type", "application/vnd.android.package-archive");
            send(exchange, 200, Files.readAllBytes(new File(dir, path.substring(5)).toPath()));
        } else {
            send(exchange, 404, "not found".getBytes(StandardCharsets.UTF_8));
        }
    }

    private static byte[] manifest(File record, File apk, String url) throws IOException {
        Properties props = new Properties();
        try (FileReader in = new FileReader(record, StandardCharsets.UTF_8)) {
            props.load(in);
        }
        Map<String, String> fields = new LinkedHashMap<>();
        for (String key : props.stringPropertyNames()) fields.put(key, props.getProperty(key));
        if (apk.isFile()) {
            byte[] bytes = Files.readAllBytes(apk.toPath());
            fields.putIfAbsent("sizeBytes", String.valueOf(bytes.length));
            fields.putIfAbsent("sha256", sha256Hex(bytes));
        }
        fields.putIfAbsent("url", url);
        StringBuilder json = new StringBuilder("{");
        for (Map.Entry<String, String> field : fields.entrySet()) {
            if (json.length() > 1) json.append(',');
            String value = field.getValue();
            json.append('"').append(field.getKey()).append("\":")
                .append(value.matches("-?\\d+") ? value : '"' + value.replace("\\", "\\\\").replace("\"", "\\\"") + '"');
        }
        return json.append('}').toString().getBytes(StandardCharsets.UTF_8);
    }

    private static String sha256Hex(byte[] bytes) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(bytes)) hex.append(String.format("%02x", b));
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}

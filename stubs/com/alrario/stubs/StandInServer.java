// Small working replacement for the app's two HTTPS servers, which can't be had here: the ride
// heartbeat API (app.ridehub.example) and the self-update API (app.rider-updates.example). It
// listens on 127.0.0.1:443 (binding needs root); the JVM's hosts file stubs/hosts points both
// names here, and stubs/trust.p12 trusts its certificate (key in stubs/server.p12).
package com.alrario.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONObject;

public final class StandInServer {
    /** One heartbeat as the server recorded it. */
    public static final class Heartbeat {
        public final String session;
        public final double lat;
        public final double lng;
        public final double accuracy;
        public final String source;

        Heartbeat(String session, JSONObject fix) {
            this.session = session;
            this.lat = fix.optDouble("lat");
            this.lng = fix.optDouble("lng");
            this.accuracy = fix.optDouble("accuracy");
            this.source = fix.optString("source");
        }
    }

    /** A published APK and what the server read from it. */
    public static final class Release {
        final File apk;
        final String updateType;
        final String packageName;
        final int versionCode;
        final String versionName;

        Release(File apk, String updateType) throws Exception {
            this.apk = apk;
            this.updateType = updateType;
            Process badging = new ProcessBuilder("aapt", "dump", "badging", apk.getPath()).start();
            String first = new String(badging.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            badging.waitFor();
            Matcher m = Pattern.compile("package: name='([^']*)' versionCode='(\\d+)' versionName='([^']*)'").matcher(first);
            if (!m.find()) throw new IllegalArgumentException(apk + " is not an APK");
            packageName = m.group(1);
            versionCode = Integer.parseInt(m.group(2));
            versionName = m.group(3);
        }
    }

    private static StandInServer running;

    private final Map<String, Boolean> activeRides = new ConcurrentHashMap<>();
    public final List<Heartbeat> heartbeats = new CopyOnWriteArrayList<>();
    public final List<Release> releases = new CopyOnWriteArrayList<>();
    /** Installed versions below this one are unsupported. */
    public volatile int minSupportedVersionCode = 0;

    public static synchronized StandInServer start() throws Exception {
        if (running != null) return running;
        char[] password = "alrario".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(new File(stubsDir(), "server.p12"))) {
            keys.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        StandInServer state = new StandInServer();
        server.createContext("/api/ride/location-heartbeat", state::heartbeat);
        server.createContext("/api/mobile/version", state::version);
        server.createContext("/api/mobile/releases/", state::release);
        server.start();
        running = state;
        return state;
    }

    /** stubs/, found from the hosts file the JVM was pointed at. */
    public static File stubsDir() {
        return new File(System.getProperty("jdk.net.hosts.file")).getAbsoluteFile().getParentFile();
    }

    /** Opens a ride for a new web session and returns its session cookie. */
    public String openRide() {
        String session = UUID.randomUUID().toString();
        activeRides.put(session, true);
        return "alrario_session=" + session;
    }

    public void endRide(String cookie) {
        activeRides.replace(session(cookie), false);
    }

    public Release publish(File apk, String updateType) throws Exception {
        Release release = new Release(apk, updateType);
        releases.add(release);
        return release;
    }

    private static String session(String cookie) {
        if (cookie == null) return "";
        for (String part : cookie.split(";")) {
            String[] pair = part.trim().split("=", 2);
            if (pair.length == 2 && pair[0].equals("alrario_session")) return pair[1];
        }
        return "";
    }

    private void heartbeat(HttpExchange exchange) throws java.io.IOException {
        String session = session(exchange.getRequestHeaders().getFirst("Cookie"));
        Boolean active = activeRides.get(session);
        if (!"POST".equals(exchange.getRequestMethod()) || active == null) {
            send(exchange, 401, "application/json", "{\"error\":\"UNAUTHORIZED\"}".getBytes(StandardCharsets.UTF_8));
            return;
        }
        try {
            heartbeats.add(new Heartbeat(session, new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8))));
        } catch (Exception badBody) {
            send(exchange, 400, "application/json", "{\"error\":\"INVALID_BODY\"}".getBytes(StandardCharsets.UTF_8));
            return;
        }
        exchange.getResponseHeaders().set("X-ALRARIO-Ride-Active", String.valueOf(active));
        send(exchange, 200, "application/json", ("{\"recorded\":true,\"rideActive\":" + active + "}").getBytes(StandardCharsets.UTF_8));
    }

    private void version(HttpExchange exchange) throws java.io.IOException {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            query.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        try {
            int installed = Integer.parseInt(query.getOrDefault("versionCode", "0"));
            String packageName = "com.alrario." + query.getOrDefault("role", "");
            Release latest = null;
            for (Release release : releases) {
                if (release.packageName.equals(packageName) && (latest == null || release.versionCode > latest.versionCode)) latest = release;
            }
            boolean newer = latest != null && latest.versionCode > installed;
            JSONObject decision = new JSONObject()
                    .put("updateRecommended", newer)
                    .put("unsupported", installed < minSupportedVersionCode)
                    .put("updateType", newer ? latest.updateType : "none");
            JSONObject policy = new JSONObject()
                    .put("minSupportedVersionCode", minSupportedVersionCode)
                    .put("message", newer ? "La versión " + latest.versionName + " reemplaza a la " + query.get("versionName") + "." : "");
            JSONObject body = new JSONObject().put("decision", decision).put("policy", policy);
            if (newer) {
                byte[] apk = Files.readAllBytes(latest.apk.toPath());
                body.put("artifact", new JSONObject()
                        .put("versionCode", latest.versionCode)
                        .put("versionName", latest.versionName)
                        .put("packageName", latest.packageName)
                        .put("sizeBytes", apk.length)
                        .put("sha256", sha256(apk))
                        .put("signerSha256", sha256(ShadowApkSignatureVerifier.signerCertificate(latest.apk)))
                        .put("downloadPath", "/api/mobile/releases/" + latest.apk.getName()));
            }
            send(exchange, 200, "application/json", body.toString().getBytes(StandardCharsets.UTF_8));
        } catch (Exception error) {
            send(exchange, 400, "application/json", "{\"error\":\"INVALID_QUERY\"}".getBytes(StandardCharsets.UTF_8));
        }
    }

    private void release(HttpExchange exchange) throws java.io.IOException {
        String name = exchange.getRequestURI().getPath().substring("/api/mobile/releases/".length());
        for (Release release : releases) {
            if (release.apk.getName().equals(name)) {
                send(exchange, 200, "application/vnd.android.package-archive", Files.readAllBytes(release.apk.toPath()));
                return;
            }
        }
        send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
    }

    private static String sha256(byte[] bytes) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(bytes)) hex.append(String.format("%02x", b));
        return hex.toString();
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws java.io.IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}

package com.solronix.standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;
import okio.Buffer;

/**
 * Stand-in for the app's servers (they can't be had here), on this machine's port 80: the golf
 * server behind http://api.golf-portal.example/caddie/ (courses near a point, score cards for a
 * session that the login server issued, the latest firmware and its release notes, from the data
 * files in stubs/server/data) and the file server behind
 * http://api.service.example/ (the course and firmware files). No code points at it: the names
 * resolve to this machine through the run's hosts file (-Djdk.net.hosts.file=stubs/server/hosts).
 * Also the login server behind https://api.login-server.example/caddie/login, on port 443 with the
 * certificate in stubs/server/tls, which the run trusts (-Djavax.net.ssl.trustStore): it takes the
 * app's {"token", "serverType"} and answers with a session built from them, body and Set-Cookie.
 */
public class Servers {
    static final File DATA = new File(System.getProperty("standin.data", "stubs/server/data"));
    static final double NEAR_KM = 30;

    private final MockWebServer web = new MockWebServer();
    private final MockWebServer login = new MockWebServer();
    private final Set<String> sessions = Collections.synchronizedSet(new HashSet<String>());

    public static void main(String[] args) throws Exception {
        new Servers().start();
        System.out.println("golf and file servers on 127.0.0.1:80, login server on 127.0.0.1:443; stop with Ctrl-C");
        Thread.currentThread().join();
    }

    public Servers start() throws IOException {
        web.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                try {
                    String host = request.getHeader("Host").split(":")[0];
                    MockResponse response = host.equals("api.service.example") ? file(request.getRequestUrl()) : golf(request.getRequestUrl(), request.getHeader("Cookie"));
                    // the app's pages have a file:// origin ("null"): they read the answers through CORS
                    String origin = request.getHeader("Origin");
                    return origin == null ? response : response.setHeader("Access-Control-Allow-Origin", origin).setHeader("Access-Control-Allow-Credentials", "true");
                } catch (IOException | RuntimeException e) {
                    return new MockResponse().setResponseCode(500).setBody(String.valueOf(e));
                }
            }
        });
        web.start(InetAddress.getByName("127.0.0.1"), 80);

        HeldCertificate certificate = HeldCertificate.decode(new String(Files.readAllBytes(new File(DATA.getParentFile(), "tls/login-server.pem").toPath()), StandardCharsets.US_ASCII));
        login.useHttps(new HandshakeCertificates.Builder().heldCertificate(certificate).build().sslSocketFactory(), false);
        login.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return login(request);
            }
        });
        login.start(InetAddress.getByName("127.0.0.1"), 443);
        return this;
    }

    public void shutdown() throws IOException {
        web.shutdown();
        login.shutdown();
    }

    public RecordedRequest takeLoginRequest() throws InterruptedException {
        return login.takeRequest();
    }

    /** A session for the token and service the app sent: its id is a hash of both. */
    private MockResponse login(RecordedRequest request) {
        if (!request.getMethod().equals("POST") || !request.getPath().equals("/caddie/login")) {
            return new MockResponse().setResponseCode(404);
        }
        JsonObject sent = JsonParser.parseString(request.getBody().clone().readUtf8()).getAsJsonObject();
        String token = sent.get("token").getAsString();
        String serverType = sent.get("serverType").getAsString();
        if (token.isEmpty()) {
            return new MockResponse().setResponseCode(401).setBody("{\"code\":401}");
        }
        String session = okio.ByteString.encodeUtf8(serverType + ":" + token).sha256().hex().substring(0, 32);
        sessions.add(session);
        JsonObject body = new JsonObject();
        body.addProperty("code", 200);
        body.addProperty("serverType", serverType);
        body.addProperty("session", session);
        return new MockResponse().setHeader("Content-Type", "application/json; charset=utf-8")
                .addHeader("Set-Cookie", "caddie_session=" + session + "; Path=/; HttpOnly")
                .addHeader("Set-Cookie", "caddie_login=" + serverType + "; Path=/")
                .setBody(body.toString());
    }

    public int requestCount() {
        return web.getRequestCount();
    }

    private static MockResponse json(int code, JsonArray data) {
        JsonObject body = new JsonObject();
        body.addProperty("code", code);
        body.add("data", data);
        return new MockResponse().setResponseCode(code).setHeader("Content-Type", "application/json; charset=utf-8")
                .setBody(body.toString());
    }

    static JsonArray read(String name) throws IOException {
        return JsonParser.parseString(new String(Files.readAllBytes(new File(DATA, name).toPath()), StandardCharsets.UTF_8)).getAsJsonArray();
    }

    private static MockResponse file(HttpUrl url) throws IOException {
        File file = new File(DATA, url.encodedPath());
        if (!url.encodedPath().startsWith("/files/") || url.encodedPath().contains("..") || !file.isFile()) {
            return new MockResponse().setResponseCode(404);
        }
        return new MockResponse().setHeader("Content-Type", "application/octet-stream")
                .setBody(new Buffer().write(Files.readAllBytes(file.toPath())));
    }

    private boolean signedIn(String cookies) {
        for (String cookie : cookies == null ? new String[0] : cookies.split(";\\s*")) {
            if (cookie.startsWith("caddie_session=") && sessions.contains(cookie.substring("caddie_session=".length()))) {
                return true;
            }
        }
        return false;
    }

    private MockResponse golf(HttpUrl url, String cookies) throws IOException {
        List<String> path = url.pathSegments();
        if (path.size() < 2 || !path.get(0).equals("caddie")) {
            return new MockResponse().setResponseCode(404);
        }
        switch (path.get(1)) {
            case "clubs":
                return nearClubs(url.queryParameter("lat"), url.queryParameter("lon"));
            case "scorecards":
                return signedIn(cookies) ? json(200, read("scorecards.json")) : json(401, new JsonArray());
            case "firmware":
                String model = path.size() == 4 ? path.get(2) : url.queryParameter("model");
                JsonArray latest = new JsonArray();
                for (JsonElement firmware : read("firmware.json")) {
                    if (firmware.getAsJsonObject().get("model").getAsString().equals(model)) {
                        latest.add(firmware);
                    }
                }
                if (path.size() == 4 && path.get(3).equals("notes") && latest.size() > 0) {
                    return new MockResponse().setBody(path.get(2) + " firmware " + latest.get(0).getAsJsonObject().get("fw_version"));
                }
                return json(latest.size() > 0 ? 200 : 404, latest);
            default:
                return new MockResponse().setResponseCode(404);
        }
    }

    /** The courses within NEAR_KM of the point, nearest first. */
    private static MockResponse nearClubs(String lat, String lon) throws IOException {
        if (lat == null || lon == null) {
            return json(400, new JsonArray());
        }
        final double latitude = Double.parseDouble(lat);
        final double longitude = Double.parseDouble(lon);
        List<JsonObject> near = new ArrayList<>();
        for (JsonElement club : read("clubs.json")) {
            if (distanceKm(latitude, longitude, club.getAsJsonObject()) <= NEAR_KM) {
                near.add(club.getAsJsonObject());
            }
        }
        Collections.sort(near, new Comparator<JsonObject>() {
            @Override
            public int compare(JsonObject a, JsonObject b) {
                return Double.compare(distanceKm(latitude, longitude, a), distanceKm(latitude, longitude, b));
            }
        });
        JsonArray data = new JsonArray();
        for (JsonObject club : near) {
            data.add(club);
        }
        return json(200, data);
    }

    static double distanceKm(double lat, double lon, JsonObject club) {
        double lat2 = Double.parseDouble(club.get("gps_lat").getAsString());
        double lon2 = Double.parseDouble(club.get("gps_lon").getAsString());
        double dLat = Math.toRadians(lat2 - lat);
        double dLon = Math.toRadians(lon2 - lon);
        double a = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(lat)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
        return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }
}

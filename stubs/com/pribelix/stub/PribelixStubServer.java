/*
 * Stand-in for the marketing SDK's servers (com.pribelix), which can't be had: sessions, app
 * events, tracking ids, push devices, tags, split tests, interstitial content, the rich inbox and
 * the geo feed and geo sessions. A small HTTP server on 127.0.0.1 (JDK HttpServer, ephemeral port)
 * that keeps what it is sent, answers from that and from one seed data file (seed.json beside
 * this file: a split-test variant, an interstitial, two rich messages, one geo config with one
 * region), and records every request with its answer so tests can assert them.
 *
 * In a test or run, after OlAndroidLibrary.init():
 *     PribelixStubServer server = PribelixStubServer.start();
 *     server.pointEndpoints();          // every PribelixEndpoints field now names this server
 * Standalone (prints its address, serves until stopped):
 *     java -cp <classes and json-simple> com.pribelix.stub.PribelixStubServer [port] [seed file]
 */
package com.pribelix.stub;

import com.pribelix.android.sdk.internal.network.PribelixEndpoints;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.imageio.ImageIO;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

public class PribelixStubServer {

    /** Where the seed is read from unless the system property pribelix.stub.seed names another file. */
    public static final String DEFAULT_SEED = "stubs/com/pribelix/stub/seed.json";

    /** One request as received, with the answer given. */
    public static class Received {
        public final String method;
        public final String path;
        /** The JSON sent (JSON body, form field "payload" or query "payload"), null when none. */
        public final JSONObject payload;
        public int status;
        public String answer;

        Received(String method, String path, JSONObject payload) {
            this.method = method;
            this.path = path;
            this.payload = payload;
        }

        @Override
        public String toString() {
            return method + " " + path + " " + payload + " -> " + status + " " + answer;
        }
    }

    private final HttpServer server;
    private final String base;
    private final JSONObject seed;
    private final List<Received> received = new ArrayList<>();

    /** appKey|trackingId -> tag name -> {name, value, type} */
    private final Map<String, Map<String, JSONObject>> tags = new HashMap<>();
    /** appKey|deviceToken -> last register or unregister, with "registered" */
    private final Map<String, JSONObject> devices = new HashMap<>();
    /** trackingId -> ids of rich messages read / deleted */
    private final Map<String, Set<Long>> richRead = new HashMap<>();
    private final Map<String, Set<Long>> richDeleted = new HashMap<>();
    /** geo session token -> {group_id, location} of the feed queue post that opened it */
    private final Map<String, JSONObject> geoSessions = new HashMap<>();

    private PribelixStubServer(int port, String seedFile) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        String seedText = new String(Files.readAllBytes(Paths.get(seedFile)), StandardCharsets.UTF_8);
        seed = (JSONObject) JSONValue.parse(seedText.replace("${server}", base));
        server.createContext("/", this::handle);
        server.start();
    }

    public static PribelixStubServer start() throws IOException {
        return new PribelixStubServer(0, System.getProperty("pribelix.stub.seed", DEFAULT_SEED));
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        PribelixStubServer stub = new PribelixStubServer(port, args.length > 1 ? args[1] : DEFAULT_SEED);
        System.out.println("Pribelix stub server listening on " + stub.url());
    }

    public String url() {
        return base;
    }

    /** Points every PribelixEndpoints field at this server, under the production paths. */
    public void pointEndpoints() {
        PribelixEndpoints.pushUrl = base + "/v1/device";
        PribelixEndpoints.mdnABTestingUrl = base + "/message/analytics";
        PribelixEndpoints.feedUrl = base + "/1.0/feed";
        PribelixEndpoints.feedQueueUrl = base + "/1.0/feed-queue";
        PribelixEndpoints.tagUrl = base + "/api";
        PribelixEndpoints.tagTrackingUpdateUrl = base + "/api/trackingUpdate";
        PribelixEndpoints.sessionStartUrl = base + "/0.8/session";
        PribelixEndpoints.sessionEndUrl = base + "/0.8/session/end";
        PribelixEndpoints.appEventUrl = base + "/0.8/register_app_event";
        PribelixEndpoints.trackingIdUrl = base + "/0.8/session/tracking_id";
        PribelixEndpoints.geoFenceUrl = base + "/v1/geo/session";
        PribelixEndpoints.contentServiceUrl = base + "/content";
        String richInboxUrl = base + "/rich-mail-center-api";
        PribelixEndpoints.richInboxCheckStateUrl = richInboxUrl + "/check-state";
        PribelixEndpoints.richInboxGetMessageUrl = richInboxUrl + "/get-notification";
        PribelixEndpoints.richInboxMarkDeleteUrl = richInboxUrl + "/mark-deleted";
        PribelixEndpoints.richInboxMarkReadUrl = richInboxUrl + "/mark-read";
    }

    public void stop() {
        server.stop(0);
    }

    /**
     * Requests received so far on the given path, oldest first; a path ending in "/" takes every
     * path under it.
     */
    public synchronized List<Received> received(String path) {
        List<Received> list = new ArrayList<>();
        for (Received r : received) {
            if (r.path.equals(path) || (path.endsWith("/") && r.path.startsWith(path))) {
                list.add(r);
            }
        }
        return list;
    }

    /** Waits up to 5 s until count requests on the path have been answered, and returns them. */
    public List<Received> await(String path, int count) throws InterruptedException {
        return await(path, count, 5000);
    }

    public List<Received> await(String path, int count, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        List<Received> list = received(path);
        while (list.size() < count && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            list = received(path);
        }
        return list;
    }

    // ###########################
    // Request handling
    // ###########################

    private void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getRawPath();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        String json = formPayload(exchange.getRequestURI().getRawQuery());
        if (!body.isEmpty()) {
            json = contentType != null && contentType.startsWith("application/x-www-form-urlencoded")
                    ? formPayload(body) : body;
        }
        Object parsed = json == null ? null : JSONValue.parse(json);
        Received r = new Received(method, path, parsed instanceof JSONObject ? (JSONObject) parsed : null);

        byte[] image = null;
        synchronized (this) {
            if (path.startsWith("/images/")) {
                image = image(segments(path)[1]);
                r.status = image == null ? 404 : 200;
                r.answer = image == null ? "" : "image/png " + image.length + " bytes";
            } else {
                answer(r);
            }
            received.add(r);
        }

        byte[] out = image != null ? image : r.answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", image != null ? "image/png" : "application/json; charset=utf-8");
        exchange.sendResponseHeaders(r.status, r.status == 304 ? -1 : out.length);
        if (r.status != 304) {
            try (OutputStream stream = exchange.getResponseBody()) {
                stream.write(out);
            }
        }
        exchange.close();
    }

    /** Sets status and answer for a JSON endpoint. */
    private void answer(Received r) {
        JSONObject p = r.payload == null ? new JSONObject() : r.payload;
        String[] s = segments(r.path);
        r.status = 200;
        if (r.path.startsWith("/0.8/")) {
            // session start / end, tracking id change, app event: kept in the request record
            r.answer = "{}";
        } else if (r.path.equals("/v1/device")) {
            r.answer = device(p);
        } else if (r.path.equals("/message/analytics")) {
            Object variant = sub("split_tests").get(p.get("campaigntoken"));
            r.answer = variant == null ? "{}" : JSONValue.toJSONString(variant);
        } else if (r.path.equals("/api/trackingUpdate")) {
            r.answer = setTags(p);
        } else if (s.length == 7 && s[0].equals("api") && s[1].equals("apps") && s[3].equals("tracking") && s[5].equals("tag")) {
            Map<String, JSONObject> stored = tagsOf(decode(s[2]), decode(s[4]));
            if (r.method.equals("DELETE") && decode(s[6]).equals("*")) {
                r.answer = "{\"deleted\":" + stored.size() + "}";
                stored.clear();
            } else if (stored.containsKey(decode(s[6]))) {
                r.answer = stored.get(decode(s[6])).toJSONString();
            } else {
                r.status = 404;
                r.answer = "{\"error\":\"no such tag\"}";
            }
        } else if (s.length == 5 && s[0].equals("content") && s[3].equals("interstitial")) {
            Object message = sub("interstitials").get(decode(s[4]));
            r.answer = "{\"message\":" + (message == null ? "\"\"" : JSONValue.toJSONString(message)) + "}";
        } else if (r.path.startsWith("/rich-mail-center-api/")) {
            rich(r, s[1], p);
        } else if (r.path.equals("/1.0/feed")) {
            r.answer = "{}";
        } else if (r.path.equals("/1.0/feed-queue")) {
            JSONObject session = new JSONObject();
            session.put("group_id", p.get("group_id"));
            session.put("location", p.get("payload"));
            geoSessions.put(String.valueOf(p.get("geo_session_token")), session);
            r.answer = "{\"geo_session_token\":\"" + p.get("geo_session_token") + "\"}";
        } else if (s.length == 5 && r.path.startsWith("/v1/geo/session/")) {
            JSONObject session = geoSessions.get(decode(s[4]));
            if (session == null || !decode(s[3]).equals(session.get("group_id"))) {
                r.status = 404;
                r.answer = "{\"error\":\"no such geo session\"}";
            } else {
                r.answer = sub("geo").toJSONString();
            }
        } else {
            r.status = 404;
            r.answer = "{\"error\":\"unknown endpoint\"}";
        }
    }

    /** Push register / unregister; tags sent with a registration are set on the tracking id. */
    private String device(JSONObject p) {
        JSONObject device = new JSONObject();
        device.putAll(p);
        boolean register = "register".equals(p.get("type"));
        device.put("registered", register);
        devices.put(p.get("appkey") + "|" + p.get("devicetoken"), device);
        if (p.get("old_devicetoken") != null) {
            devices.remove(p.get("appkey") + "|" + p.get("old_devicetoken"));
        }
        if (register && p.get("tags") instanceof JSONArray) {
            for (Object tag : (JSONArray) p.get("tags")) {
                putTag(tagsOf(p.get("appkey"), p.get("trackingid")), (JSONObject) tag);
            }
        }
        return "{\"devicetoken\":\"" + p.get("devicetoken") + "\",\"registered\":" + register + "}";
    }

    /** One tag (name, value, type) or a batch (tags); answers the tracking id's tags. */
    private String setTags(JSONObject p) {
        Map<String, JSONObject> stored = tagsOf(p.get("app_key"), p.get("tracking_id"));
        if (p.get("tags") instanceof JSONArray) {
            for (Object tag : (JSONArray) p.get("tags")) {
                putTag(stored, (JSONObject) tag);
            }
        } else {
            putTag(stored, p);
        }
        return JSONValue.toJSONString(stored);
    }

    private void putTag(Map<String, JSONObject> stored, JSONObject tag) {
        JSONObject t = new JSONObject();
        t.put("name", tag.get("name"));
        t.put("value", tag.get("value") == null ? null : String.valueOf(tag.get("value")));
        t.put("type", tag.get("type"));
        stored.put(String.valueOf(tag.get("name")), t);
    }

    private Map<String, JSONObject> tagsOf(Object appKey, Object trackingId) {
        return tags.computeIfAbsent(appKey + "|" + trackingId, k -> new TreeMap<>());
    }

    /**
     * The inbox of a tracking id is the seed's messages less those it deleted. check-state lists
     * {id, read} by id, highest first, and answers 304 when the client's state_hash (the MD5 of
     * that list as the client builds it) is already the same.
     */
    private void rich(Received r, String call, JSONObject p) {
        String trackingId = String.valueOf(p.get("tracking_id"));
        Set<Long> read = richRead.computeIfAbsent(trackingId, k -> new HashSet<>());
        Set<Long> deleted = richDeleted.computeIfAbsent(trackingId, k -> new HashSet<>());
        long id = p.get("notification_id") == null ? -1 : Long.parseLong(String.valueOf(p.get("notification_id")));
        Map<Long, JSONObject> inbox = new TreeMap<>((a, b) -> Long.compare(b, a));
        for (Object m : (JSONArray) seed.get("rich_messages")) {
            long messageId = ((Number) ((JSONObject) m).get("id")).longValue();
            if (!deleted.contains(messageId)) {
                inbox.put(messageId, (JSONObject) m);
            }
        }
        if (call.equals("check-state")) {
            StringBuilder list = new StringBuilder("{\"notification\":[");
            for (Long messageId : inbox.keySet()) {
                list.append(list.charAt(list.length() - 1) == '[' ? "" : ",")
                        .append("{\"id\":").append(messageId).append(",\"read\":").append(read.contains(messageId) ? 1 : 0).append("}");
            }
            String state = list.append("]}").toString();
            boolean same = md5(state).equals(p.get("state_hash"));
            r.status = same ? 304 : 200;
            r.answer = same ? "" : state;
        } else if (!inbox.containsKey(id)) {
            r.status = 404;
            r.answer = "{\"error\":\"no such notification\"}";
        } else if (call.equals("get-notification")) {
            JSONObject message = new JSONObject();
            message.putAll(inbox.get(id));
            message.put("read", read.contains(id) ? 1 : 0);
            r.answer = message.toJSONString();
        } else if (call.equals("mark-read") || call.equals("mark-deleted")) {
            (call.equals("mark-read") ? read : deleted).add(id);
            r.answer = "{\"notification_id\":" + id + ",\"read\":" + read.contains(id) + ",\"deleted\":" + deleted.contains(id) + "}";
        } else {
            r.status = 404;
            r.answer = "{\"error\":\"unknown endpoint\"}";
        }
    }

    /** A solid PNG in the seed's colour for the image name, null when the seed has none. */
    private byte[] image(String name) throws IOException {
        Object colour = sub("images").get(name);
        if (colour == null) {
            return null;
        }
        BufferedImage img = new BufferedImage(120, 80, BufferedImage.TYPE_INT_RGB);
        int rgb = Color.decode(String.valueOf(colour)).getRGB();
        for (int x = 0; x < img.getWidth(); x++) {
            for (int y = 0; y < img.getHeight(); y++) {
                img.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    // ###########################
    // Helpers
    // ###########################

    private JSONObject sub(String key) {
        Object value = seed.get(key);
        return value instanceof JSONObject ? (JSONObject) value : new JSONObject();
    }

    private static String[] segments(String path) {
        return path.substring(1).split("/", -1);
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s.replace("+", "%2B"), "UTF-8");
        } catch (IOException e) {
            return s;
        }
    }

    /** The decoded value of the "payload" field of a form body or query, null when absent. */
    private static String formPayload(String form) {
        if (form == null) {
            return null;
        }
        Map<String, String> fields = new LinkedHashMap<>();
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                try {
                    fields.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                } catch (IOException e) {
                    fields.put(pair.substring(0, eq), pair.substring(eq + 1));
                }
            }
        }
        return fields.get("payload");
    }

    private static String md5(String s) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}

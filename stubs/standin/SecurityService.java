/*
 * Routes each request by method and path segment count to device registration, inventory, alert
 * acknowledgement, scan or file download; acknowledgements and clean files live only in memory, so
 * both are lost when the process stops.
 */
package standin;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okio.ByteString;

/**
 * Stand-in for the security service (stubs/), speaking the mod's protocol. Its blocklist file,
 * read at every request, holds lines {@code <sha256> <severity> <reason>}. An inventory gives an
 * alert for each listed jar that is blocklisted and that this device has not acknowledged yet. A
 * scan fetches the URL and hashes it: VirusTotal positives are 1 when blocklisted, else 0, out of
 * 1, with tolerance 0; a clean file is kept in memory and served from a signed URL.
 */
final class SecurityService implements HttpHandler {
    private static final Gson GSON = new Gson();
    private static final int VT_TOLERANCE = 0;

    private final Path blocklist;
    private final OkHttpClient fetcher;
    private final Set<String> acknowledged = ConcurrentHashMap.newKeySet();
    private final Map<String, byte[]> signedFiles = new ConcurrentHashMap<>();

    SecurityService(Path blocklist, OkHttpClient fetcher) {
        this.blocklist = blocklist;
        this.fetcher = fetcher;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            String[] path = exchange.getRequestURI().getPath().split("/");
            boolean post = exchange.getRequestMethod().equals("POST");
            JsonObject body = post ? GSON.fromJson(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), JsonObject.class) : null;
            String base = "http://" + exchange.getRequestHeaders().getFirst("Host");
            // path[0] is empty, path[1] is "v1"
            if (post && path.length == 3 && path[2].equals("devices")) {
                JsonObject answer = new JsonObject();
                answer.addProperty("device_id", "device-" + body.get("device_hash").getAsString().substring(0, 16));
                send(exchange, 200, answer);
            } else if (post && path.length == 5 && path[2].equals("devices") && path[4].equals("inventory")) {
                send(exchange, 200, inventory(path[3], body.getAsJsonArray("items")));
            } else if (post && path.length == 7 && path[4].equals("alerts") && path[6].equals("ack")) {
                acknowledged.add(path[3] + "/" + path[5]);
                System.out.println("[security] " + path[3] + " acknowledged " + path[5] + ": " + body.get("action").getAsString());
                send(exchange, 200, new JsonObject());
            } else if (post && path.length == 3 && path[2].equals("scans")) {
                scan(exchange, body, base);
            } else if (!post && path.length == 4 && path[2].equals("files") && signedFiles.containsKey(path[3])) {
                byte[] bytes = signedFiles.get(path[3]);
                exchange.sendResponseHeaders(200, bytes.length);
                exchange.getResponseBody().write(bytes);
            } else {
                send(exchange, 404, error("Not found: " + exchange.getRequestURI()));
            }
        } catch (RuntimeException e) {
            send(exchange, 400, error("Bad request: " + e));
        }
    }

    private JsonObject inventory(String deviceId, JsonArray items) throws IOException {
        Map<String, String[]> blocked = readBlocklist();
        JsonArray alerts = new JsonArray();
        for (JsonElement element : items) {
            String sha = element.getAsJsonObject().get("sha256").getAsString().toLowerCase();
            String alertId = "alert-" + sha.substring(0, 16);
            if (!blocked.containsKey(sha) || acknowledged.contains(deviceId + "/" + alertId)) continue;
            JsonObject alert = new JsonObject();
            alert.addProperty("alert_id", alertId);
            alert.addProperty("sha256", sha);
            alert.addProperty("severity", blocked.get(sha)[0]);
            alert.addProperty("reason", blocked.get(sha)[1]);
            alerts.add(alert);
        }
        JsonObject answer = new JsonObject();
        answer.add("alerts", alerts);
        return answer;
    }

    private void scan(HttpExchange exchange, JsonObject body, String base) throws IOException {
        String url = body.get("url").getAsString();
        byte[] bytes;
        try (Response response = fetcher.newCall(new Request.Builder().url(url).build()).execute()) {
            if (!response.isSuccessful()) {
                send(exchange, 502, error("Fetching " + url + " failed: HTTP " + response.code()));
                return;
            }
            bytes = response.body().bytes();
        } catch (IOException e) {
            send(exchange, 502, error("Fetching " + url + " failed: " + e.getMessage()));
            return;
        }
        String sha = ByteString.of(bytes).sha256().hex();
        String[] listed = readBlocklist().get(sha);
        int positives = listed != null ? 1 : 0;
        JsonObject answer = new JsonObject();
        answer.addProperty("vt_positives", positives);
        // VirusTotal reports results from dozens of antivirus engines, so its totals run far above
        // one; this stub always reports a total of 1 and at most 1 positive, decided only by
        // whether the hash is in the blocklist.
        answer.addProperty("vt_total", 1);
        answer.addProperty("vt_tolerance", VT_TOLERANCE);
        answer.addProperty("size", bytes.length);
        if (positives > VT_TOLERANCE) {
            answer.addProperty("status", "blocked");
            answer.addProperty("error", listed[1]);
        } else {
            String token = UUID.randomUUID().toString();
            signedFiles.put(token, bytes);
            answer.addProperty("status", "clean");
            answer.addProperty("signed_url", base + "/v1/files/" + token);
        }
        System.out.println("[security] scanned " + url + " (" + sha + "): " + answer.get("status").getAsString());
        send(exchange, 200, answer);
    }

    /** sha256 -> {severity, reason} */
    private Map<String, String[]> readBlocklist() throws IOException {
        Map<String, String[]> blocked = new HashMap<>();
        if (!Files.exists(blocklist)) return blocked;
        for (String line : Files.readAllLines(blocklist)) {
            String[] parts = line.trim().split("\\s+", 3);
            if (parts.length < 2 || parts[0].startsWith("#")) continue;
            blocked.put(parts[0].toLowerCase(), new String[]{parts[1], parts.length > 2 ? parts[2] : "Blocklisted file"});
        }
        return blocked;
    }

    private static JsonObject error(String message) {
        JsonObject error = new JsonObject();
        error.addProperty("error", message);
        return error;
    }

    static void send(HttpExchange exchange, int status, JsonElement json) throws IOException {
        byte[] bytes = GSON.toJson(json).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
    }
}

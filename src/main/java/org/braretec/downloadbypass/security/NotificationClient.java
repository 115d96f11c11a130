/*
 * Talks JSON over HTTP POST to a security service whose base URL comes from a system property read
 * when each client is built. registerDevice yields the id that reportInventory and ackAlert then
 * put in their paths, so registration comes first. All three calls go through post, which throws
 * IOException on a non-2xx status and otherwise parses the body with the shared Gson. Each returns
 * null, an empty list or nothing, without any network traffic, when no base URL is set. GSON and
 * jsonPost are package-level so SecureDownloadClient builds its requests the same way.
 */
package org.braretec.downloadbypass.security;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Client of the security service's device endpoints: registers this device, reports the hashes
 * of the jars in mods/ and acknowledges the alerts that come back. The base URL comes from the
 * system property downloadbypass.security.url; without it nothing is sent.
 */
public class NotificationClient {
    static final Gson GSON = new Gson();
    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");

    /**
     * Read once at construction, so a property set later does not change this instance.
     */
    private final String baseUrl = baseUrl();
    private final OkHttpClient client = new OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .build();

    /**
     * Serialized into the inventory body as objects with sha256 and file_name keys.
     */
    public static class Item {
        @SerializedName("sha256") public final String sha256;
        @SerializedName("file_name") public final String fileName;

        public Item(String sha256, String fileName) {
            this.sha256 = sha256;
            this.fileName = fileName;
        }
    }

    /**
     * Filled by Gson from each entry of the alerts array; keys absent from the answer leave their
     * fields null.
     */
    public static class Alert {
        @SerializedName("alert_id") public String alertId;
        @SerializedName("sha256") public String sha256;
        @SerializedName("reason") public String reason;
        @SerializedName("severity") public String severity;
        @SerializedName("vt_report_url") public String vtReportUrl;
    }

    private static class AlertList {
        @SerializedName("alerts") List<Alert> alerts;
    }

    /** Returns the service's id for this device, or null when no service is configured. */
    public String registerDevice(String deviceHash) throws IOException {
        if (baseUrl == null) return null;
        JsonObject answer = post("/v1/devices", Map.of("device_hash", deviceHash), JsonObject.class);
        // A body without device_id, or an empty body that Gson parses to null, gives null rather
        // than an exception.
        return answer != null && answer.has("device_id") ? answer.get("device_id").getAsString() : null;
    }

    public List<Alert> reportInventory(String deviceId, List<Item> items) throws IOException {
        if (baseUrl == null) return List.of();
        // deviceId is joined into the path as given, e.g. dev gives /v1/devices/dev/inventory.
        AlertList answer = post("/v1/devices/" + deviceId + "/inventory", Map.of("items", items), AlertList.class);
        return answer != null && answer.alerts != null ? answer.alerts : List.of();
    }

    /** action: quarantined, deleted or ignored. */
    public void ackAlert(String deviceId, String alertId, String action) throws IOException {
        if (baseUrl == null) return;
        post("/v1/devices/" + deviceId + "/alerts/" + alertId + "/ack", Map.of("action", action), JsonObject.class);
    }

    private <T> T post(String path, Object body, Class<T> answerType) throws IOException {
        try (Response response = client.newCall(jsonPost(baseUrl + path, body)).execute()) {
            // The body is read before the status check, and try-with-resources closes the response
            // on every path, including the throw.
            String text = response.body() != null ? response.body().string() : "";
            if (!response.isSuccessful()) {
                throw new IOException("Security service answered " + response.code() + " for " + path);
            }
            // An empty 2xx body parses to null, which the callers above treat as no answer.
            return GSON.fromJson(text, answerType);
        }
    }

    /** The configured base URL without a trailing slash, or null. */
    static String baseUrl() {
        String url = System.getProperty("downloadbypass.security.url");
        // Any run of trailing slashes is stripped, e.g. a value ending in api// ends in api, so
        // paths that begin with / join without a double slash.
        return url == null || url.isBlank() ? null : url.replaceAll("/+$", "");
    }

    static Request jsonPost(String url, Object body) {
        return new Request.Builder()
                .url(url)
                .post(RequestBody.create(GSON.toJson(body), JSON))
                .header("User-Agent", "downloadbypass/1.0 (Minecraft 1.20.1)")
                .build();
    }
}

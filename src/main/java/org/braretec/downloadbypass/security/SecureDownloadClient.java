/*
 * Sends one scan request per mod file to the security service's /v1/scans endpoint and turns the
 * answer into a Result whose ok, blocked and timedOut flags the caller acts on. The request body
 * combines the dependency's declared name, hashes and size with the resolved file's URL and name.
 * The read timeout is set per call to waitMs, so a slow scan becomes timedOut instead of an
 * exception, while other IO failures still propagate.
 */
package org.braretec.downloadbypass.security;

import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.annotations.SerializedName;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Response;

import org.braretec.downloadbypass.config.ModDependency;
import org.braretec.downloadbypass.downloader.ModFile;

/**
 * Asks the security service to scan a mod file and hand back a signed URL to download it from.
 * Nothing is downloaded without one: with no downloadbypass.security.url the result is not ok.
 */
public class SecureDownloadClient {
    /**
     * Shares NotificationClient's property lookup, so both clients point at the same service.
     */
    private final String baseUrl = NotificationClient.baseUrl();
    private final OkHttpClient client = new OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .build();

    public static class Result {
        /**
         * The three flags are transient, so Gson neither reads nor writes them; they are set only
         * after parsing.
         */
        public transient boolean ok;
        public transient boolean blocked;
        public transient boolean timedOut;
        /**
         * Used only inside this class: clean or blocked decide the flags.
         */
        @SerializedName("status") private String status;
        @SerializedName("signed_url") public String signedUrl;
        @SerializedName("error") public String error;
        @SerializedName("message") public String message;
        @SerializedName("vt_report_url") public String vtReportUrl;
        @SerializedName("vt_positives") public Integer vtPositives;
        @SerializedName("vt_total") public Integer vtTotal;
        @SerializedName("vt_tolerance") public Integer vtTolerance;
        @SerializedName("size") public Long size;
    }

    /**
     * Waits at most waitMs for the scan's answer; past it the result is timedOut. An error status
     * gives a result that is not ok, carrying the body's error.
     */
    public Result requestSignedUrl(ModDependency dep, ModFile modFile, long waitMs, boolean required) throws IOException {
        Result result = new Result();
        if (baseUrl == null) {
            result.error = "Security proxy not configured";
            return result;
        }
        JsonObject body = new JsonObject();
        body.addProperty("name", dep.getName());
        body.addProperty("url", modFile.getDownloadUrl());
        body.addProperty("file_name", modFile.getFileName());
        body.addProperty("sha256", dep.getSha256Hash());
        body.addProperty("md5", dep.getMd5Hash());
        // The declared size wins; otherwise the resolved length, which may be -1 when unknown.
        body.addProperty("size", dep.getSizeBytes() != null ? dep.getSizeBytes() : modFile.getFileLength());
        body.addProperty("required", required);
        // newBuilder keeps the base client's connection pool and connect timeout while giving this
        // one call its own read timeout.
        OkHttpClient waiting = client.newBuilder().readTimeout(waitMs, TimeUnit.MILLISECONDS).build();
        try (Response response = waiting.newCall(NotificationClient.jsonPost(baseUrl + "/v1/scans", body)).execute()) {
            String text = response.body() != null ? response.body().string() : "";
            try {
                Result answer = NotificationClient.GSON.fromJson(text, Result.class);
                // A successful parse replaces the whole result, keeping any error the service
                // sent; a parse failure keeps the empty result and records an error instead.
                if (answer != null) result = answer;
            } catch (JsonParseException e) {
                result.error = "Invalid answer from security service";
            }
            if (!response.isSuccessful()) {
                // The service's own error text is kept over the generic status text, e.g. a 500
                // with error Scanner down reports Scanner down.
                if (result.error == null) result.error = "Security service answered " + response.code();
                return result;
            }
            result.blocked = "blocked".equals(result.status);
            // ok needs both a clean status and a signed URL; an answer of {} has no status, so ok
            // and blocked both stay false.
            result.ok = "clean".equals(result.status) && result.signedUrl != null;
            return result;
        } catch (SocketTimeoutException e) {
            result.timedOut = true;
            return result;
        }
    }
}

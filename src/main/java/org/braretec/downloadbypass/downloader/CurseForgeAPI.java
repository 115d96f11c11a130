package org.braretec.downloadbypass.downloader;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.braretec.downloadbypass.Downloadbypass;
import org.braretec.downloadbypass.config.ModDependency;

/**
 * CurseForge API v1 client with a Curse Maven fallback.
 * - Probes several Curse Maven bases in order until one serves the artifact.
 */
public class CurseForgeAPI {

    private final String apiBase = System.getProperty("downloadbypass.curseforge.api", "https://api.curseforge.com/v1");
    /**
     * Tried in this order; the first base answering a HEAD request with success is used. The
     * downloadbypass.cursemaven.url setting, when present, is the only base tried.
     */
    private final String[] curseMavenBases = System.getProperty("downloadbypass.cursemaven.url") != null
            ? new String[]{System.getProperty("downloadbypass.cursemaven.url")} : new String[]{
            "https://www.cursemaven.com",
            "https://cursemaven.com",
            "https://www.cursemaven.com/api/maven"
    };

    /**
     * Created lazily on first use and shared by every call on this instance.
     */
    private OkHttpClient client;
    private static final int MAX_RETRIES = 3;
    private static final long INITIAL_BACKOFF_MS = 500;

    private OkHttpClient client() {
        if (client == null) {
            client = new OkHttpClient.Builder()
                    .connectTimeout(30, TimeUnit.SECONDS)
                    .readTimeout(30, TimeUnit.SECONDS)
                    .addNetworkInterceptor(GitLabAPI.sameOriginOnly("x-api-key"))
                    .build();
        }
        return client;
    }

    /**
     * Get mod file info with download URL from CurseForge API.
     * @param projectId CurseForge project ID
     * @param fileId CurseForge file ID
     * @return ModFile with download info, or null on error
     */
    public ModFile getModFile(int projectId, int fileId) {
        String url = apiBase + "/mods/" + projectId + "/files/" + fileId;
        Request.Builder reqBuilder = new Request.Builder()
                .url(url)
                .get()
                .header("Accept", "application/json")
                .header("User-Agent", "downloadbypass/1.0 (Minecraft 1.20.1)");

        // Optional API key header if provided via env
        String apiKey = System.getenv("CURSEFORGE_API_KEY");
        if (apiKey != null && !apiKey.isBlank()) {
            reqBuilder.header("x-api-key", apiKey);
        }
        Request request = reqBuilder.build();

        // Waits 500 ms, then 1000 ms between the three attempts; the cap of 4000 ms is not reached
        // with three retries.
        long backoff = INITIAL_BACKOFF_MS;
        for (int attempt = 1; attempt <= MAX_RETRIES; attempt++) {
            try (Response response = client().newCall(request).execute()) {
                // A successful response whose JSON is malformed or lacks data returns null at
                // once, with no retry.
                if (response.isSuccessful() && response.body() != null) {
                    String body = response.body().string();
                    JsonObject root;
                    try {
                        root = JsonParser.parseString(body).getAsJsonObject();
                    } catch (JsonSyntaxException e) {
                        Downloadbypass.LOGGER.error("[EXTERNAL-MODS] Invalid JSON response from CurseForge API: {}", e.getMessage());
                        return null;
                    }
                    JsonObject data = root.getAsJsonObject("data");
                    if (data == null) {
                        Downloadbypass.LOGGER.error("[EXTERNAL-MODS] CurseForge API response missing data");
                        return null;
                    }
                    // Missing fileName falls back to "mod-<fileId>.jar", e.g. "mod-4567.jar"; a
                    // missing fileLength gives -1.
                    String fileName = data.has("fileName") && !data.get("fileName").isJsonNull() ? data.get("fileName").getAsString() : ("mod-" + fileId + ".jar");
                    String downloadUrl = data.has("downloadUrl") && !data.get("downloadUrl").isJsonNull() ? data.get("downloadUrl").getAsString() : null;
                    long length = data.has("fileLength") && !data.get("fileLength").isJsonNull() ? data.get("fileLength").getAsLong() : -1;
                    if (downloadUrl == null || downloadUrl.isBlank()) {
                        // Some projects do not expose a direct URL
                        Downloadbypass.LOGGER.warn("[EXTERNAL-MODS] CurseForge API did not provide downloadUrl for file {}. Manual download may be required.", fileId);
                        return null;
                    }
                    return new ModFile(fileName, downloadUrl, length);
                }

                int code = response.code();
                // Only 429 and 503 are retried; any other error status ends at once with null.
                boolean retryable = (code == 429 || code == 503);
                Downloadbypass.LOGGER.warn("[EXTERNAL-MODS] CurseForge API error (attempt {}/{}): {} {}", attempt, MAX_RETRIES, code, response.message());
                if (!retryable || attempt == MAX_RETRIES) return null;
            } catch (IOException e) {
                Downloadbypass.LOGGER.warn("[EXTERNAL-MODS] API IO error (attempt {}/{}): {}", attempt, MAX_RETRIES, e.getMessage());
                if (attempt == MAX_RETRIES) return null;
            }
            // An interrupt is kept for the caller and ends the retries.
            try { Thread.sleep(backoff); } catch (InterruptedException ie) { Thread.currentThread().interrupt(); return null; }
            backoff = Math.min(backoff * 2, 4000);
        }
        return null;
    }

    /**
     * Resolve mod file via the CurseForge API and Curse Maven.
     * Without an API key Curse Maven is tried first; with a key the API is tried first.
     */
    public ModFile resolveModFile(ModDependency dep) {
        if (dep == null) return null;
        Integer projectId = dep.getCurseforgeId();
        Integer fileId = dep.getFileId();
        String slug = dep.getSlug();
        if (projectId == null || fileId == null) return null;

        String apiKey = System.getenv("CURSEFORGE_API_KEY");
        boolean hasKey = apiKey != null && !apiKey.isBlank();

        // Both branches try the same two routes; only the order depends on whether the key is set.
        if (!hasKey) {
            // Try Curse Maven first when no API key is configured
            ModFile maven = tryCurseMaven(slug, projectId, fileId);
            if (maven != null) return maven;
            // Attempt API as a last resort
            ModFile api = getModFile(projectId, fileId);
            if (api != null) return api;
        } else {
            // With API key present, try the API first
            ModFile api = getModFile(projectId, fileId);
            if (api != null) return api;
            ModFile maven = tryCurseMaven(slug, projectId, fileId);
            if (maven != null) return maven;
        }
        return null;
    }

    /**
     * Probe Curse Maven bases for the given project/file with HEAD requests.
     */
    private ModFile tryCurseMaven(String slug, int projectId, int fileId) {
        // Curse Maven paths need the slug, so entries without one can only use the API.
        if (slug == null || slug.isBlank()) return null;
        // Curse Maven layout: curse.maven:[slug-projectId]/[fileId]/[slug-projectId-fileId].jar
        String artifactId = slug + "-" + projectId;
        String fileName = artifactId + "-" + fileId + ".jar";
        // Example: slug "jei", project 238222, file 4567 gives
        // "/curse/maven/jei-238222/4567/jei-238222-4567.jar".
        String path = "/" + groupToPath("curse.maven") + "/" + artifactId + "/" + fileId + "/" + fileName;

        for (String base : curseMavenBases) {
            String url = base + path;
            try (Response resp = client().newCall(new Request.Builder().url(url).head().header("User-Agent", "downloadbypass/1.0 (Minecraft 1.20.1)").build()).execute()) {
                if (resp.isSuccessful()) {
                    long len = -1;
                    String cl = resp.header("Content-Length");
                    // A missing or unparseable Content-Length leaves the length at -1.
                    if (cl != null) { try { len = Long.parseLong(cl); } catch (NumberFormatException ignored) {} }
                    Downloadbypass.LOGGER.info("[EXTERNAL-MODS] Using Curse Maven artifact: {} from {}", fileName, base);
                    // The HEAD probe only confirms existence; the returned URL still has to be
                    // fetched.
                    return new ModFile(fileName, url, len);
                } else {
                    Downloadbypass.LOGGER.debug("[EXTERNAL-MODS] Curse Maven probe failed at {} (HTTP {})", base, resp.code());
                }
            } catch (IOException e) {
                Downloadbypass.LOGGER.debug("[EXTERNAL-MODS] Failed to reach Curse Maven base {}: {}", base, e.getMessage());
            }
        }

        // No base served the artifact
        Downloadbypass.LOGGER.warn("[EXTERNAL-MODS] Curse Maven not available for project {} file {}. The mod may have disabled 3rd party sharing.", projectId, fileId);
        return null;
    }

    private String groupToPath(String groupId) {
        return groupId.replace('.', '/');
    }
}

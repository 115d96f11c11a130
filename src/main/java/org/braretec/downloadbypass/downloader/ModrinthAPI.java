/*
 * Reads project and version metadata from the Modrinth API, whose base URL can be overridden by
 * the downloadbypass.modrinth.api system property, and reduces a version to one downloadable
 * ModFile. resolveModFile picks one of two paths: a pinned version id goes to getVersion,
 * otherwise getLatestVersion asks getProjectVersions for a filtered list and takes its first
 * entry. Both paths choose the file flagged primary, or else the first file, and parseFileObject
 * turns it into a ModFile. Every request goes through fetchJson, which uses one lazily built
 * OkHttpClient, retries only on some errors, and returns null on any other failure.
 */
package org.braretec.downloadbypass.downloader;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.braretec.downloadbypass.Downloadbypass;
import org.braretec.downloadbypass.config.ModDependency;

/**
 * Modrinth API client for fetching mod information and download URLs.
 */
public class ModrinthAPI {

    /**
     * This is read once, when the instance is constructed, so setting the system property later
     * does not affect an existing instance.
     */
    private final String apiBase = System.getProperty("downloadbypass.modrinth.api", "https://api.modrinth.com/v2");
    /**
     * Stays null until client() first runs, so constructing the API does no OkHttp setup.
     */
    private OkHttpClient client;
    private static final int MAX_RETRIES = 3;
    /**
     * With three attempts, the waits are 500 ms and then 1000 ms, because the third failure
     * returns before sleeping; the 4000 ms cap in fetchJson is never reached.
     */
    private static final long INITIAL_BACKOFF_MS = 500L;

    private OkHttpClient client() {
        if (client == null) {
            client = new OkHttpClient.Builder()
                    .connectTimeout(30, TimeUnit.SECONDS)
                    .readTimeout(30, TimeUnit.SECONDS)
                    .followRedirects(true)
                    .build();
        }
        return client;
    }
    
    /**
     * Get project information by project ID or slug.
     */
    public JsonObject getProject(String projectIdOrSlug) {
        if (projectIdOrSlug == null || projectIdOrSlug.isBlank()) {
            return null;
        }
        
        // A response that is not a JSON object, or a failed fetch, gives null.
        String url = apiBase + "/project/" + projectIdOrSlug;
        JsonElement result = fetchJson(url);
        return (result != null && result.isJsonObject()) ? result.getAsJsonObject() : null;
    }
    
    /**
     * Get specific version information by version ID.
     */
    public ModFile getVersion(String versionId) {
        if (versionId == null || versionId.isBlank()) {
            return null;
        }
        
        String url = apiBase + "/version/" + versionId;
        JsonElement result = fetchJson(url);
        
        if (result == null || !result.isJsonObject()) {
            return null;
        }
        
        JsonObject version = result.getAsJsonObject();
        if (version == null || !version.has("files")) {
            return null;
        }
        
        // getAsJsonArray throws if files is not an array; that exception is not caught here and
        // passes to the caller.
        JsonArray files = version.getAsJsonArray("files");
        if (files.size() == 0) {
            return null;
        }
        
        // Find primary file or use first one
        JsonObject primaryFile = null;
        // The first file with primary true is taken. When none is flagged, for example two files
        // both with primary false, files.get(0) is used instead.
        for (JsonElement elem : files) {
            JsonObject file = elem.getAsJsonObject();
            if (file.has("primary") && file.get("primary").getAsBoolean()) {
                primaryFile = file;
                break;
            }
        }
        
        if (primaryFile == null) {
            primaryFile = files.get(0).getAsJsonObject();
        }
        
        return parseFileObject(primaryFile);
    }
    
    /**
     * Get list of project versions with optional filters.
     */
    public List<JsonObject> getProjectVersions(String projectIdOrSlug, String gameVersion, String loader) {
        if (projectIdOrSlug == null || projectIdOrSlug.isBlank()) {
            return new ArrayList<>();
        }
        
        StringBuilder urlBuilder = new StringBuilder(apiBase + "/project/" + projectIdOrSlug + "/version");
        List<String> params = new ArrayList<>();
        
        // Filters are sent as JSON arrays in the query: game version 1.20.1 and loader Forge give
        // ?game_versions=["1.20.1"]&loaders=["forge"]. Lower-casing with Locale.ROOT keeps the
        // result independent of the default locale.
        if (gameVersion != null && !gameVersion.isBlank()) {
            params.add("game_versions=[\"" + gameVersion + "\"]");
        }
        
        if (loader != null && !loader.isBlank()) {
            params.add("loaders=[\"" + loader.toLowerCase(Locale.ROOT) + "\"]");
        }
        
        if (!params.isEmpty()) {
            urlBuilder.append("?");
            urlBuilder.append(String.join("&", params));
        }
        
        JsonElement result = fetchJson(urlBuilder.toString());
        
        List<JsonObject> versions = new ArrayList<>();
        // A failed fetch or a non-array body gives an empty list rather than null, and any element
        // that is not an object is dropped.
        if (result != null && result.isJsonArray()) {
            for (JsonElement elem : result.getAsJsonArray()) {
                if (elem.isJsonObject()) {
                    versions.add(elem.getAsJsonObject());
                }
            }
        }
        
        return versions;
    }
    
    /**
     * Get the latest version of a project matching the given game version and loader.
     */
    public ModFile getLatestVersion(String projectIdOrSlug, String gameVersion, String loader) {
        // Which version counts as latest depends entirely on the order the API returns, since only
        // element 0 is used below.
        List<JsonObject> versions = getProjectVersions(projectIdOrSlug, gameVersion, loader);
        
        if (versions.isEmpty()) {
            Downloadbypass.LOGGER.warn("[EXTERNAL-MODS] No Modrinth versions found for project: {}", projectIdOrSlug);
            return null;
        }
        
        // Take the first version in the returned list
        JsonObject latestVersion = versions.get(0);
        
        if (!latestVersion.has("files")) {
            return null;
        }
        
        JsonArray files = latestVersion.getAsJsonArray("files");
        if (files.size() == 0) {
            return null;
        }
        
        // Find primary file
        JsonObject primaryFile = null;
        // Same primary-else-first choice as in getVersion, applied to the chosen version's files.
        for (JsonElement elem : files) {
            JsonObject file = elem.getAsJsonObject();
            if (file.has("primary") && file.get("primary").getAsBoolean()) {
                primaryFile = file;
                break;
            }
        }
        
        if (primaryFile == null) {
            primaryFile = files.get(0).getAsJsonObject();
        }
        
        return parseFileObject(primaryFile);
    }
    
    /**
     * Resolve a mod file based on ModDependency configuration.
     */
    public ModFile resolveModFile(ModDependency dep) {
        if (dep == null) {
            return null;
        }
        
        String projectId = dep.getModrinthProjectId();
        if (projectId == null || projectId.isBlank()) {
            return null;
        }
        
        // If version ID is specified, use it directly
        String versionId = dep.getModrinthVersionId();
        // A pinned version id skips the game-version and loader filters entirely.
        if (versionId != null && !versionId.isBlank()) {
            return getVersion(versionId);
        }
        
        // Otherwise, fetch latest version matching filters
        String gameVersion = dep.getVersion(); // Use the general version field
        // The dependency's general version is sent as the game_versions filter; if it or the
        // loader is null or blank, that filter is left out.
        String loader = dep.getModrinthLoader();
        
        return getLatestVersion(projectId, gameVersion, loader);
    }
    
    /**
     * Fetch JSON from a URL with retry logic and error handling.
     */
    private JsonElement fetchJson(String url) {
        Request.Builder requestBuilder = new Request.Builder()
                .url(url)
                .get()
                .header("Accept", "application/json")
                .header("User-Agent", "downloadbypass/1.0 (Minecraft Mod Downloader) (contact@example.com)");
        // The same built Request is reused for every attempt.
        Request request = requestBuilder.build();

        long backoffMs = INITIAL_BACKOFF_MS;
        // Only 429 and 503 responses and IO errors are retried; any other HTTP error and malformed
        // JSON return null at once.
        for (int attempt = 1; attempt <= MAX_RETRIES; attempt++) {
            try (Response response = client().newCall(request).execute()) {
                if (response.isSuccessful() && response.body() != null) {
                    // string() reads the whole body into memory before parsing.
                    String body = response.body().string();
                    try {
                        return JsonParser.parseString(body);
                    } catch (JsonSyntaxException e) {
                        Downloadbypass.LOGGER.error("[EXTERNAL-MODS] Invalid JSON response from Modrinth API: {}", e.getMessage());
                        return null;
                    }
                } else {
                    int code = response.code();
                    boolean retryable = code == 429 || code == 503;
                    Downloadbypass.LOGGER.warn("[EXTERNAL-MODS] Modrinth API error (attempt {}/{}): {} {}",
                        attempt, MAX_RETRIES, code, response.message());
                    // A retryable code on the last attempt also returns null here, so the sleep
                    // below runs only when another attempt follows.
                    if (!retryable || attempt == MAX_RETRIES) {
                        return null;
                    }
                }
            } catch (IOException e) {
                Downloadbypass.LOGGER.warn("[EXTERNAL-MODS] Modrinth API IO error (attempt {}/{}): {}",
                    attempt, MAX_RETRIES, e.getMessage());
                if (attempt == MAX_RETRIES) {
                    return null;
                }
            }

            // Exponential backoff before retry
            try {
                Thread.sleep(backoffMs);
            } catch (InterruptedException ie) {
                // Cancelled: keep the interrupt for the caller and stop retrying
                Thread.currentThread().interrupt();
                return null;
            }
            backoffMs = Math.min(backoffMs * 2, 4000L);
        }
        
        return null;
    }
    
    /**
     * Parse a file object from Modrinth API to ModFile.
     */
    private ModFile parseFileObject(JsonObject file) {
        if (file == null) {
            return null;
        }
        
        // A missing or JSON-null filename defaults to mod.jar and a missing size to -1; a missing
        // or blank url is the only case that rejects the file.
        String fileName = file.has("filename") && !file.get("filename").isJsonNull() 
                ? file.get("filename").getAsString() : "mod.jar";
        
        String downloadUrl = file.has("url") && !file.get("url").isJsonNull() 
                ? file.get("url").getAsString() : null;
        
        long size = file.has("size") && !file.get("size").isJsonNull() 
                ? file.get("size").getAsLong() : -1L;
        
        if (downloadUrl == null || downloadUrl.isBlank()) {
            Downloadbypass.LOGGER.error("[EXTERNAL-MODS] Modrinth file missing download URL");
            return null;
        }
        
        return new ModFile(fileName, downloadUrl, size);
    }
}

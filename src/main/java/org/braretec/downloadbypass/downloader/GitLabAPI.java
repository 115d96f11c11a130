package org.braretec.downloadbypass.downloader;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.braretec.downloadbypass.Downloadbypass;
import org.braretec.downloadbypass.config.ModDependency;

/**
 * GitLab Releases API integration with PRIVATE-TOKEN header handling.
 * Resolves release asset links by host, project path, optional tag and asset name pattern.
 * 
 * Supports both gitlab.com and self-hosted GitLab instances.
 */
public class GitLabAPI {
    
    /**
     * Only reached when the host is blank; the resolveModFile default builds an equivalent URL.
     */
    private static final String DEFAULT_API_BASE = "https://gitlab.com/api/v4";
    private OkHttpClient client;
    
    // Retry/backoff configuration for GitLab API calls
    private static final int MAX_RETRIES = 3;
    private static final long INITIAL_BACKOFF_MS = 500;
    
    /**
     * Lazily created and cached without synchronization; concurrent first calls may build two
     * clients.
     */
    private OkHttpClient client() {
        if (client == null) {
            client = new OkHttpClient.Builder()
                .connectTimeout(30, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .followRedirects(true)
                .followSslRedirects(true)
                .addNetworkInterceptor(sameOriginOnly("PRIVATE-TOKEN"))
                .build();
        }
        return client;
    }

    /**
     * Drops a credential header from every hop of a call, such as a redirect, that leaves the
     * origin (scheme, host and port) the call started at. OkHttp does this for Authorization only.
     */
    static Interceptor sameOriginOnly(String header) {
        return chain -> {
            HttpUrl hop = chain.request().url();
            HttpUrl first = chain.call().request().url();
            boolean sameOrigin = hop.scheme().equals(first.scheme()) && hop.host().equals(first.host()) && hop.port() == first.port();
            return chain.proceed(sameOrigin ? chain.request() : chain.request().newBuilder().removeHeader(header).build());
        };
    }
    
    /**
     * Fetch the latest release assets for a GitLab project.
     * 
     * @param gitlabHost GitLab host - e.g., "gitlab.com" or "gitlab.example"
     * @param projectPath Project path, URL-encoded here - e.g., "namespace/project"
     * @param assetPattern Optional regex to match a specific asset
     * @return ModFile with download URL and metadata, or null if not found
     */
    public ModFile getLatestRelease(String gitlabHost, String projectPath, String assetPattern) {
        String apiBase = buildApiBase(gitlabHost);
        String encodedPath = urlEncode(projectPath);
        // GitLab returns releases newest first by released_at by default, which the index 0 pick
        // below relies on.
        String url = apiBase + "/projects/" + encodedPath + "/releases";
        
        // A non-array response, such as an error object, yields null without a log line here.
        JsonElement result = fetchJson(url);
        if (result != null && result.isJsonArray()) {
            JsonArray releases = result.getAsJsonArray();
            if (releases.size() == 0) {
                Downloadbypass.LOGGER.warn("[EXTERNAL-MODS] No GitLab releases found for project: {}", projectPath);
                return null;
            }
            // Get latest release (first in array)
            JsonObject latestRelease = releases.get(0).getAsJsonObject();
            return extractAssetFromRelease(latestRelease, assetPattern);
        }
        
        return null;
    }
    
    /**
     * Fetch a specific release by tag name.
     * 
     * @param gitlabHost GitLab host
     * @param projectPath Project path, URL-encoded here
     * @param tag Release tag
     * @param assetPattern Optional regex to match a specific asset
     * @return ModFile with download URL and metadata, or null if not found
     */
    public ModFile getReleaseByTag(String gitlabHost, String projectPath, String tag, String assetPattern) {
        String apiBase = buildApiBase(gitlabHost);
        String encodedPath = urlEncode(projectPath);
        // A null tag would make URLEncoder throw, and urlEncode's catch returns null, giving the
        // literal "null" in the path; resolveModFile never passes a blank tag.
        String encodedTag = urlEncode(tag);
        String url = apiBase + "/projects/" + encodedPath + "/releases/" + encodedTag;
        
        JsonElement result = fetchJson(url);
        if (result != null && result.isJsonObject()) {
            return extractAssetFromRelease(result.getAsJsonObject(), assetPattern);
        }
        
        return null;
    }
    
    /**
     * Resolve a ModDependency to a ModFile.
     * Uses the dependency's GitLab settings:
     * - host (optional - defaults to "gitlab.com")
     * - project path (required)
     * - tag (optional - defaults to latest)
     * - asset pattern (optional - regex to match asset name)
     * 
     * @param dep ModDependency to resolve
     * @return ModFile with download URL, or null if resolution fails
     */
    public ModFile resolveModFile(ModDependency dep) {
        if (dep == null) {
            return null;
        }
        
        String host = dep.getGitlabHost();
        String projectPath = dep.getGitlabProject();
        
        // Default to gitlab.com if host not specified
        if (host == null || host.isBlank()) {
            // Equivalent to DEFAULT_API_BASE once buildApiBase adds the scheme and /api/v4.
            host = "gitlab.com";
        }
        
        if (projectPath == null || projectPath.isBlank()) {
            return null; // project path is required
        }
        
        String tag = dep.getGitlabTag();
        String assetPattern = dep.getGitlabAssetPattern();
        
        // Priority: tag > latest
        if (tag != null && !tag.isBlank()) {
            return getReleaseByTag(host, projectPath, tag, assetPattern);
        } else {
            return getLatestRelease(host, projectPath, assetPattern);
        }
    }
    
    /**
     * Extract the appropriate asset from a GitLab release.
     * Handles asset pattern matching and link extraction.
     */
    private ModFile extractAssetFromRelease(JsonObject release, String assetPattern) {
        // GitLab release structure: { "assets": { "links": [...] } }
        if (!release.has("assets")) {
            Downloadbypass.LOGGER.error("[EXTERNAL-MODS] GitLab release has no assets");
            return null;
        }
        
        // Throws ClassCastException if "assets" is not an object, for example an explicit null.
        JsonObject assets = release.getAsJsonObject("assets");
        if (!assets.has("links")) {
            Downloadbypass.LOGGER.error("[EXTERNAL-MODS] GitLab release assets has no links");
            return null;
        }
        
        JsonArray links = assets.getAsJsonArray("links");
        if (links.size() == 0) {
            Downloadbypass.LOGGER.error("[EXTERNAL-MODS] GitLab release assets links array is empty");
            return null;
        }
        
        // Find matching asset or use first
        JsonObject matchedLink = null;
        
        if (assetPattern != null && !assetPattern.isBlank()) {
            // Match asset by name pattern (regex)
            for (JsonElement elem : links) {
                JsonObject link = elem.getAsJsonObject();
                if (link.has("name") && !link.get("name").isJsonNull()) {
                    String name = link.get("name").getAsString();
                    // Full-string regex match, as in the GitHub client; a bad pattern throws
                    // PatternSyntaxException.
                    if (name.matches(assetPattern)) {
                        matchedLink = link;
                        break;
                    }
                }
            }
        } else {
            // Use first link (fallback)
            matchedLink = links.get(0).getAsJsonObject();
        }
        
        if (matchedLink == null) {
            Downloadbypass.LOGGER.warn("[EXTERNAL-MODS] No GitLab asset matched pattern: {}", assetPattern);
            return null;
        }
        
        return parseLink(matchedLink);
    }
    
    /**
     * Parse a GitLab release link object into ModFile.
     */
    private ModFile parseLink(JsonObject link) {
        String name = link.has("name") && !link.get("name").isJsonNull()
            ? link.get("name").getAsString() : "asset.jar";
        String url = link.has("url") && !link.get("url").isJsonNull()
            ? link.get("url").getAsString() : null;
        
        if (url == null || url.isBlank()) {
            Downloadbypass.LOGGER.error("[EXTERNAL-MODS] GitLab link missing URL");
            return null;
        }
        
        // Link objects carry no size, so it is always -1 (unknown).
        return new ModFile(name, url, -1);
    }
    
    /**
     * Fetch JSON from GitLab API.
     * Adds the PRIVATE-TOKEN header for authenticated requests when GITLAB_TOKEN is set; it is
     * sent to the configured host only, never to another origin that a redirect leads to.
     */
    private JsonElement fetchJson(String url) {
        Request.Builder reqBuilder = new Request.Builder()
            .url(url)
            .get()
            .header("Accept", "application/json")
            .header("User-Agent", "downloadbypass/1.0 (Minecraft Mod Downloader)");
        
        // Add PRIVATE-TOKEN for authenticated requests
        String token = System.getenv("GITLAB_TOKEN");
        if (token != null && !token.isBlank()) {
            // GITLAB_TOKEN is read on every request, so changing the environment takes effect
            // without restarting the client.
            reqBuilder.header("PRIVATE-TOKEN", token);
        }
        
        Request request = reqBuilder.build();
        long backoff = INITIAL_BACKOFF_MS;
        
        for (int attempt = 1; attempt <= MAX_RETRIES; attempt++) {
            try (Response response = client().newCall(request).execute()) {
                if (response.isSuccessful() && response.body() != null) {
                    String body = response.body().string();
                    try {
                        // Returns the parsed element of whatever kind; callers check for array or
                        // object themselves.
                        return JsonParser.parseString(body);
                    } catch (JsonSyntaxException e) {
                        Downloadbypass.LOGGER.error("[EXTERNAL-MODS] Invalid JSON response from GitLab API: {}", e.getMessage());
                        return null;
                    }
                }
                
                // Retry only for 429 (rate limit) and 503 (service unavailable)
                int code = response.code();
                boolean retryable = code == 429 || code == 503;
                Downloadbypass.LOGGER.warn("[EXTERNAL-MODS] GitLab API error (attempt {}/{}): {} {}", 
                    attempt, MAX_RETRIES, code, response.message());
                // The final attempt returns null without sleeping.
                if (retryable && attempt != MAX_RETRIES) {
                    // continue to backoff and retry
                } else {
                    return null;
                }
                
            } catch (IOException e) {
                Downloadbypass.LOGGER.warn("[EXTERNAL-MODS] GitLab API IO error (attempt {}/{}): {}", attempt, MAX_RETRIES, e.getMessage());
                if (attempt == MAX_RETRIES) {
                    return null;
                }
            }
            
            // Backoff before next attempt
            try {
                Thread.sleep(backoff);
            } catch (InterruptedException ie) {
                // Cancelled: keep the interrupt for the caller and stop retrying
                Thread.currentThread().interrupt();
                return null;
            }
            // Sleeps 500 then 1000 ms across the three attempts; the 4000 ms cap is not reached.
            backoff = Math.min(backoff * 2, 4000);
        }
        
        return null;
    }
    
    /**
     * Build GitLab API base URL from host.
     * Supports both gitlab.com and self-hosted instances.
     */
    private String buildApiBase(String host) {
        if (host == null || host.isBlank()) {
            return DEFAULT_API_BASE;
        }
        
        // Remove protocol if present
        host = host.replaceFirst("^https?://", "");
        
        // Remove trailing slash
        host = host.replaceFirst("/$", "");
        
        return "https://" + host + "/api/v4";
    }
    
    /**
     * URL-encode a string, converting "/" to "%2F".
     */
    private String urlEncode(String value) {
        try {
            // Form encoding: "/" becomes "%2F", as GitLab needs for namespaced project IDs, but a
            // space becomes "+" instead of "%20". Example: "group/sub proj" gives
            // "group%2Fsub+proj".
            return URLEncoder.encode(value, StandardCharsets.UTF_8.toString());
        } catch (Exception e) {
            // Fall back to the unencoded value
            return value;
        }
    }
}

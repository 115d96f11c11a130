package org.braretec.downloadbypass.downloader;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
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
 * GitHub Releases API integration with GITHUB_TOKEN handling.
 * Resolves release assets by owner, repository, optional tag, asset ID or asset name pattern.
 */
public class GitHubAPI {
    
    /**
     * Owner and repo are spliced into paths unencoded, so a value containing "/" or "?" changes
     * which endpoint is called.
     */
    private final String apiBase = System.getProperty("downloadbypass.github.api", "https://api.github.com");
    private OkHttpClient client;
    
    // Retry/backoff configuration for GitHub API calls
    private static final int MAX_RETRIES = 3;
    private static final long INITIAL_BACKOFF_MS = 500;
    
    /**
     * Built lazily on first call and cached; the null check is unsynchronized, so two threads
     * racing here may each build a client and one is discarded.
     */
    private OkHttpClient client() {
        if (client == null) {
            client = new OkHttpClient.Builder()
                .connectTimeout(30, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .followRedirects(true)
                .followSslRedirects(true)
                .build();
        }
        return client;
    }
    
    /**
     * Fetch the latest release asset for a GitHub repository.
     * 
     * @param owner Repository owner
     * @param repo Repository name
     * @param assetNamePattern Optional regex to match a specific asset
     * @return ModFile with download URL and metadata, or null if not found
     */
    public ModFile getLatestRelease(String owner, String repo, String assetNamePattern) {
        // The releases/latest endpoint never returns drafts or prereleases, so a repo with only
        // prereleases resolves to null.
        String url = apiBase + "/repos/" + owner + "/" + repo + "/releases/latest";
        return fetchReleaseAsset(url, assetNamePattern);
    }
    
    /**
     * Get the latest release without asset pattern matching.
     */
    public ModFile getLatestRelease(String owner, String repo) {
        return getLatestRelease(owner, repo, null);
    }
    
    /**
     * Fetch a specific release by tag name.
     * 
     * @param owner Repository owner
     * @param repo Repository name
     * @param tag Release tag
     * @param assetNamePattern Optional regex to match a specific asset
     * @return ModFile with download URL and metadata, or null if not found
     */
    public ModFile getReleaseByTag(String owner, String repo, String tag, String assetNamePattern) {
        // The tag is appended as-is; a tag with "/" or spaces yields a different path than
        // intended.
        String url = apiBase + "/repos/" + owner + "/" + repo + "/releases/tags/" + tag;
        return fetchReleaseAsset(url, assetNamePattern);
    }
    
    /**
     * Fetch a release asset by exact asset ID (most deterministic).
     * This uses the GitHub Releases Assets API: /repos/{owner}/{repo}/releases/assets/{asset_id}
     * 
     * @param owner Repository owner
     * @param repo Repository name
     * @param assetId GitHub release asset ID
     * @return ModFile with download URL and metadata, or null if not found
     */
    public ModFile getAssetById(String owner, String repo, long assetId) {
        // Returns the asset object directly, so no pattern matching applies and parseAsset reads
        // it as-is.
        String url = apiBase + "/repos/" + owner + "/" + repo + "/releases/assets/" + assetId;
        
        Request.Builder reqBuilder = new Request.Builder()
            .url(url)
            .get()
            .header("Accept", "application/vnd.github+json")
            .header("User-Agent", "downloadbypass/1.0 (Minecraft Mod Downloader)")
            .header("X-GitHub-Api-Version", "2022-11-28");
        
        // Add GITHUB_TOKEN for authenticated requests
        addAuthToken(reqBuilder);
        
        Request request = reqBuilder.build();
        
        // With 3 attempts the sleeps are 500 ms then 1000 ms; the 4000 ms cap is never reached at
        // this retry count.
        long backoff = INITIAL_BACKOFF_MS;
        for (int attempt = 1; attempt <= MAX_RETRIES; attempt++) {
            try (Response response = client().newCall(request).execute()) {
                // A 2xx response with no body falls through to the retry check, and since 2xx is
                // not 429 or 503 it returns null at once.
                if (response.isSuccessful() && response.body() != null) {
                    String body = response.body().string();
                    JsonObject asset;
                    
                    try {
                        // getAsJsonObject throws IllegalStateException, not JsonSyntaxException,
                        // if the body is valid JSON but not an object; that escapes this method.
                        asset = JsonParser.parseString(body).getAsJsonObject();
                    } catch (JsonSyntaxException e) {
                        Downloadbypass.LOGGER.error("[EXTERNAL-MODS] Invalid JSON response from GitHub API: {}", e.getMessage());
                        return null;
                    }
                    
                    return parseAsset(asset);
                }
                
                // Retry only for 429 (rate limit) and 503 (service unavailable)
                int code = response.code();
                boolean retryable = code == 429 || code == 503;
                Downloadbypass.LOGGER.warn("[EXTERNAL-MODS] GitHub API error (attempt {}/{}): {} {}", 
                    attempt, MAX_RETRIES, code, response.message());
                // The last attempt returns null here rather than sleeping first, so no backoff
                // follows the final failure.
                if (retryable && attempt != MAX_RETRIES) {
                    // continue to backoff and retry
                } else {
                    // Non-retryable or max attempts
                    return null;
                }
            } catch (IOException e) {
                Downloadbypass.LOGGER.warn("[EXTERNAL-MODS] GitHub API IO error (attempt {}/{}): {}", attempt, MAX_RETRIES, e.getMessage());
                // IOExceptions such as timeouts are always retried, unlike HTTP codes, which retry
                // only on 429 or 503.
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
            // Doubling: 500, 1000, 2000, then held at 4000 ms.
            backoff = Math.min(backoff * 2, 4000);
        }
        
        return null;
    }
    
    /**
     * Resolve a ModDependency to a ModFile.
     * Uses the dependency's GitHub settings:
     * - owner (required)
     * - repo (required)
     * - tag (optional - defaults to latest)
     * - asset ID (optional - most deterministic)
     * - asset pattern (optional - regex to match asset name)
     * 
     * @param dep ModDependency to resolve
     * @return ModFile with download URL, or null if resolution fails
     */
    public ModFile resolveModFile(ModDependency dep) {
        if (dep == null) {
            return null;
        }
        
        String owner = dep.getGithubOwner();
        String repo = dep.getGithubRepo();
        
        if (owner == null || owner.isBlank() || repo == null || repo.isBlank()) {
            return null; // Required fields missing
        }
        
        String tag = dep.getGithubTag();
        // A present asset ID wins even when a tag or pattern is also set; those are then ignored.
        Long assetId = dep.getGithubAssetId();
        String assetPattern = dep.getGithubAssetPattern();
        
        // Priority: asset_id (most deterministic) > tag > latest
        if (assetId != null) {
            return getAssetById(owner, repo, assetId);
        } else if (tag != null && !tag.isBlank()) {
            return getReleaseByTag(owner, repo, tag, assetPattern);
        } else {
            return getLatestRelease(owner, repo, assetPattern);
        }
    }
    
    /**
     * Create ModFile from a github.com browser URL.
     * Format: https://github.com/{owner}/{repo}/releases/download/{tag}/{asset}
     * 
     * @param browserUrl GitHub browser download URL
     * @return ModFile with metadata extracted from URL
     */
    public static ModFile fromBrowserUrl(String browserUrl) {
        // Only checks that "github.com" appears anywhere in the string, so the host is not
        // validated and any URL containing it passes.
        if (browserUrl == null || !browserUrl.contains("github.com")) {
            return null;
        }
        
        // Parse URL: https://github.com/{owner}/{repo}/releases/download/{tag}/{asset}
        String[] parts = browserUrl.split("/");
        // Any URL with at least one "/" passes; the name is whatever follows the last slash, and a
        // trailing slash gives an empty name.
        if (parts.length < 2) {
            return null;
        }
        
        // Extract asset name (last part)
        String fileName = parts[parts.length - 1];
        
        // Return ModFile with browser URL as downloadUrl
        return new ModFile(fileName, browserUrl, -1);
    }
    
    /**
     * Fetch release info and extract the appropriate asset.
     * Handles retry logic and error responses.
     */
    private ModFile fetchReleaseAsset(String apiUrl, String assetNamePattern) {
        Request.Builder reqBuilder = new Request.Builder()
            .url(apiUrl)
            .get()
            .header("Accept", "application/vnd.github+json")
            .header("User-Agent", "downloadbypass/1.0 (Minecraft Mod Downloader)")
            .header("X-GitHub-Api-Version", "2022-11-28");
        
        // Add GITHUB_TOKEN for authenticated requests
        addAuthToken(reqBuilder);
        
        Request request = reqBuilder.build();
        
        long backoff = INITIAL_BACKOFF_MS;
        for (int attempt = 1; attempt <= MAX_RETRIES; attempt++) {
            try (Response response = client().newCall(request).execute()) {
                if (response.isSuccessful() && response.body() != null) {
                    String body = response.body().string();
                    JsonObject release;
                    
                    try {
                        release = JsonParser.parseString(body).getAsJsonObject();
                    } catch (JsonSyntaxException e) {
                        Downloadbypass.LOGGER.error("[EXTERNAL-MODS] Invalid JSON response from GitHub API: {}", e.getMessage());
                        return null;
                    }
                    
                    // Extract asset
                    if (!release.has("assets")) {
                        Downloadbypass.LOGGER.error("[EXTERNAL-MODS] GitHub release has no assets");
                        return null;
                    }
                    
                    JsonArray assets = release.getAsJsonArray("assets");
                    if (assets.size() == 0) {
                        Downloadbypass.LOGGER.error("[EXTERNAL-MODS] GitHub release assets array is empty");
                        return null;
                    }
                    
                    // Find matching asset or use first asset
                    JsonObject matchedAsset = null;
                    
                    // A blank pattern behaves like no pattern and picks the first asset.
                    if (assetNamePattern != null && !assetNamePattern.isBlank()) {
                        // Match asset by name pattern (regex)
                        for (JsonElement elem : assets) {
                            JsonObject asset = elem.getAsJsonObject();
                            if (asset.has("name") && !asset.get("name").isJsonNull()) {
                                String name = asset.get("name").getAsString();
                                // String.matches needs the whole name to match, so "fabric" does
                                // not match "fabric-api.jar"; a pattern like ".*fabric.*\\.jar" is
                                // needed. An invalid regex throws PatternSyntaxException out of
                                // this method.
                                if (name.matches(assetNamePattern)) {
                                    matchedAsset = asset;
                                    break;
                                }
                            }
                        }
                    } else {
                        // Use first asset (fallback)
                        matchedAsset = assets.get(0).getAsJsonObject();
                    }
                    
                    if (matchedAsset == null) {
                        Downloadbypass.LOGGER.warn("[EXTERNAL-MODS] No GitHub asset matched pattern: {}", assetNamePattern);
                        return null;
                    }
                    
                    return parseAsset(matchedAsset);
                }
                
                // Retry only for 429 (rate limit) and 503 (service unavailable)
                int code = response.code();
                boolean retryable = code == 429 || code == 503;
                Downloadbypass.LOGGER.warn("[EXTERNAL-MODS] GitHub API error (attempt {}/{}): {} {}", 
                    attempt, MAX_RETRIES, code, response.message());
                if (retryable && attempt != MAX_RETRIES) {
                    // continue to backoff and retry
                } else {
                    // Non-retryable or max attempts
                    return null;
                }
            } catch (IOException e) {
                Downloadbypass.LOGGER.warn("[EXTERNAL-MODS] GitHub API IO error (attempt {}/{}): {}", attempt, MAX_RETRIES, e.getMessage());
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
            // Exponential backoff with cap
            backoff = Math.min(backoff * 2, 4000);
        }
        
        return null;
    }
    
    /**
     * Parse a GitHub release asset JSON object into ModFile.
     */
    private ModFile parseAsset(JsonObject asset) {
        // A missing name falls back to "asset.jar", so two unnamed assets would share a file name.
        String fileName = asset.has("name") && !asset.get("name").isJsonNull() 
            ? asset.get("name").getAsString() : "asset.jar";
        String downloadUrl = asset.has("browser_download_url") && !asset.get("browser_download_url").isJsonNull()
            ? asset.get("browser_download_url").getAsString() : null;
        // Size -1 means unknown, matching the convention in fromBrowserUrl and the Maven probe.
        long size = asset.has("size") && !asset.get("size").isJsonNull()
            ? asset.get("size").getAsLong() : -1;
        
        if (downloadUrl == null || downloadUrl.isBlank()) {
            Downloadbypass.LOGGER.error("[EXTERNAL-MODS] GitHub asset missing browser_download_url");
            return null;
        }
        
        return new ModFile(fileName, downloadUrl, size);
    }
    
    /**
     * Add the GITHUB_TOKEN environment variable as a Bearer token, if set.
     */
    private void addAuthToken(Request.Builder reqBuilder) {
        String token = System.getenv("GITHUB_TOKEN");
        if (token != null && !token.isBlank()) {
            // Header replaces rather than appends, so calling this twice leaves one Authorization
            // header.
            reqBuilder.header("Authorization", "Bearer " + token);
        }
        // Without a token, requests are sent unauthenticated
    }
}

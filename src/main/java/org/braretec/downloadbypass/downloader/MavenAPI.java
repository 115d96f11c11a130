package org.braretec.downloadbypass.downloader;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.braretec.downloadbypass.Downloadbypass;
import org.braretec.downloadbypass.config.ModDependency;

/**
 * Maven repository download with HEAD probing and custom repo support.
 * URL construction: {repo}/{groupId}/{artifactId}/{version}/filename.
 * Provides common repository presets and accepts custom URLs.
 */
public class MavenAPI {
    
    /**
     * Unlike the GitHub and GitLab clients, followSslRedirects is left at OkHttp's default.
     */
    private OkHttpClient client;
    
    // Retry/backoff configuration
    private static final int MAX_RETRIES = 3;
    private static final long INITIAL_BACKOFF_MS = 500;
    
    /**
     * Lazily created and cached without synchronization.
     */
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
     * Common Maven repository presets.
     */
    public static class CommonRepositories {
        /**
         * Each preset ends with "/", so getArtifact adds no extra slash to it.
         */
        public static final String MAVEN_CENTRAL = "https://repo1.maven.org/maven2/";
        public static final String CURSE_MAVEN = "https://www.cursemaven.com/";
        public static final String MINECRAFT_FORGE = "https://maven.minecraftforge.net/";
        public static final String FABRIC_MC = "https://maven.fabricmc.net/";
        public static final String SPONGE = "https://repo.spongepowered.org/maven/";
        public static final String JITPACK = "https://jitpack.io/";
    }
    
    /**
     * Resolve a Maven artifact and return a ModFile with the download URL.
     * Uses HEAD request to probe if the artifact exists before attempting download.
     * 
     * URL construction: {repo}/{groupId-with-slashes}/{artifactId}/{version}/{artifact-name}
     * Filename: {artifactId}-{version}-{classifier}.{extension}
     * 
     * @param repositoryUrl Maven repository base URL (e.g., "https://repo1.maven.org/maven2/")
     * @param groupId Maven group ID (e.g., "net.fabricmc")
     * @param artifactId Maven artifact ID (e.g., "fabric-api")
     * @param version Maven version (e.g., "0.1.0+1.20.1")
     * @param classifier Optional classifier (null or blank for none)
     * @param extension File extension (defaults to "jar" when null or blank)
     * @return ModFile with download URL, or null if artifact not found
     */
    public ModFile getArtifact(String repositoryUrl, String groupId, String artifactId, String version, String classifier, String extension) {
        if (repositoryUrl == null || repositoryUrl.isBlank()) {
            Downloadbypass.LOGGER.error("[EXTERNAL-MODS] Maven repository URL is required");
            return null;
        }
        
        // Blank coordinates pass this check and give a path with empty segments, which usually
        // ends in a 404.
        if (groupId == null || artifactId == null || version == null) {
            Downloadbypass.LOGGER.error("[EXTERNAL-MODS] Maven coordinates (groupId, artifactId, version) are required");
            return null;
        }
        
        // Ensure repository URL ends with slash
        if (!repositoryUrl.endsWith("/")) {
            repositoryUrl = repositoryUrl + "/";
        }
        
        // Convert groupId from dots to slashes
        String groupPath = groupId.replace('.', '/');
        
        // Build artifact filename
        String fileName = artifactId + "-" + version;
        if (classifier != null && !classifier.isBlank()) {
            fileName += "-" + classifier;
        }
        // Example: fabric-api, 0.1.0+1.20.1, classifier "sources" gives
        // "fabric-api-0.1.0+1.20.1-sources.jar".
        fileName += "." + (extension != null && !extension.isBlank() ? extension : "jar");
        
        // Build full URL: {repo}/{groupPath}/{artifactId}/{version}/{fileName}
        String url = repositoryUrl + groupPath + "/" + artifactId + "/" + version + "/" + fileName;
        
        Downloadbypass.LOGGER.info("[EXTERNAL-MODS] Attempting Maven download: {}", url);
        
        // Probe with HEAD request before download
        return probeArtifact(url, fileName);
    }
    
    /**
     * Resolve a ModDependency to a ModFile.
     * Uses the dependency's Maven settings:
     * - repository (required)
     * - group ID (required)
     * - artifact ID (required)
     * - version (required)
     * - classifier (optional)
     * - extension (optional - defaults to "jar")
     * 
     * @param dep ModDependency to resolve
     * @return ModFile with download URL, or null if resolution fails
     */
    public ModFile resolveModFile(ModDependency dep) {
        if (dep == null) {
            return null;
        }
        
        String repoUrl = dep.getMavenRepository();
        String groupId = dep.getMavenGroupId();
        String artifactId = dep.getMavenArtifactId();
        String version = dep.getMavenVersion();
        String classifier = dep.getMavenClassifier();
        String extension = dep.getMavenExtension();
        
        // If any required field is missing, return null
        if (repoUrl == null || groupId == null || artifactId == null || version == null) {
            return null;
        }
        
        return getArtifact(repoUrl, groupId, artifactId, version, classifier, extension);
    }
    
    /**
     * Probe Maven artifact with HEAD request to verify it exists before downloading.
     * Retries on 429/503 errors with exponential backoff.
     * 
     * @param url Full Maven artifact URL
     * @param fileName Artifact filename
     * @return ModFile with metadata if found, null otherwise
     */
    private ModFile probeArtifact(String url, String fileName) {
        // A HEAD request only checks existence and size without fetching the body, but a repo that
        // rejects HEAD (405) reads as not found because it is not retried.
        Request request = new Request.Builder()
            .url(url)
            .head()
            .header("User-Agent", "downloadbypass/1.0 (Minecraft Mod Downloader)")
            .build();
        
        long backoff = INITIAL_BACKOFF_MS;
        for (int attempt = 1; attempt <= MAX_RETRIES; attempt++) {
            try (Response response = client().newCall(request).execute()) {
                // Redirects are followed, so success and Content-Length come from the final
                // target.
                if (response.isSuccessful()) {
                    // Get size from Content-Length header
                    long size = -1;
                    String contentLength = response.header("Content-Length");
                    if (contentLength != null) {
                        try {
                            // A missing or malformed Content-Length leaves size at -1 (unknown)
                            // and does not fail the probe.
                            size = Long.parseLong(contentLength);
                        } catch (NumberFormatException e) {
                            // Ignore, size unknown
                        }
                    }
                    
                    Downloadbypass.LOGGER.info("[EXTERNAL-MODS] Maven artifact found: {} (size: {} bytes)", fileName, size);
                    return new ModFile(fileName, url, size);
                }
                
                // Retry only for 429 (rate limit) and 503 (service unavailable)
                int code = response.code();
                boolean retryable = code == 429 || code == 503;
                Downloadbypass.LOGGER.warn("[EXTERNAL-MODS] Maven artifact probe failed (attempt {}/{}): {} {}", 
                    attempt, MAX_RETRIES, code, response.message());
                // A 404 is not retryable, so a missing artifact returns null after one request.
                if (retryable && attempt != MAX_RETRIES) {
                    // continue to backoff and retry
                } else {
                    // Artifact not found or non-retryable error
                    return null;
                }
            } catch (IOException e) {
                Downloadbypass.LOGGER.warn("[EXTERNAL-MODS] Maven probe IO error (attempt {}/{}): {}", attempt, MAX_RETRIES, e.getMessage());
                if (attempt == MAX_RETRIES) {
                    return null;
                }
            }
            // Backoff before next attempt
            try {
                // The sleeps are 500 then 1000 ms.
                Thread.sleep(backoff);
            } catch (InterruptedException ie) {
                // Cancelled: keep the interrupt for the caller and stop retrying
                Thread.currentThread().interrupt();
                return null;
            }
            backoff = Math.min(backoff * 2, 4000);
        }
        
        return null;
    }
}

package org.braretec.downloadbypass.downloader;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.lang.reflect.Type;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.braretec.downloadbypass.Downloadbypass;

/**
 * Caching system for download URLs to avoid repeated API calls.
 * Entries expire after a configurable TTL.
 */
public class DownloadCache {
    /**
     * 5 * 60 * 1000 = 300000 ms.
     */
    private static final long DEFAULT_TTL_MS = 5 * 60 * 1000; // 5 minutes
    private static final String CACHE_FILE_NAME = "download-cache.json";

    /**
     * Cache entry with timestamp and mod file data
     */
    private static class CacheEntry {
        String fileName;
        String downloadUrl;
        long fileLength;
        long timestamp;
    }

    /**
     * The directory is created on construction if absent, so the constructor touches the
     * filesystem.
     */
    private final Path cacheDir;
    private final long ttlMs;
    /**
     * Concurrent map lets get, put and cleanup run across threads; saving writes the whole map
     * each time, one save at a time.
     */
    private final Map<String, CacheEntry> cache;
    private final Gson gson;

    public DownloadCache(Path cacheDir) {
        this(cacheDir, DEFAULT_TTL_MS);
    }

    /**
     * The TTL is compared against entry timestamps that survive restarts, so entries loaded from
     * disk can already be expired.
     */
    public DownloadCache(Path cacheDir, long ttlMs) {
        this.cacheDir = cacheDir;
        this.ttlMs = ttlMs;
        this.cache = new ConcurrentHashMap<>();
        this.gson = new GsonBuilder().setPrettyPrinting().create();
        loadCache();
    }

    /**
     * Get cached mod file info if available and not expired.
     * @param cacheKey Unique key for the cache entry (e.g., "curseforge:projectId:fileId")
     * @return ModFile if cached and valid, null otherwise
     */
    public ModFile get(String cacheKey) {
        // A null key throws, because ConcurrentHashMap rejects null keys.
        CacheEntry entry = cache.get(cacheKey);
        if (entry == null) {
            return null;
        }

        // Check if entry is expired
        long now = System.currentTimeMillis();
        // Strictly greater: an entry exactly ttlMs old is still a hit.
        if (now - entry.timestamp > ttlMs) {
            Downloadbypass.LOGGER.debug("[EXTERNAL-MODS] Cache entry expired for key: {}", cacheKey);
            // Expired entries are removed from memory only; the file is rewritten on the next put,
            // invalidate, clear or cleanup. A fresh entry put meanwhile under the key stays.
            cache.remove(cacheKey, entry);
            return null;
        }

        Downloadbypass.LOGGER.debug("[EXTERNAL-MODS] Cache hit for key: {}", cacheKey);
        return new ModFile(entry.fileName, entry.downloadUrl, entry.fileLength);
    }

    /**
     * Store mod file info in cache.
     * @param cacheKey Unique key for the cache entry
     * @param modFile Mod file information to cache
     */
    public void put(String cacheKey, ModFile modFile) {
        if (cacheKey == null || modFile == null) {
            return;
        }

        CacheEntry entry = new CacheEntry();
        entry.fileName = modFile.getFileName();
        entry.downloadUrl = modFile.getDownloadUrl();
        entry.fileLength = modFile.getFileLength();
        entry.timestamp = System.currentTimeMillis();

        cache.put(cacheKey, entry);
        Downloadbypass.LOGGER.debug("[EXTERNAL-MODS] Cached entry for key: {}", cacheKey);
        
        // Every put rewrites the whole cache file.
        saveCache();
    }

    /**
     * Invalidate a specific cache entry.
     * @param cacheKey Key to invalidate
     */
    public void invalidate(String cacheKey) {
        cache.remove(cacheKey);
        Downloadbypass.LOGGER.debug("[EXTERNAL-MODS] Invalidated cache entry: {}", cacheKey);
        saveCache();
    }

    /**
     * Clear all cache entries.
     */
    public void clear() {
        cache.clear();
        Downloadbypass.LOGGER.info("[EXTERNAL-MODS] Cleared download cache");
        saveCache();
    }

    /**
     * Clean up expired cache entries.
     */
    public void cleanup() {
        long now = System.currentTimeMillis();
        int removed = 0;
        
        // Removing during iteration is allowed because ConcurrentHashMap iterators are weakly
        // consistent.
        for (Map.Entry<String, CacheEntry> entry : cache.entrySet()) {
            if (now - entry.getValue().timestamp > ttlMs && cache.remove(entry.getKey(), entry.getValue())) {
                removed++;
            }
        }
        
        if (removed > 0) {
            Downloadbypass.LOGGER.info("[EXTERNAL-MODS] Cleaned up {} expired cache entries", removed);
            saveCache();
        }
    }

    /**
     * Get cache statistics for debugging.
     * @return Total, valid and expired entry counts
     */
    public CacheStats getStats() {
        int total = cache.size();
        int expired = 0;
        long now = System.currentTimeMillis();
        
        for (CacheEntry entry : cache.values()) {
            if (now - entry.timestamp > ttlMs) {
                expired++;
            }
        }
        
        // Example: 10 entries with 3 older than the TTL give 10 total, 7 valid, 3 expired.
        return new CacheStats(total, total - expired, expired);
    }

    /**
     * An unreadable or malformed cache file is logged and the cache starts empty.
     */
    private void loadCache() {
        try {
            if (!Files.exists(cacheDir)) {
                Files.createDirectories(cacheDir);
            }

            Path cacheFile = cacheDir.resolve(CACHE_FILE_NAME);
            if (!Files.exists(cacheFile)) {
                return;
            }

            // Reads with the UTF-8 default of Files.readString.
            String json = Files.readString(cacheFile);
            Type type = new TypeToken<Map<String, CacheEntry>>(){}.getType();
            Map<String, CacheEntry> loaded = gson.fromJson(json, type);
            
            if (loaded != null) {
                cache.putAll(loaded);
                Downloadbypass.LOGGER.info("[EXTERNAL-MODS] Loaded {} cache entries from disk", loaded.size());
            }
        } catch (IOException | JsonParseException e) {
            Downloadbypass.LOGGER.warn("[EXTERNAL-MODS] Failed to load cache: {}", e.getMessage());
        }
    }

    private synchronized void saveCache() {
        try {
            if (!Files.exists(cacheDir)) {
                Files.createDirectories(cacheDir);
            }

            Path cacheFile = cacheDir.resolve(CACHE_FILE_NAME);
            String json = gson.toJson(cache);
            // Overwrites the file in place, truncating it first.
            Files.writeString(cacheFile, json);
            Downloadbypass.LOGGER.debug("[EXTERNAL-MODS] Saved {} cache entries to disk", cache.size());
        } catch (IOException e) {
            Downloadbypass.LOGGER.warn("[EXTERNAL-MODS] Failed to save cache: {}", e.getMessage());
        }
    }

    /**
     * Cache statistics
     */
    public static class CacheStats {
        public final int total;
        public final int valid;
        public final int expired;

        public CacheStats(int total, int valid, int expired) {
            this.total = total;
            this.valid = valid;
            this.expired = expired;
        }

        @Override
        public String toString() {
            return String.format("Cache: %d total, %d valid, %d expired", total, valid, expired);
        }
    }

    /**
     * Generate a cache key for a mod dependency.
     * @param source Download source (CURSEFORGE, GITHUB, etc.)
     * @param identifier Primary identifier (project ID, owner/repo, etc.)
     * @param version Specific version or tag
     * @return Cache key string
     */
    public static String buildKey(String source, String identifier, String version) {
        // A null version becomes "latest", e.g. buildKey("github", "owner/repo", null) gives
        // "github:owner/repo:latest".
        return source + ":" + identifier + ":" + (version != null ? version : "latest");
    }
}

package org.braretec.downloadbypass.util;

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
import org.braretec.downloadbypass.config.ModDependency;

/**
 * Persists user declines for external mod prompts to avoid re-asking within a time window.
 * Default skip duration: 1 week.
 */
public class SkippedModsTracker {
    private static final String SKIPPED_FILE_NAME = "skipped-mods.json";
    /**
     * 604,800,000 ms, which is 7 days.
     */
    private static final long DEFAULT_SKIP_DURATION_MS = 7L * 24 * 60 * 60 * 1000; // 1 week

    private final Path configDir;
    private final long skipDurationMs;
    /**
     * Keyed by the lower-cased name plus version, e.g. "foo:1.2" or "foo:unknown".
     */
    private final Map<String, SkipEntry> skippedMods;
    private final Gson gson;

    public SkippedModsTracker(Path configDir) {
        this(configDir, DEFAULT_SKIP_DURATION_MS);
    }

    public SkippedModsTracker(Path configDir, long skipDurationMs) {
        this.configDir = configDir;
        this.skipDurationMs = skipDurationMs;
        this.skippedMods = new ConcurrentHashMap<>();
        this.gson = new GsonBuilder().setPrettyPrinting().create();
        // Loads from disk in the constructor, so a failed read leaves the tracker empty rather
        // than throwing.
        loadSkipped();
    }

    /**
     * Checks if this dependency should be skipped based on previous declines.
     * @return true if the prompt should be skipped.
     */
    public boolean shouldSkip(ModDependency dep) {
        if (dep == null || dep.getName() == null) return false;
        String key = buildKey(dep);
        SkipEntry entry = skippedMods.get(key);
        if (entry == null) return false;
        long now = System.currentTimeMillis();
        long elapsed = now - entry.timestamp;
        // A skip stays active while the elapsed time is less than or equal to the duration, and
        // expires once it is strictly greater.
        if (elapsed > skipDurationMs) {
            // Expired entries are removed lazily here and saved right away, so the file drops them
            // on first lookup.
            skippedMods.remove(key);
            saveSkipped();
            Downloadbypass.LOGGER.info("[EXTERNAL-MODS] Skip expired for {}, will prompt again", dep.getName());
            return false;
        }
        // Whole days are rounded down, e.g. 2.9 days remaining is logged as 2.
        long remainingDays = (skipDurationMs - elapsed) / (24L * 60 * 60 * 1000);
        Downloadbypass.LOGGER.info("[EXTERNAL-MODS] Skipping prompt for {} (declined {} days ago, {} days remaining)",
                dep.getName(), elapsed / (24L * 60 * 60 * 1000), remainingDays);
        return true;
    }

    public void recordSkip(ModDependency dep) {
        if (dep == null || dep.getName() == null) return;
        String key = buildKey(dep);
        SkipEntry entry = new SkipEntry();
        entry.modName = dep.getName();
        entry.timestamp = System.currentTimeMillis();
        entry.version = dep.getVersion();
        // Overwrites any earlier skip for the same key, which restarts the full window.
        skippedMods.put(key, entry);
        saveSkipped();
        Downloadbypass.LOGGER.info("[EXTERNAL-MODS] Recorded skip for {} (will not prompt for {} days)",
                dep.getName(), skipDurationMs / (24L * 60 * 60 * 1000));
    }

    public void clearSkip(ModDependency dep) {
        if (dep == null || dep.getName() == null) return;
        String key = buildKey(dep);
        if (skippedMods.remove(key) != null) {
            saveSkipped();
            Downloadbypass.LOGGER.info("[EXTERNAL-MODS] Cleared skip record for {}", dep.getName());
        }
    }

    public void clearAll() {
        skippedMods.clear();
        saveSkipped();
        Downloadbypass.LOGGER.info("[EXTERNAL-MODS] Cleared all skip records");
    }

    public void cleanup() {
        long now = System.currentTimeMillis();
        int removed = 0;
        for (Map.Entry<String, SkipEntry> entry : skippedMods.entrySet()) {
            long elapsed = now - entry.getValue().timestamp;
            if (elapsed > skipDurationMs) {
                // Removing during iteration is allowed because ConcurrentHashMap iterators are
                // weakly consistent and do not throw ConcurrentModificationException.
                skippedMods.remove(entry.getKey());
                removed++;
            }
        }
        if (removed > 0) {
            saveSkipped();
            Downloadbypass.LOGGER.info("[EXTERNAL-MODS] Cleaned up {} expired skip records", removed);
        }
    }

    /**
     * Counts without removing anything. Expired entries stay in the map until shouldSkip or
     * cleanup removes them.
     */
    public SkipStats getStats() {
        int total = skippedMods.size();
        long now = System.currentTimeMillis();
        int expired = 0;
        for (SkipEntry entry : skippedMods.values()) {
            long elapsed = now - entry.timestamp;
            if (elapsed > skipDurationMs) expired++;
        }
        return new SkipStats(total, total - expired, expired);
    }

    private String buildKey(ModDependency dep) {
        // A null version and the literal "unknown" map to the same key. Only the name is
        // lower-cased, so versions are case-sensitive.
        String version = dep.getVersion() != null ? dep.getVersion() : "unknown";
        // Uses the default locale for lower-casing, so the key for the same name can differ
        // between locales.
        return dep.getName().toLowerCase() + ":" + version;
    }

    private void loadSkipped() {
        try {
            if (!Files.exists(configDir)) Files.createDirectories(configDir);
            Path skipFile = configDir.resolve(SKIPPED_FILE_NAME);
            if (!Files.exists(skipFile)) return;
            String json = Files.readString(skipFile);
            Type type = new TypeToken<Map<String, SkipEntry>>(){}.getType();
            Map<String, SkipEntry> loaded = gson.fromJson(json, type);
            if (loaded != null) {
                // Merges loaded entries into the map without checking expiry.
                skippedMods.putAll(loaded);
                Downloadbypass.LOGGER.info("[EXTERNAL-MODS] Loaded {} skipped mod records from disk", loaded.size());
            }
        } catch (IOException | JsonParseException e) {
            Downloadbypass.LOGGER.warn("[EXTERNAL-MODS] Failed to load skipped mods: {}", e.getMessage());
        }
    }

    private void saveSkipped() {
        try {
            if (!Files.exists(configDir)) Files.createDirectories(configDir);
            Path skipFile = configDir.resolve(SKIPPED_FILE_NAME);
            // Writes the whole map each time, including entries that have expired but not yet been
            // removed.
            String json = gson.toJson(skippedMods);
            Files.writeString(skipFile, json);
            Downloadbypass.LOGGER.debug("[EXTERNAL-MODS] Saved {} skipped mod records to disk", skippedMods.size());
        } catch (IOException e) {
            Downloadbypass.LOGGER.warn("[EXTERNAL-MODS] Failed to save skipped mods: {}", e.getMessage());
        }
    }

    private static class SkipEntry {
        String modName;
        long timestamp;
        String version;
    }

    public static class SkipStats {
        public final int total;
        public final int active;
        public final int expired;
        public SkipStats(int total, int active, int expired) {
            this.total = total; this.active = active; this.expired = expired;
        }
        @Override public String toString() {
            return String.format("Skip Stats: %d total, %d active, %d expired", total, active, expired);
        }
    }
}

package org.braretec.downloadbypass.util;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.SerializedName;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

import org.braretec.downloadbypass.Downloadbypass;

/**
 * Tracks externally installed mods so they can be removed on demand.
 * Manifest file: config/external-mods-installed.json
 */
public final class InstalledManifest {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * This path is relative, so it resolves against the process working directory, not against a
     * configured folder.
     */
    private static final String MANIFEST_PATH = "config/external-mods-installed.json";

    private InstalledManifest() {}

    public static class InstalledEntry {
        @SerializedName("mod_name") public String modName;
        @SerializedName("file_name") public String fileName;
        @SerializedName("size_bytes") public long sizeBytes;
        @SerializedName("md5") public String md5;
        @SerializedName("sha256") public String sha256;
        @SerializedName("source_url") public String sourceUrl;
        @SerializedName("installed_at") public long installedAt;
    }

    public static class ManifestData {
        @SerializedName("installed") public List<InstalledEntry> installed;
    }

    /**
     * Every public operation is a synchronized read-modify-write of the whole file, so calls are
     * serialized within this JVM only.
     */
    public static synchronized void recordInstall(String modName, String fileName, long sizeBytes, String md5, String sha256, String sourceUrl, long installedAtMillis) throws IOException {
        ManifestData data = read();
        if (data.installed == null) data.installed = new ArrayList<>();
        // Replace existing by fileName
        Iterator<InstalledEntry> it = data.installed.iterator();
        while (it.hasNext()) {
            InstalledEntry e = it.next();
            if (Objects.equals(e.fileName, fileName)) { it.remove(); break; }
        }
        InstalledEntry e = new InstalledEntry();
        e.modName = modName; e.fileName = fileName; e.sizeBytes = sizeBytes; e.md5 = md5; e.sha256 = sha256; e.sourceUrl = sourceUrl; e.installedAt = installedAtMillis;
        data.installed.add(e);
        write(data);
    }

    public static synchronized void removeEntryByFile(String fileName) throws IOException {
        ManifestData data = read();
        if (data.installed == null) return;
        data.installed.removeIf(e -> Objects.equals(e.fileName, fileName));
        write(data);
    }

    public static synchronized List<InstalledEntry> list() throws IOException {
        ManifestData d = read();
        return d.installed != null ? new ArrayList<>(d.installed) : List.of();
    }

    public static synchronized void clearAll() throws IOException {
        ManifestData data = new ManifestData();
        data.installed = new ArrayList<>();
        write(data);
    }

    public static synchronized int removeAllInstalledMods(Path modsDir) throws IOException {
        ManifestData d = read();
        // Returns 0 without touching the file when there is nothing recorded.
        if (d.installed == null || d.installed.isEmpty()) return 0;
        int removed = 0;
        for (InstalledEntry e : new ArrayList<>(d.installed)) {
            try {
                if (modsDir != null) {
                    // Deletes by recorded file name, resolved against modsDir. A null modsDir
                    // deletes nothing but still clears the manifest.
                    Path p = modsDir.resolve(e.fileName);
                    // Counts only files that actually existed and were deleted. Missing files do
                    // not count.
                    if (Files.exists(p)) { Files.delete(p); removed++; }
                }
            } catch (Exception ex) {
                Downloadbypass.LOGGER.warn("[EXTERNAL-MODS] Failed to delete {}: {}", e.fileName, ex.getMessage());
            }
        }
        // The manifest is cleared even when some deletions failed, so those files are no longer
        // tracked.
        clearAll();
        return removed;
    }

    private static ManifestData read() throws IOException {
        Path p = Paths.get(MANIFEST_PATH);
        if (!Files.exists(p)) return new ManifestData();
        try (Reader r = Files.newBufferedReader(p, StandardCharsets.UTF_8)) {
            // Gson returns null for an empty file; that case, like an unreadable one, is treated
            // as an empty manifest.
            ManifestData d = GSON.fromJson(r, ManifestData.class);
            return d != null ? d : new ManifestData();
        } catch (Exception e) {
            Downloadbypass.LOGGER.warn("[EXTERNAL-MODS] Failed to read manifest: {}", e.getMessage());
            // A corrupt manifest is logged and treated as empty. The next write then replaces it,
            // dropping its old entries.
            return new ManifestData();
        }
    }

    private static void write(ManifestData data) throws IOException {
        Path p = Paths.get(MANIFEST_PATH);
        Files.createDirectories(p.getParent());
        // Truncates and rewrites the file in place, so the write is not atomic.
        try (Writer w = Files.newBufferedWriter(p, StandardCharsets.UTF_8)) {
            GSON.toJson(data, w);
        }
    }
}

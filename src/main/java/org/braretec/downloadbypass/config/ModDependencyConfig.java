/*
 * Reads the external mods JSON from a path relative to the working directory and returns its mod
 * list. It returns an empty list when the file is absent, empty, unparsable, of another schema
 * version or declares no mods. Each failure is logged and caught here, so callers get no exception
 * and should treat an empty list as nothing to install.
 */
package org.braretec.downloadbypass.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.List;

import org.braretec.downloadbypass.Downloadbypass;

/**
 * Loads external mod dependencies from config/external-mods.json
 */
public final class ModDependencyConfig {

    private static final String CONFIG_RELATIVE = "config/external-mods.json";
    private static final String SUPPORTED_SCHEMA = "1.0";
    /**
     * Lenient mode lets the parser accept relaxed JSON such as comments or unquoted names. One
     * instance is shared across loads.
     */
    private static final Gson GSON = new GsonBuilder().setLenient().create();

    private ModDependencyConfig() {}

    public static List<ModDependency> loadDependencies() {
        // A relative path resolves against the JVM's current working directory, not the mod's own
        // location.
        Path configPath = Paths.get(CONFIG_RELATIVE);
        if (!Files.exists(configPath)) {
            Downloadbypass.LOGGER.warn("[EXTERNAL-MODS] Config not found at {}. Continuing without external mods.", configPath.toAbsolutePath());
            return Collections.emptyList();
        }

        Downloadbypass.LOGGER.info("[EXTERNAL-MODS] Loading configuration from {}", configPath.toAbsolutePath());
        try (Reader reader = Files.newBufferedReader(configPath, StandardCharsets.UTF_8)) {
            // fromJson returns null for an empty file, and the next check turns that into an empty
            // list.
            ConfigRoot root = GSON.fromJson(reader, ConfigRoot.class);
            if (root == null) {
                Downloadbypass.LOGGER.warn("[EXTERNAL-MODS] Config is empty or invalid JSON. Skipping external mods.");
                return Collections.emptyList();
            }
            String schema = root.getSchemaVersion();
            // The comparison is an exact string match, so a missing key (null) or "1.0.0" is
            // rejected.
            if (!SUPPORTED_SCHEMA.equals(schema)) {
                Downloadbypass.LOGGER.warn("[EXTERNAL-MODS] Unsupported schema_version: '{}'. Expected '{}'. Skipping external mods.", schema, SUPPORTED_SCHEMA);
                return Collections.emptyList();
            }

            List<ModDependency> mods = root.getMods();
            if (mods == null || mods.isEmpty()) {
                Downloadbypass.LOGGER.info("[EXTERNAL-MODS] No external dependencies declared.");
                return Collections.emptyList();
            }

            // Lightweight validation; entries without a name are only warned about, not rejected
            long missingNames = mods.stream().filter(m -> m == null || isBlank(m.getName())).count();
            if (missingNames > 0) {
                Downloadbypass.LOGGER.warn("[EXTERNAL-MODS] {} entries missing 'name'. These entries will still be processed but UI may be degraded.", missingNames);
            }

            Downloadbypass.LOGGER.info("[EXTERNAL-MODS] Found {} external dependencies", mods.size());
            // The list is returned as Gson built it, so null and nameless entries remain, and
            // callers must cope with them.
            return mods;
        } catch (JsonParseException e) {
            Downloadbypass.LOGGER.error("[EXTERNAL-MODS] Failed to parse JSON config: {}", e.getMessage());
        } catch (IOException e) {
            Downloadbypass.LOGGER.error("[EXTERNAL-MODS] IO error reading config: {}", e.getMessage());
        } catch (Exception e) {
            // Any other failure is logged with its stack trace, whereas the two cases above log
            // only the message.
            Downloadbypass.LOGGER.error("[EXTERNAL-MODS] Unexpected error loading config", e);
        }
        return Collections.emptyList();
    }

    /**
     * Names made only of whitespace also count as blank.
     */
    private static boolean isBlank(String s) { return s == null || s.trim().isEmpty(); }
}

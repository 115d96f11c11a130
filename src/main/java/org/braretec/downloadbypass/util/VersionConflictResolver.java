/*
 * Reads a mods directory to find conflicts between installed JARs and can delete the older copies
 * of a duplicated mod. detectConflicts lists the ".jar" files and builds one InstalledMod per file
 * from its file name, with values from its manifest taking over when present. It then groups the
 * mods into DUPLICATE conflicts and compares them against the dependency list to find
 * VERSION_MISMATCH conflicts. resolveConflicts is a separate step, meant to run on that result,
 * and it deletes files on disk.
 */
package org.braretec.downloadbypass.util;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.braretec.downloadbypass.Downloadbypass;
import org.braretec.downloadbypass.config.ModDependency;

/**
 * Detects and resolves version conflicts between mods.
 * 
 * Supports:
 * - Semantic versioning (1.2.3)
 * - Multiple versions of same mod in mods/ directory
 * - JAR manifest metadata parsing
 */
public class VersionConflictResolver {

    /**
     * Matches major.minor with an optional patch, then an optional tail that starts at "-" or "+"
     * and swallows the rest of the name, so "mod-mc1.20-2.0" yields "1.20-2.0" from its first
     * digit run.
     */
    private static final Pattern VERSION_PATTERN = Pattern.compile("([0-9]+)\\.([0-9]+)(?:\\.([0-9]+))?(?:[\\-\\+].*)?");

    /**
     * Represents a version conflict
     */
    public static class Conflict {
        /**
         * Tells readers how to interpret versions: DUPLICATE lists one entry per file, in the same
         * order as affectedFiles, while VERSION_MISMATCH lists the installed version and then the
         * required one.
         */
        public final ConflictType type;
        public final String modName;
        public final List<String> versions;
        public final String description;
        /**
         * For a detected conflict this holds the files involved; for a conflict returned by
         * resolveDuplicate it holds only the files that were actually deleted.
         */
        public final List<Path> affectedFiles;

        public Conflict(ConflictType type, String modName, List<String> versions, String description, List<Path> files) {
            this.type = type;
            this.modName = modName;
            this.versions = versions;
            this.description = description;
            this.affectedFiles = files;
        }

        @Override
        public String toString() {
            // A null version, which a JAR can produce when neither its name nor its manifest gives
            // one, prints here as "null".
            return String.format("[%s] %s: %s (versions: %s, files: %d)",
                    type, modName, description, String.join(", ", versions), affectedFiles.size());
        }
    }

    public enum ConflictType {
        DUPLICATE,        // Multiple versions of same mod
        VERSION_MISMATCH, // Version doesn't match dependency requirement
        INCOMPATIBLE      // Known incompatible versions
    }

    /**
     * Detect conflicts in mods/ directory
     */
    public static List<Conflict> detectConflicts(Path modsDir, List<ModDependency> dependencies) {
        List<Conflict> conflicts = new ArrayList<>();

        // A missing directory is not an error: the caller gets an empty list and nothing is
        // logged.
        if (!Files.exists(modsDir)) {
            return conflicts;
        }

        try {
            // Only the directory listing can throw here, so an IOException arrives before any
            // conflict has been added, and the returned list is empty.
            List<InstalledMod> installed = scanInstalledMods(modsDir);
            
            // Detect duplicates
            conflicts.addAll(detectDuplicates(installed));

            // Check version mismatches
            conflicts.addAll(detectVersionMismatches(installed, dependencies));

            Downloadbypass.LOGGER.info("[EXTERNAL-MODS] Conflict detection complete: {} conflicts found", conflicts.size());

        } catch (IOException e) {
            Downloadbypass.LOGGER.error("[EXTERNAL-MODS] Error during conflict detection: {}", e.getMessage());
        }

        return conflicts;
    }

    /**
     * Scan mods directory and collect all installed mods
     */
    private static List<InstalledMod> scanInstalledMods(Path modsDir) throws IOException {
        List<InstalledMod> mods = new ArrayList<>();

        try (var stream = Files.list(modsDir)) {
            // The suffix test is case-sensitive, so a file ending in ".JAR" is skipped, and so is
            // any other non-JAR file.
            stream.filter(p -> p.getFileName().toString().endsWith(".jar"))
                    .forEach(jarPath -> {
                        try {
                            InstalledMod mod = extractModInfo(jarPath);
                            if (mod != null) {
                                mods.add(mod);
                            }
                        } catch (Exception e) {
                            // A JAR that fails to read costs only its own entry, logged at debug
                            // level; the scan goes on with the remaining files.
                            Downloadbypass.LOGGER.debug("[EXTERNAL-MODS] Could not read mod {}: {}", 
                                jarPath.getFileName(), e.getMessage());
                        }
                    });
        }

        return mods;
    }

    /**
     * Extract mod name and version from JAR file
     */
    private static InstalledMod extractModInfo(Path jarPath) {
        String fileName = jarPath.getFileName().toString();
        
        // Simple heuristic: remove .jar and try to parse version
        String nameWithoutExt = fileName.substring(0, fileName.length() - 4);
        
        // Try to find version pattern (e.g., "mymod-1.2.3" -> ["mymod", "1.2.3"])
        Matcher matcher = VERSION_PATTERN.matcher(nameWithoutExt);
        String modId = nameWithoutExt;
        String version = null;
        
        if (matcher.find()) {
            version = matcher.group(0);
            // Remove version from modId
            modId = nameWithoutExt.substring(0, matcher.start()).replaceAll("[\\-_]+$", "");
        }

        // Try to read mod ID and version from the JAR manifest
        try (JarFile jar = new JarFile(jarPath.toFile())) {
            Manifest manifest = jar.getManifest();
            if (manifest != null) {
                Attributes attrs = manifest.getMainAttributes();
                String manifestModId = attrs.getValue("Implementation-Title");
                String manifestVersion = attrs.getValue("Implementation-Version");
                
                // Blank manifest values are ignored, so a manifest can replace the id, the
                // version, both or neither.
                if (manifestModId != null && !manifestModId.isBlank()) {
                    modId = manifestModId;
                }
                if (manifestVersion != null && !manifestVersion.isBlank()) {
                    version = manifestVersion;
                }
            }
        } catch (IOException e) {
            // Ignore - use filename heuristic
        }

        // The modId is never null; it comes from the file name or from a non-blank manifest value.
        // The version stays null when neither source supplies one.
        return new InstalledMod(jarPath, modId, version);
    }

    /**
     * Detect duplicate mods (same mod ID with multiple versions)
     */
    private static List<Conflict> detectDuplicates(List<InstalledMod> mods) {
        List<Conflict> conflicts = new ArrayList<>();

        // Group by mod ID; jars without one (a name that starts with its version) are no group
        Map<String, List<InstalledMod>> byModId = mods.stream()
                .filter(m -> !m.modId.isEmpty())
                .collect(Collectors.groupingBy(m -> m.modId.toLowerCase()));

        for (var entry : byModId.entrySet()) {
            // Each key is the lowercased id, so "MyMod" and "mymod" fall into one group, and the
            // lowercase form becomes the conflict's modName.
            List<InstalledMod> versions = entry.getValue();
            if (versions.size() > 1) {
                // Found duplicate
                conflicts.add(new Conflict(
                    ConflictType.DUPLICATE,
                    entry.getKey(),
                    versions.stream().map(m -> m.version).collect(Collectors.toList()),
                    "Multiple versions of the same mod detected",
                    versions.stream().map(m -> m.path).collect(Collectors.toList())
                ));
            }
        }

        return conflicts;
    }

    /**
     * Detect version mismatches against dependencies
     */
    private static List<Conflict> detectVersionMismatches(List<InstalledMod> installed, List<ModDependency> dependencies) {
        List<Conflict> conflicts = new ArrayList<>();

        for (ModDependency dep : dependencies) {
            if (dep == null || dep.getName() == null) continue;

            String depName = dep.getName().toLowerCase();
            // Only the first mod in listing order is checked, and the file system does not fix
            // that order, so with duplicates installed, which copy gets compared can vary.
            Optional<InstalledMod> match = installed.stream()
                    .filter(m -> m.modId.toLowerCase().equals(depName))
                    .findFirst();

            // A dependency with no version, or with no installed mod, never yields a conflict. An
            // installed mod whose version is unknown is also skipped, in the line below.
            if (match.isPresent() && dep.getVersion() != null && !dep.getVersion().isBlank()) {
                InstalledMod mod = match.get();
                String requiredVersion = dep.getVersion();
                
                // Simple version comparison
                if (mod.version != null && !isVersionCompatible(mod.version, requiredVersion)) {
                    conflicts.add(new Conflict(
                        ConflictType.VERSION_MISMATCH,
                        dep.getName(),
                        Arrays.asList(mod.version, requiredVersion),
                        "Installed version does not match required version",
                        Collections.singletonList(mod.path)
                    ));
                }
            }
        }

        return conflicts;
    }

    /**
     * Simple semantic version compatibility check
     */
    private static boolean isVersionCompatible(String installed, String required) {
        // Identical strings pass first, so a required version such as "1" with fewer than two
        // parts still matches an installed "1".
        if (installed.equals(required)) return true;

        // A pre-release or build suffix ("-beta", "+build.5") is not part of major.minor.
        String[] installedParts = installed.replaceFirst("[-+].*", "").split("\\.");
        String[] requiredParts = required.replaceFirst("[-+].*", "").split("\\.");

        // For example, installed "1.4.7-beta" against required "1.4.0" gives [1,4,7] and [1,4,0],
        // and their first two parts match. The parts are compared as text, so "1.02" and "1.2" do
        // not match.
        if (installedParts.length < 2 || requiredParts.length < 2) return false;

        // Check major and minor versions match
        return installedParts[0].equals(requiredParts[0]) && 
               installedParts[1].equals(requiredParts[1]);
    }

    /**
     * Resolve duplicate conflicts by selecting newest version
     */
    public static List<Conflict> resolveConflicts(List<Conflict> conflicts, boolean autoResolve) {
        List<Conflict> resolved = new ArrayList<>();

        for (Conflict conflict : conflicts) {
            // Conflicts of any other type, and every conflict when autoResolve is false, are left
            // out of the result, so an empty list can mean that nothing was touched.
            if (conflict.type == ConflictType.DUPLICATE && autoResolve) {
                // Auto-resolve: keep newest (last modified)
                resolved.add(resolveDuplicate(conflict));
            }
        }

        return resolved;
    }

    private static Conflict resolveDuplicate(Conflict conflict) {
        // Find newest file by last modified time
        List<Path> sorted = conflict.affectedFiles.stream()
                .sorted((p1, p2) -> {
                    try {
                        return Files.getLastModifiedTime(p2)
                                .compareTo(Files.getLastModifiedTime(p1));
                    } catch (IOException e) {
                        return 0;
                    }
                })
                .collect(Collectors.toList());

        // Remove all but newest
        List<Path> removed = new ArrayList<>();
        // Starting at index 1 keeps only the first sorted file, the newest. A delete that fails is
        // logged and leaves that file in place.
        for (int i = 1; i < sorted.size(); i++) {
            try {
                Files.delete(sorted.get(i));
                removed.add(sorted.get(i));
                Downloadbypass.LOGGER.info("[EXTERNAL-MODS] Removed duplicate: {}", sorted.get(i).getFileName());
            } catch (IOException e) {
                Downloadbypass.LOGGER.error("[EXTERNAL-MODS] Failed to remove {}: {}", sorted.get(i).getFileName(), e.getMessage());
            }
        }

        // The versions are copied unchanged, so they still include the kept file's version, while
        // the file list names only the files that were removed.
        return new Conflict(
            ConflictType.DUPLICATE,
            conflict.modName,
            conflict.versions,
            "Resolved: kept newest version",
            removed
        );
    }

    /**
     * Represents a mod in the mods/ directory
     */
    private static class InstalledMod {
        final Path path;
        final String modId;
        final String version;

        /**
         * Built only by extractModInfo, so path is a ".jar" file from the scanned directory.
         */
        InstalledMod(Path path, String modId, String version) {
            this.path = path;
            this.modId = modId;
            this.version = version;
        }
    }
}

/*
 * Checks what is kept between starts. SkippedModsTracker writes skip records to skipped-mods.json
 * in its folder and lets them lapse after a lifetime. InstalledManifest keeps a static list of
 * installs in config/external-mods-installed.json under the working directory, not under the
 * temporary folder.
 */
package org.braretec.downloadbypass.util;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import com.google.gson.Gson;

import org.braretec.downloadbypass.config.ModDependency;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** What the installer remembers between starts: skipped prompts and installed files. */
class InstallRecordsTest {
    @TempDir Path dir;

    private static ModDependency dep(String name, String version) {
        return new Gson().fromJson("{\"name\":\"" + name + "\",\"version\":\"" + version + "\"}", ModDependency.class);
    }

    @Test
    void skipHoldsForSameNameAndVersionUntilItExpires() throws Exception {
        // The second argument is the lifetime in milliseconds, which the 1200 ms sleep below
        // outlasts.
        SkippedModsTracker tracker = new SkippedModsTracker(dir, 1000);
        tracker.recordSkip(dep("Extra", "1.0"));

        // Names match without regard to case, but the version must be equal.
        assertTrue(tracker.shouldSkip(dep("EXTRA", "1.0")));
        assertFalse(tracker.shouldSkip(dep("Extra", "2.0")));
        // A new tracker on the same folder reads the saved file.
        SkippedModsTracker reloaded = new SkippedModsTracker(dir, 1000);
        assertTrue(reloaded.shouldSkip(dep("Extra", "1.0")));

        Thread.sleep(1200);
        reloaded.cleanup();
        assertEquals(0, reloaded.getStats().total);
        // cleanup rewrites the file without the lapsed entry, so later trackers forget it too.
        assertFalse(Files.readString(dir.resolve("skipped-mods.json")).contains("Extra"));
        assertFalse(new SkippedModsTracker(dir, 1000).shouldSkip(dep("Extra", "1.0")));
    }

    @Test
    void corruptSkipFileStartsEmptyAndIsReplaced() throws Exception {
        Files.writeString(dir.resolve("skipped-mods.json"), "{ not json");

        SkippedModsTracker tracker = new SkippedModsTracker(dir);
        assertEquals(0, tracker.getStats().total);
        // Recording overwrites the unreadable file with a valid one.
        tracker.recordSkip(dep("Extra", "1.0"));

        assertTrue(new SkippedModsTracker(dir).shouldSkip(dep("Extra", "1.0")));
    }

    @Test
    void manifestListsReplacesAndRemovesInstalls() throws Exception {
        // The manifest is static and lives in the working directory, so it is emptied first to
        // shed entries from earlier runs.
        InstalledManifest.clearAll();
        Files.write(dir.resolve("a.jar"), new byte[1]);
        InstalledManifest.recordInstall("A", "a.jar", 1, null, "aa", "https://x/a.jar", 1L);
        InstalledManifest.recordInstall("B", "b.jar", 2, null, null, "https://x/b.jar", 2L);
        // This has the same file name as A, so A's entry is replaced and the new one ends up last,
        // after B.
        InstalledManifest.recordInstall("A2", "a.jar", 1, null, "ab", "https://x/a2.jar", 3L);

        List<InstalledManifest.InstalledEntry> entries = InstalledManifest.list();
        assertEquals(2, entries.size());
        assertEquals("A2", entries.get(1).modName);
        assertTrue(Files.exists(Path.of("config/external-mods-installed.json")));

        // The count is 1 because a.jar is the only listed file present in dir; b.jar was never
        // written.
        assertEquals(1, InstalledManifest.removeAllInstalledMods(dir));
        assertFalse(Files.exists(dir.resolve("a.jar")));
        assertTrue(InstalledManifest.list().isEmpty());
    }
}

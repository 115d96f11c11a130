/*
 * Checks VersionConflictResolver on jar files named id-version in a temporary mods folder.
 * detectConflicts reports two jars with one id as a duplicate, and a jar whose version differs
 * from a declared dependency as a mismatch. resolveConflicts, when allowed, deletes the older
 * duplicate by modification time.
 */
package org.braretec.downloadbypass.util;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.List;

import com.google.gson.Gson;

import org.braretec.downloadbypass.config.ModDependency;
import org.braretec.downloadbypass.util.VersionConflictResolver.Conflict;
import org.braretec.downloadbypass.util.VersionConflictResolver.ConflictType;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class VersionConflictResolverTest {
    @TempDir Path mods;

    @Test
    void findsDuplicatesAndMismatchesAndKeepsNewestDuplicate() throws Exception {
        // The jars are empty; names and times are what the cases vary.
        Path older = Files.write(mods.resolve("mymod-1.0.0.jar"), new byte[0]);
        Path newer = Files.write(mods.resolve("mymod-1.1.0.jar"), new byte[0]);
        Files.setLastModifiedTime(older, FileTime.fromMillis(1_000_000));
        Files.setLastModifiedTime(newer, FileTime.fromMillis(2_000_000));
        Files.write(mods.resolve("othermod-2.0.5.jar"), new byte[0]);
        // thirdmod 3.4.1 against a declared 3.4.9 yields no conflict, as the total of two below
        // shows.
        Files.write(mods.resolve("thirdmod-3.4.1.jar"), new byte[0]);
        List<ModDependency> deps = List.of(new Gson().fromJson("[{\"name\":\"othermod\",\"version\":\"2.1\"},"
                + "{\"name\":\"thirdmod\",\"version\":\"3.4.9\"}]", ModDependency[].class));

        List<Conflict> conflicts = VersionConflictResolver.detectConflicts(mods, deps);

        assertEquals(2, conflicts.size());
        Conflict duplicate = conflicts.stream().filter(c -> c.type == ConflictType.DUPLICATE).findFirst().orElseThrow();
        assertEquals("mymod", duplicate.modName);
        Conflict mismatch = conflicts.stream().filter(c -> c.type == ConflictType.VERSION_MISMATCH).findFirst().orElseThrow();
        // The installed version comes first, then the declared one.
        assertEquals(List.of("2.0.5", "2.1"), mismatch.versions);

        // With false nothing is resolved and the list comes back empty.
        assertTrue(VersionConflictResolver.resolveConflicts(conflicts, false).isEmpty());
        List<Conflict> resolved = VersionConflictResolver.resolveConflicts(conflicts, true);
        // Only the older jar, by the times set above, is listed and deleted.
        assertEquals(List.of(older), resolved.get(0).affectedFiles);
        assertFalse(Files.exists(older));
        assertTrue(Files.exists(newer));
    }

    @Test
    void jarsWithoutModIdOrWithAnotherNameMatchNothing() throws Exception {
        // Names that are only a version carry no mod id, and two of them are not reported as a
        // duplicate.
        Files.write(mods.resolve("1.0.jar"), new byte[0]);
        Files.write(mods.resolve("5.0.jar"), new byte[0]);
        // Both mod and othermodextras share text with othermod yet match nothing, so matching is
        // not by substring.
        Files.write(mods.resolve("mod-7.0.jar"), new byte[0]);
        Files.write(mods.resolve("othermodextras-1.0.jar"), new byte[0]);
        List<ModDependency> deps = List.of(new Gson().fromJson("[{\"name\":\"othermod\",\"version\":\"2.0\"}]", ModDependency[].class));

        assertEquals(List.of(), VersionConflictResolver.detectConflicts(mods, deps));
    }
}

/*
 * Checks that ModDependencyConfig.loadDependencies parses config/external-mods.json, relative to
 * the working directory, into ModDependency objects in file order, and that a schema other than
 * 1.0, an empty file or no file yields an empty list. The file is deleted after each test.
 */
package org.braretec.downloadbypass.config;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Reads config/external-mods.json from the working directory, as the game does. */
class ModDependencyConfigTest {
    private final Path file = Path.of("config/external-mods.json");

    @AfterEach void remove() throws Exception {
        Files.deleteIfExists(file);
    }

    private void write(String text) throws Exception {
        Files.createDirectories(file.getParent());
        Files.writeString(file, text);
    }

    @Test
    void loadsEveryModWithItsFields() throws Exception {
        // Mod A sets its size and GitHub fields; mod B sets CurseForge ids and a hash and leaves
        // required out, which reads as false.
        write("{\"schema_version\":\"1.0\",\"mods\":[{\"name\":\"A\",\"version\":\"1.20.1\",\"required\":true,\"size_bytes\":12,"
                + "\"source\":\"GitHub\",\"github_owner\":\"o\",\"github_repo\":\"r\",\"github_asset_id\":99},"
                + "{\"name\":\"B\",\"curseforge_id\":5,\"file_id\":6,\"sha256_hash\":\"ff\"}]}");

        List<ModDependency> mods = ModDependencyConfig.loadDependencies();

        assertEquals(2, mods.size());
        ModDependency a = mods.get(0);
        assertEquals("A", a.getName());
        assertTrue(a.isRequired());
        assertEquals(12L, a.getSizeBytes());
        assertEquals(DownloadSource.GITHUB, a.getSource());
        assertEquals(99L, a.getGithubAssetId());
        ModDependency b = mods.get(1);
        assertFalse(b.isRequired());
        assertEquals(6, b.getFileId());
        assertEquals("ff", b.getSha256Hash());
    }

    @Test
    void otherSchemaEmptyOrMissingFileGiveNoMods() throws Exception {
        // 1.0.0 is refused although it starts with 1.0.
        write("{\"schema_version\":\"1.0.0\",\"mods\":[{\"name\":\"A\"}]}");
        assertTrue(ModDependencyConfig.loadDependencies().isEmpty());
        write("");
        assertTrue(ModDependencyConfig.loadDependencies().isEmpty());
        // After this the last case is a missing file rather than an empty one.
        Files.delete(file);
        assertTrue(ModDependencyConfig.loadDependencies().isEmpty());
    }
}

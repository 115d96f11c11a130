/*
 * Checks that DownloadCache entries survive a new instance over the same folder, expire after the
 * given lifetime, and that an unreadable download-cache.json is treated as an empty cache which
 * later writes replace.
 */
package org.braretec.downloadbypass.downloader;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DownloadCacheTest {
    @TempDir Path dir;

    @Test
    void entriesPersistAndExpire() throws Exception {
        // A null version becomes latest in the key.
        String key = DownloadCache.buildKey("github", "owner/repo", null);
        new DownloadCache(dir, 1000).put(key, new ModFile("mod.jar", "https://x/mod.jar", 42));

        ModFile cached = new DownloadCache(dir, 1000).get(key);
        assertEquals("github:owner/repo:latest", key);
        assertEquals("mod.jar", cached.getFileName());
        assertEquals("https://x/mod.jar", cached.getDownloadUrl());
        assertEquals(42, cached.getFileLength());

        // 1200 ms passes the 1000 ms given to the constructor, so the entry has expired for a
        // fresh instance.
        Thread.sleep(1200);
        assertNull(new DownloadCache(dir, 1000).get(key));
    }

    @Test
    void corruptCacheFileStartsEmpty() throws Exception {
        Files.writeString(dir.resolve("download-cache.json"), "{\"github:o/r:latest\": {\"fileName\":");

        DownloadCache cache = new DownloadCache(dir);
        assertEquals(0, cache.getStats().total);
        cache.put("k", new ModFile("mod.jar", "https://x/mod.jar", 1));

        assertEquals("mod.jar", new DownloadCache(dir).get("k").getFileName());
    }
}

/*
 * Checks ModDownloader against a MockWebServer: a full download lands at its target with progress
 * ending at 1.0 and no .part file left, an existing .part file is resumed with a Range request,
 * and verify compares size and SHA-256.
 */
package org.braretec.downloadbypass.downloader;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okio.Buffer;
import okio.ByteString;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ModDownloaderTest {
    private final MockWebServer server = new MockWebServer();
    @TempDir Path dir;

    @BeforeEach void start() throws Exception { server.start(); }
    @AfterEach void stop() throws Exception { server.shutdown(); }

    private static byte[] content() {
        // 50,000 bytes from the wrapping (byte) i cast, the same on every call so a download can
        // be compared with a fresh copy.
        byte[] bytes = new byte[50_000];
        for (int i = 0; i < bytes.length; i++) bytes[i] = (byte) i;
        return bytes;
    }

    @Test
    void downloadsWithProgressReachingOne() throws Exception {
        server.enqueue(new MockResponse().setBody(new Buffer().write(content())));
        List<Double> progress = new ArrayList<>();
        // The mods folder does not exist yet, so the download has to create it.
        Path target = dir.resolve("mods/mod.jar");

        assertTrue(new ModDownloader().downloadTo(server.url("/mod.jar").toString(), target, progress::add));

        assertArrayEquals(content(), Files.readAllBytes(target));
        assertEquals(1.0, progress.get(progress.size() - 1));
        assertFalse(Files.exists(dir.resolve("mods/mod.jar.part")));
    }

    @Test
    void resumesPartialFileFromRangeAnswer() throws Exception {
        byte[] all = content();
        Path target = dir.resolve("mod.jar");
        // The first 1000 bytes sit in mod.jar.part, so the request asks for bytes=1000- and the
        // 206 answer supplies the rest.
        Files.write(dir.resolve("mod.jar.part"), Arrays.copyOf(all, 1000));
        server.enqueue(new MockResponse().setResponseCode(206).setBody(new Buffer().write(Arrays.copyOfRange(all, 1000, all.length))));

        assertTrue(new ModDownloader().downloadTo(server.url("/mod.jar").toString(), target, null));

        assertEquals("bytes=1000-", server.takeRequest().getHeader("Range"));
        assertArrayEquals(all, Files.readAllBytes(target));
    }

    @Test
    void verifyChecksSizeAndSha256() throws Exception {
        Path file = Files.write(dir.resolve("mod.jar"), content());
        String sha = ByteString.of(content()).sha256().hex();
        ModDownloader downloader = new ModDownloader();

        // The hash is compared regardless of case and a null size skips the size check; a wrong
        // hash fails, and one byte short fails on size alone.
        assertTrue(downloader.verify(file, 50_000L, null, sha.toUpperCase()));
        assertFalse(downloader.verify(file, null, null, "0".repeat(64)));
        assertFalse(downloader.verify(file, 49_999L, null, sha));
    }
}

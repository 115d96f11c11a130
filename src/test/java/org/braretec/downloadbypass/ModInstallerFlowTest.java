/*
 * Drives the mod's start-up through DownloadbypassForge against two MockWebServers, one acting as
 * the security service and one serving jar bytes only under /signed/, with the working directory
 * as the game folder. Each test writes config/external-mods.json, builds the mod, then pumps
 * mc.runTasks in await until a screen with the expected title appears and presses buttons by
 * label. securityCalls records every path and body sent to the security service, so tests can
 * assert on scans and acknowledgements. The property naming the service is cleared after each test
 * so other test classes see no service.
 */
package org.braretec.downloadbypass;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.Function;
import java.util.stream.Stream;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.ByteString;

import org.braretec.downloadbypass.forge.DownloadbypassForge;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The whole start-up job, as Forge starts it, with the test as the game thread and the player. */
class ModInstallerFlowTest {
    private static final byte[] JAR = "mod bytes".getBytes();
    private final MockWebServer security = new MockWebServer();
    private final MockWebServer files = new MockWebServer();
    private final BlockingQueue<String> securityCalls = new LinkedBlockingQueue<>();
    /**
     * The real working directory, which is why setUp first deletes its mods and config folders.
     */
    private final Path gameDir = Path.of("").toAbsolutePath();
    private final Path mods = gameDir.resolve("mods");
    private Minecraft mc;

    @BeforeEach
    void setUp() throws Exception {
        // Reverse path order removes files before the folders holding them, as File.delete removes
        // only empty folders.
        for (String dir : List.of("mods", "config")) {
            if (Files.exists(gameDir.resolve(dir))) {
                try (Stream<Path> walk = Files.walk(gameDir.resolve(dir))) {
                    walk.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
                }
            }
        }
        Files.createDirectories(gameDir.resolve("config"));
        // Only signed URLs get the jar; the direct URLs from the config answer 404, so a file can
        // only arrive through a scan's signed URL.
        files.setDispatcher(dispatch(r -> r.getPath().startsWith("/signed/") ? new MockResponse().setBody(new okio.Buffer().write(JAR))
                : new MockResponse().setResponseCode(404)));
        files.start();
        security.start();
        // Set before the mod is built, as the security clients read the base URL when constructed.
        System.setProperty("downloadbypass.security.url", security.url("/").toString());
        mc = new Minecraft(gameDir.toFile());
    }

    @AfterEach
    void tearDown() throws Exception {
        System.clearProperty("downloadbypass.security.url");
        security.shutdown();
        files.shutdown();
    }

    private Dispatcher dispatch(Function<RecordedRequest, MockResponse> answer) {
        return new Dispatcher() {
            @Override public MockResponse dispatch(RecordedRequest request) {
                return answer.apply(request);
            }
        };
    }

    /** Security service: registers "dev", flags the jars named in alertSha, scans with scanAnswer. */
    private void securityService(String alertSha, String scanAnswer) {
        security.setDispatcher(dispatch(r -> {
            // Kept with the path, e.g. /v1/devices/dev/alerts/a1/ack {"action":"quarantined"}.
            String body = r.getBody().readUtf8();
            securityCalls.add(r.getPath() + " " + body);
            if (r.getPath().equals("/v1/devices")) return new MockResponse().setBody("{\"device_id\":\"dev\"}");
            if (r.getPath().endsWith("/inventory")) return new MockResponse().setBody(alertSha == null ? "{\"alerts\":[]}"
                    : "{\"alerts\":[{\"alert_id\":\"a1\",\"sha256\":\"" + alertSha + "\",\"reason\":\"Stealer\",\"severity\":\"high\"}]}");
            // $SIGNED becomes the file server's /signed URL; with a suffix such as -missing the
            // path becomes /signed-missing/..., which does not start with /signed/ and so answers
            // 404.
            if (r.getPath().equals("/v1/scans")) return new MockResponse().setBody(scanAnswer.replace("$SIGNED", files.url("/signed").toString()));
            return new MockResponse().setBody("{}");
        }));
    }

    private void config(String mods) throws Exception {
        Files.writeString(gameDir.resolve("config/external-mods.json"), "{\"schema_version\":\"1.0\",\"mods\":[" + mods + "]}");
    }

    private String mod(String name, boolean required, String file) {
        return "{\"name\":\"" + name + "\",\"required\":" + required + ",\"download_url\":\"" + files.url("/direct/" + file) + "\"}";
    }

    /** Runs the game thread until a screen with this title shows. */
    private Screen await(String title) throws InterruptedException {
        // Twenty seconds of 20 ms polls, each running queued game-thread tasks before checking the
        // screen.
        long end = System.currentTimeMillis() + 20_000;
        while (System.currentTimeMillis() < end) {
            mc.runTasks();
            if (mc.f_91080_ != null && mc.f_91080_.m_96636_().getString().equals(title)) return mc.f_91080_;
            Thread.sleep(20);
        }
        throw new AssertionError("No screen \"" + title + "\"; showing " + (mc.f_91080_ == null ? "none" : mc.f_91080_.m_96636_().getString()));
    }

    private void press(String title, String label) throws InterruptedException {
        // press returns false when no button has the label, which fails the test with the label as
        // message.
        assertTrue(await(title).press(label), label);
    }

    @Test
    void acceptedModIsInstalledRecordedAndRemovable() throws Exception {
        securityService(null, "{\"status\":\"clean\",\"signed_url\":\"$SIGNED/extra.jar\",\"vt_positives\":0,\"vt_total\":1}");
        config(mod("Extra", false, "extra-1.0.jar"));
        new DownloadbypassForge();

        // The optional mod is offered, accepted, scanned clean, fetched from the signed URL and
        // recorded in external-mods-installed.json before being removed again.
        press("Missing External Mod", "Yes, Download");
        await("External Mods Installed");

        assertArrayEquals(JAR, Files.readAllBytes(mods.resolve("extra-1.0.jar")));
        assertTrue(Files.readString(gameDir.resolve("config/external-mods-installed.json")).contains("\"file_name\": \"extra-1.0.jar\""));
        assertTrue(securityCalls.stream().anyMatch(c -> c.startsWith("/v1/scans") && c.contains("/direct/extra-1.0.jar")));
        press("External Mods Installed", "Remove Auto-Installed");
        await("Removal Complete");
        assertFalse(Files.exists(mods.resolve("extra-1.0.jar")));
    }

    @Test
    void blockedScanWritesNothingAndFailedRequiredDownloadStopsTheGame() throws Exception {
        // The first, optional mod is blocked by the scan; the second, required mod later gets a
        // signed URL that answers 404.
        securityService(null, "{\"status\":\"blocked\",\"error\":\"Malware\",\"vt_positives\":1,\"vt_total\":1,\"vt_tolerance\":0}");
        config(mod("Bad", false, "bad.jar") + "," + mod("Needed", true, "needed.jar"));
        new DownloadbypassForge();

        press("Missing External Mod", "Yes, Download");
        await("Security Blocked");
        try (Stream<Path> list = Files.list(mods)) {
            assertEquals(0, list.count());
        }
        // Swapped before pressing OK so the next scan, for the required mod, sees the new answer.
        securityService(null, "{\"status\":\"clean\",\"signed_url\":\"$SIGNED-missing/needed.jar\"}");
        press("Security Blocked", "OK");
        press("Missing External Mod", "Yes, Download");

        long end = System.currentTimeMillis() + 20_000;
        // A failed required download stops the game, so the loop waits for isRunning to turn false
        // rather than for a screen.
        while (mc.isRunning() && System.currentTimeMillis() < end) {
            mc.runTasks();
            Thread.sleep(20);
        }
        assertFalse(mc.isRunning());
        assertFalse(Files.exists(mods.resolve("needed.jar")));
    }

    @Test
    void flaggedJarIsQuarantinedAcknowledgedThenPromptsFollow() throws Exception {
        Files.createDirectories(mods);
        Path flagged = Files.write(mods.resolve("flagged.jar"), JAR);
        // The alert names the sha256 of the jar already in mods/, so the inventory report flags
        // flagged.jar.
        securityService(ByteString.of(JAR).sha256().hex(), "{}");
        config(mod("Extra", false, "extra-1.0.jar"));
        new DownloadbypassForge();

        // The alerts screen comes before any download prompt.
        press("Security Alerts", "Quarantine");

        assertFalse(Files.exists(flagged));
        assertTrue(Files.exists(mods.resolve(".quarantine/flagged.jar")));
        assertTrue(securityCalls.contains("/v1/devices/dev/alerts/a1/ack {\"action\":\"quarantined\"}"), securityCalls.toString());
        press("Security Alerts", "Close");
        await("Missing External Mod");
    }

    @Test
    void escapeActsAsCloseOrOkAndLeavesThePromptOpen() throws Exception {
        Files.createDirectories(mods);
        Files.write(mods.resolve("flagged.jar"), JAR);
        securityService(ByteString.of(JAR).sha256().hex(), "{\"error\":\"Scanner down\"}");
        config(mod("First", false, "first.jar") + "," + mod("Second", false, "second.jar"));
        new DownloadbypassForge();

        // m_7933_(256, 1, 0) on the alerts screen closes it and lets the first prompt show.
        await("Security Alerts").m_7933_(256, 1, 0);
        Screen first = await("Missing External Mod");
        // The same call on a download prompt leaves that very screen showing.
        first.m_7933_(256, 1, 0);
        assertSame(first, mc.f_91080_);
        press("Missing External Mod", "Yes, Download");
        // The scan answer has an error and no status, giving the Security Error screen; closing it
        // moves on to the second mod's prompt, a different screen from the first.
        await("Security Error").m_7933_(256, 1, 0);

        assertNotSame(first, await("Missing External Mod"));
    }
}

/*
 * Runs SecureDownloadClient and NotificationClient against a MockWebServer whose address is put
 * into the downloadbypass.security.url system property before each test and removed after it. Each
 * test queues answers in the order its calls make requests, then reads the recorded requests to
 * check paths and JSON bodies. The cases cover a clean scan, blocked, failed and slow scans, an
 * unconfigured service that sends nothing, and device registration, inventory report and alert
 * acknowledgement.
 */
package org.braretec.downloadbypass.security;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.TimeUnit;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.braretec.downloadbypass.config.ModDependency;
import org.braretec.downloadbypass.downloader.ModFile;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The security service's clients against a MockWebServer, pointed at it by downloadbypass.security.url. */
class SecurityClientsTest {
    private final MockWebServer server = new MockWebServer();
    /**
     * The name, hash and size here reappear in the scan request body checked below.
     */
    private final ModDependency dep = new Gson().fromJson(
            "{\"name\":\"Extra\",\"sha256_hash\":\"ab12\",\"size_bytes\":42}", ModDependency.class);
    private final ModFile file = new ModFile("extra.jar", "https://host.example/extra.jar", -1);

    @BeforeEach void start() throws Exception {
        server.start();
        // Requests arrive under /v1/ on this server, as the asserted paths show.
        System.setProperty("downloadbypass.security.url", server.url("/").toString());
    }

    @AfterEach void stop() throws Exception {
        // The property is cleared before shutdown so this server's address does not carry over
        // into later tests.
        System.clearProperty("downloadbypass.security.url");
        server.shutdown();
    }

    @Test
    void cleanScanGivesSignedUrlAndFigures() throws Exception {
        server.enqueue(new MockResponse().setBody("{\"status\":\"clean\",\"signed_url\":\"http://proxy/f/1\",\"size\":42,"
                + "\"vt_positives\":1,\"vt_total\":70,\"vt_tolerance\":2,\"vt_report_url\":\"https://vt/r\"}"));

        // The 5000 ms limit is far above the immediate answer. The last argument is sent as
        // required, as the body check shows.
        SecureDownloadClient.Result result = new SecureDownloadClient().requestSignedUrl(dep, file, 5000, true);

        assertTrue(result.ok);
        assertFalse(result.blocked);
        assertEquals("http://proxy/f/1", result.signedUrl);
        assertEquals(1, result.vtPositives);
        assertEquals(70, result.vtTotal);
        assertEquals(2, result.vtTolerance);
        assertEquals(42L, result.size);
        RecordedRequest request = server.takeRequest();
        assertEquals("/v1/scans", request.getPath());
        // The body is parsed rather than compared as text, so field order is not tested here. Each
        // field comes from dep or from file.
        JsonObject body = new Gson().fromJson(request.getBody().readUtf8(), JsonObject.class);
        assertEquals("Extra", body.get("name").getAsString());
        assertEquals("https://host.example/extra.jar", body.get("url").getAsString());
        assertEquals("extra.jar", body.get("file_name").getAsString());
        assertEquals("ab12", body.get("sha256").getAsString());
        assertEquals(42, body.get("size").getAsLong());
        assertTrue(body.get("required").getAsBoolean());
    }

    @Test
    void blockedErrorStatusAndSlowAnswersAreNotOk() throws Exception {
        // These are three answers for the three calls below, in order.
        server.enqueue(new MockResponse().setBody("{\"status\":\"blocked\",\"error\":\"Malware\",\"vt_positives\":5,\"vt_total\":70}"));
        server.enqueue(new MockResponse().setResponseCode(502).setBody("{\"error\":\"fetch failed\"}"));
        // A one-second header delay outlasts the 200 ms limit of the third call.
        server.enqueue(new MockResponse().setBody("{\"status\":\"clean\",\"signed_url\":\"http://proxy/f/2\"}")
                .setHeadersDelay(1, TimeUnit.SECONDS));
        SecureDownloadClient client = new SecureDownloadClient();

        SecureDownloadClient.Result blocked = client.requestSignedUrl(dep, file, 5000, false);
        assertTrue(blocked.blocked);
        assertFalse(blocked.ok);
        assertEquals("Malware", blocked.error);

        SecureDownloadClient.Result failed = client.requestSignedUrl(dep, file, 5000, false);
        // An HTTP 502 is none of ok, blocked or timedOut, yet the error text is still taken from
        // the answer's body.
        assertFalse(failed.ok || failed.blocked || failed.timedOut);
        assertEquals("fetch failed", failed.error);

        SecureDownloadClient.Result slow = client.requestSignedUrl(dep, file, 200, false);
        assertTrue(slow.timedOut);
        assertFalse(slow.ok);
    }

    @Test
    void withoutServiceNothingIsSent() throws Exception {
        // The property is removed before the client is built, so no service address is known.
        System.clearProperty("downloadbypass.security.url");

        SecureDownloadClient.Result result = new SecureDownloadClient().requestSignedUrl(dep, file, 5000, false);

        assertFalse(result.ok);
        assertNull(result.signedUrl);
        assertEquals("Security proxy not configured", result.error);
        assertNull(new NotificationClient().registerDevice("hash-1"));
        // Zero recorded requests shows that neither client called the server while unconfigured;
        // registerDevice gave null instead of throwing.
        assertEquals(0, server.getRequestCount());
    }

    @Test
    void registersReportsInventoryAndAcknowledges() throws Exception {
        // These are the answers for register, inventory and ack, in that order; the ack's empty
        // object is its whole answer.
        server.enqueue(new MockResponse().setBody("{\"device_id\":\"dev-1\"}"));
        server.enqueue(new MockResponse().setBody("{\"alerts\":[{\"alert_id\":\"al-9\",\"sha256\":\"bb\",\"reason\":\"Trojan\","
                + "\"severity\":\"high\",\"vt_report_url\":\"https://vt.example/bb\"}]}"));
        server.enqueue(new MockResponse().setBody("{}"));
        NotificationClient client = new NotificationClient();

        assertEquals("dev-1", client.registerDevice("hash-1"));
        List<NotificationClient.Alert> alerts = client.reportInventory("dev-1",
                List.of(new NotificationClient.Item("aa", "a.jar"), new NotificationClient.Item("bb", "b.jar")));
        client.ackAlert("dev-1", "al-9", "quarantined");

        NotificationClient.Alert alert = alerts.get(0);
        assertEquals(1, alerts.size());
        assertEquals("al-9", alert.alertId);
        assertEquals("bb", alert.sha256);
        assertEquals("Trojan", alert.reason);
        assertEquals("high", alert.severity);
        assertEquals("https://vt.example/bb", alert.vtReportUrl);

        RecordedRequest register = server.takeRequest();
        assertEquals("POST /v1/devices", register.getMethod() + " " + register.getPath());
        // Bodies here are compared as exact strings, so key names and their order are part of what
        // is checked.
        assertEquals("{\"device_hash\":\"hash-1\"}", register.getBody().readUtf8());
        RecordedRequest inventory = server.takeRequest();
        assertEquals("/v1/devices/dev-1/inventory", inventory.getPath());
        // Items keep the order they were passed in.
        assertEquals("{\"items\":[{\"sha256\":\"aa\",\"file_name\":\"a.jar\"},{\"sha256\":\"bb\",\"file_name\":\"b.jar\"}]}",
                inventory.getBody().readUtf8());
        RecordedRequest ack = server.takeRequest();
        assertEquals("/v1/devices/dev-1/alerts/al-9/ack", ack.getPath());
        assertEquals("{\"action\":\"quarantined\"}", ack.getBody().readUtf8());
        server.enqueue(new MockResponse().setResponseCode(500));
        // An HTTP 500 makes registerDevice throw IOException, unlike the unconfigured case, which
        // returns null.
        assertThrows(IOException.class, () -> client.registerDevice("hash-1"));
    }
}

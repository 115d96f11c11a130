package org.braretec.downloadbypass.security;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class NotificationClientTest {
    private final MockWebServer server = new MockWebServer();

    @BeforeEach void start() throws Exception {
        server.start();
        System.setProperty("downloadbypass.security.url", server.url("/").toString());
    }

    @AfterEach void stop() throws Exception {
        System.clearProperty("downloadbypass.security.url");
        server.shutdown();
    }

    @Test
    void registersReportsInventoryAndAcknowledges() throws Exception {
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
        assertEquals("{\"device_hash\":\"hash-1\"}", register.getBody().readUtf8());
        RecordedRequest inventory = server.takeRequest();
        assertEquals("/v1/devices/dev-1/inventory", inventory.getPath());
        assertEquals("{\"items\":[{\"sha256\":\"aa\",\"file_name\":\"a.jar\"},{\"sha256\":\"bb\",\"file_name\":\"b.jar\"}]}",
                inventory.getBody().readUtf8());
        RecordedRequest ack = server.takeRequest();
        assertEquals("/v1/devices/dev-1/alerts/al-9/ack", ack.getPath());
        assertEquals("{\"action\":\"quarantined\"}", ack.getBody().readUtf8());
    }

    @Test
    void failedRegistrationThrowsAndUnconfiguredSendsNothing() throws Exception {
        server.enqueue(new MockResponse().setResponseCode(500));
        assertThrows(java.io.IOException.class, () -> new NotificationClient().registerDevice("hash-1"));

        System.clearProperty("downloadbypass.security.url");
        assertNull(new NotificationClient().registerDevice("hash-1"));
        assertEquals(1, server.getRequestCount());
    }
}

package standin;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.concurrent.Executors;

import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import okhttp3.OkHttpClient;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

/**
 * Starts the stand-ins for the outside services (stubs/), on this machine only:
 * {@code Services <security port> <hosts port> <hosts https port> <hosts folder> <blocklist> <truststore out>}.
 * The mod hosts serve over HTTP and, for GitLab, over HTTPS with a self-signed certificate made at
 * each start; its trust store (PKCS12, password "changeit") is written for the game's JVM.
 */
public final class Services {
    public static void main(String[] args) throws Exception {
        if (args.length != 6) {
            System.err.println("usage: Services <security port> <hosts port> <hosts https port> <hosts folder> <blocklist> <truststore out>");
            System.exit(2);
        }
        int securityPort = Integer.parseInt(args[0]);
        int hostsPort = Integer.parseInt(args[1]);
        int hostsTlsPort = Integer.parseInt(args[2]);
        Path hostsDir = Path.of(args[3]).toAbsolutePath();
        Path blocklist = Path.of(args[4]).toAbsolutePath();
        Path truststore = Path.of(args[5]).toAbsolutePath();

        // GitLab serves HTTPS with a certificate from a public certificate authority; here a new
        // self-signed certificate is made at each start, so the trust store written below changes
        // every run and the game's JVM must be pointed at the fresh file.
        HeldCertificate certificate = new HeldCertificate.Builder()
                .commonName("localhost")
                .addSubjectAlternativeName("localhost")
                .addSubjectAlternativeName("127.0.0.1")
                .build();
        KeyStore store = KeyStore.getInstance("PKCS12");
        store.load(null, null);
        store.setCertificateEntry("mod-hosts", certificate.certificate());
        Files.createDirectories(truststore.getParent());
        try (OutputStream out = Files.newOutputStream(truststore)) {
            store.store(out, "changeit".toCharArray());
        }
        HandshakeCertificates serverCertificates = new HandshakeCertificates.Builder().heldCertificate(certificate).build();
        HandshakeCertificates trusted = new HandshakeCertificates.Builder()
                .addTrustedCertificate(certificate.certificate())
                .addPlatformTrustedCertificates()
                .build();

        ModHosts hosts = new ModHosts(hostsDir);
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", hostsPort), 0);
        http.createContext("/", hosts);
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", hostsTlsPort), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(serverCertificates.sslContext()));
        https.createContext("/", hosts);
        OkHttpClient fetcher = new OkHttpClient.Builder()
                .sslSocketFactory(trusted.sslSocketFactory(), trusted.trustManager())
                .build();
        HttpServer security = HttpServer.create(new InetSocketAddress("127.0.0.1", securityPort), 0);
        security.createContext("/", new SecurityService(blocklist, fetcher));
        for (HttpServer server : new HttpServer[]{http, https, security}) {
            server.setExecutor(Executors.newCachedThreadPool());
            server.start();
        }

        String hostsUrl = "http://127.0.0.1:" + hostsPort;
        System.out.println("Security service stand-in: http://127.0.0.1:" + securityPort + " (blocklist " + blocklist + ")");
        System.out.println("Mod hosts stand-in: " + hostsUrl + " and https://localhost:" + hostsTlsPort + " (folder " + hostsDir + ")");
        System.out.println("Game JVM options: -Ddownloadbypass.security.url=http://127.0.0.1:" + securityPort
                + " -Ddownloadbypass.github.api=" + hostsUrl
                + " -Ddownloadbypass.modrinth.api=" + hostsUrl + "/v2"
                + " -Ddownloadbypass.curseforge.api=" + hostsUrl + "/v1"
                + " -Ddownloadbypass.cursemaven.url=" + hostsUrl
                + " -Djavax.net.ssl.trustStore=" + truststore + " -Djavax.net.ssl.trustStorePassword=changeit");
        System.out.println("GitLab entries use \"gitlab_host\": \"localhost:" + hostsTlsPort + "\"");
        hosts.printGitHubAssets();
    }
}

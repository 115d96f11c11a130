/*
 * Exercises the GitHub, GitLab, Modrinth and CurseForge resolvers against one MockWebServer whose
 * URL each client takes from a system property set in start. Answers are queued in the order the
 * resolver calls are made, and takeRequest then checks the paths, methods, headers and query
 * parameters each resolver sent. dep builds a ModDependency straight from config-style JSON with
 * Gson. stop clears every property, including the trust-store ones the GitLab test sets, so
 * nothing leaks into other tests.
 */
package org.braretec.downloadbypass.downloader;

import static org.junit.jupiter.api.Assertions.*;

import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;

import com.google.gson.Gson;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

import org.braretec.downloadbypass.config.ModDependency;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The download-site clients against a MockWebServer, pointed at it by their settings. */
class ApiClientsTest {
    /**
     * Every property a test may set, all cleared in stop.
     */
    private static final String[] SETTINGS = {"downloadbypass.github.api", "downloadbypass.modrinth.api",
            "downloadbypass.curseforge.api", "downloadbypass.cursemaven.url", "javax.net.ssl.trustStore", "javax.net.ssl.trustStorePassword"};
    private final MockWebServer server = new MockWebServer();
    @TempDir Path dir;

    @BeforeEach void start() throws Exception {
        server.start();
        // The trailing slash is removed so the property values join with paths that begin with /.
        String base = server.url("").toString().replaceAll("/$", "");
        System.setProperty("downloadbypass.github.api", base);
        System.setProperty("downloadbypass.modrinth.api", base + "/v2");
        System.setProperty("downloadbypass.curseforge.api", base + "/v1");
        System.setProperty("downloadbypass.cursemaven.url", base + "/maven");
    }

    @AfterEach void stop() throws Exception {
        for (String setting : SETTINGS) System.clearProperty(setting);
        server.shutdown();
    }

    private static ModDependency dep(String json) {
        return new Gson().fromJson(json, ModDependency.class);
    }

    private void answer(String json) {
        server.enqueue(new MockResponse().setBody(json));
    }

    /**
     * A sources jar listed first, then the plain jar, to show which asset each resolve path picks.
     */
    private static final String RELEASE = "{\"tag_name\":\"v2\",\"assets\":["
            + "{\"id\":1,\"name\":\"mod-2.0-sources.jar\",\"size\":10,\"browser_download_url\":\"https://dl/mod-2.0-sources.jar\"},"
            + "{\"id\":2,\"name\":\"mod-2.0.jar\",\"size\":20,\"browser_download_url\":\"https://dl/mod-2.0.jar\"}]}";

    @Test
    void gitHubResolvesByAssetIdByTagWithPatternAndLatest() throws Exception {
        // Queued in call order: an asset by id, a release by tag, the latest release, then a 404
        // for the missing repository.
        answer("{\"id\":7,\"name\":\"pinned.jar\",\"size\":5,\"browser_download_url\":\"https://dl/pinned.jar\"}");
        answer(RELEASE);
        answer(RELEASE);
        server.enqueue(new MockResponse().setResponseCode(404));
        GitHubAPI api = new GitHubAPI();

        ModFile byId = api.resolveModFile(dep("{\"github_owner\":\"o\",\"github_repo\":\"r\",\"github_tag\":\"v1\",\"github_asset_id\":7}"));
        // The pattern mod-[0-9.]+\.jar skips mod-2.0-sources.jar and matches mod-2.0.jar, size 20.
        ModFile byTag = api.resolveModFile(dep("{\"github_owner\":\"o\",\"github_repo\":\"r\",\"github_tag\":\"v2\",\"github_asset_pattern\":\"mod-[0-9.]+\\\\.jar\"}"));
        // With no tag, id or pattern the first asset of the latest release is taken, here the
        // sources jar.
        ModFile latest = api.resolveModFile(dep("{\"github_owner\":\"o\",\"github_repo\":\"r\"}"));
        // A 404 resolves to null rather than throwing.
        ModFile missing = api.resolveModFile(dep("{\"github_owner\":\"o\",\"github_repo\":\"gone\"}"));

        assertEquals("https://dl/pinned.jar", byId.getDownloadUrl());
        assertEquals(5, byId.getFileLength());
        assertEquals("mod-2.0.jar", byTag.getFileName());
        assertEquals(20, byTag.getFileLength());
        assertEquals("mod-2.0-sources.jar", latest.getFileName());
        assertNull(missing);
        // The asset id wins over the tag: only the assets path is requested and tag v1 is never
        // looked up.
        assertEquals("/repos/o/r/releases/assets/7", server.takeRequest().getPath());
        assertEquals("/repos/o/r/releases/tags/v2", server.takeRequest().getPath());
        assertEquals("/repos/o/r/releases/latest", server.takeRequest().getPath());
    }

    @Test
    void gitLabResolvesOverHttpsByTagAndLatest() throws Exception {
        // GitLab is reached over HTTPS, so the server gets a certificate for localhost and the JVM
        // trust store is pointed at a PKCS12 store holding it.
        HeldCertificate certificate = new HeldCertificate.Builder().addSubjectAlternativeName("localhost").build();
        server.useHttps(new HandshakeCertificates.Builder().heldCertificate(certificate).build().sslSocketFactory(), false);
        KeyStore trust = KeyStore.getInstance("PKCS12");
        trust.load(null, null);
        trust.setCertificateEntry("test", certificate.certificate());
        Path store = dir.resolve("trust.p12");
        try (OutputStream out = Files.newOutputStream(store)) {
            trust.store(out, "secret".toCharArray());
        }
        System.setProperty("javax.net.ssl.trustStore", store.toString());
        System.setProperty("javax.net.ssl.trustStorePassword", "secret");
        // A release with a single link; the three %s fill the tag, the link name and the file in
        // its URL.
        String link = "{\"tag_name\":\"%s\",\"assets\":{\"links\":[{\"name\":\"%s\",\"url\":\"https://dl/%s\"}]}}";
        answer(String.format(link, "1.0", "lib-1.0.jar", "lib-1.0.jar"));
        answer("[" + String.format(link, "1.1", "lib-1.1.jar", "lib-1.1.jar") + "," + String.format(link, "1.0", "lib-1.0.jar", "lib-1.0.jar") + "]");
        String host = "localhost:" + server.getPort();
        GitLabAPI api = new GitLabAPI();

        ModFile byTag = api.resolveModFile(dep("{\"gitlab_host\":\"" + host + "\",\"gitlab_project\":\"grp/lib\",\"gitlab_tag\":\"1.0\"}"));
        ModFile latest = api.resolveModFile(dep("{\"gitlab_host\":\"https://" + host + "/\",\"gitlab_project\":\"grp/lib\"}"));

        assertEquals("https://dl/lib-1.0.jar", byTag.getDownloadUrl());
        // Latest is the first release in the list, 1.1.
        assertEquals("lib-1.1.jar", latest.getFileName());
        RecordedRequest first = server.takeRequest();
        // The project path is sent URL-encoded, grp/lib becoming grp%2Flib, with the PRIVATE-TOKEN
        // header set.
        assertEquals("/api/v4/projects/grp%2Flib/releases/1.0", first.getPath());
        assertEquals("test-token", first.getHeader("PRIVATE-TOKEN"));
        assertEquals("/api/v4/projects/grp%2Flib/releases", server.takeRequest().getPath());

        try (MockWebServer elsewhere = new MockWebServer()) {
            elsewhere.enqueue(new MockResponse().setBody(String.format(link, "2.0", "lib-2.0.jar", "lib-2.0.jar")));
            // A 302 to a second server: the token is sent to the configured host but not to the
            // redirect target.
            server.enqueue(new MockResponse().setResponseCode(302).setHeader("Location", elsewhere.url("/moved")));

            ModFile moved = api.resolveModFile(dep("{\"gitlab_host\":\"" + host + "\",\"gitlab_project\":\"grp/lib\",\"gitlab_tag\":\"2.0\"}"));

            assertEquals("lib-2.0.jar", moved.getFileName());
            assertEquals("test-token", server.takeRequest().getHeader("PRIVATE-TOKEN"));
            assertNull(elsewhere.takeRequest().getHeader("PRIVATE-TOKEN"));
        }
    }

    @Test
    void modrinthPicksPrimaryFileAndFiltersLatest() throws Exception {
        // Each version lists a non-primary extra jar before the primary main jar; the format takes
        // the id twice, as %1$s and %2$s.
        String files = "{\"id\":\"%s\",\"files\":[{\"filename\":\"extra-%s.jar\",\"url\":\"https://cdn/extra-%1$s.jar\",\"size\":3},"
                + "{\"filename\":\"main-%2$s.jar\",\"url\":\"https://cdn/main-%2$s.jar\",\"size\":9,\"primary\":true}]}";
        answer(String.format(files, "abc", "abc"));
        answer("[" + String.format(files, "new", "new") + "]");
        ModrinthAPI api = new ModrinthAPI();

        ModFile byId = api.resolveModFile(dep("{\"modrinth_project_id\":\"p\",\"modrinth_version_id\":\"abc\"}"));
        // Without a version id the project's version list is queried, filtered by game version and
        // loader.
        ModFile latest = api.resolveModFile(dep("{\"modrinth_project_id\":\"p\",\"version\":\"1.20.1\",\"modrinth_loader\":\"Forge\"}"));

        assertEquals("main-abc.jar", byId.getFileName());
        assertEquals(9, byId.getFileLength());
        assertEquals("https://cdn/main-new.jar", latest.getDownloadUrl());
        assertEquals("/v2/version/abc", server.takeRequest().getPath());
        RecordedRequest list = server.takeRequest();
        assertEquals("/v2/project/p/version", list.getRequestUrl().encodedPath());
        // Filters are sent as JSON arrays in the query, and the loader Forge goes lower-case.
        assertEquals("[\"1.20.1\"]", list.getRequestUrl().queryParameter("game_versions"));
        assertEquals("[\"forge\"]", list.getRequestUrl().queryParameter("loaders"));
    }

    @Test
    void curseForgeTriesCurseMavenThenTheApi() throws Exception {
        // CurseMaven is tried first with a HEAD request: a 200 with Content-Length 1234 makes the
        // maven URL the result, while a 404 on the second call falls back to the CurseForge API.
        server.enqueue(new MockResponse().setHeader("Content-Length", "1234"));
        server.enqueue(new MockResponse().setResponseCode(404));
        answer("{\"data\":{\"fileName\":\"jei.jar\",\"downloadUrl\":\"https://edge/jei.jar\",\"fileLength\":99}}");
        ModDependency jei = dep("{\"slug\":\"jei\",\"curseforge_id\":238222,\"file_id\":4567}");
        CurseForgeAPI api = new CurseForgeAPI();

        ModFile fromMaven = api.resolveModFile(jei);
        ModFile fromApi = api.resolveModFile(jei);

        // The maven path is built from slug, project id and file id:
        // jei-238222/4567/jei-238222-4567.jar.
        assertEquals(server.url("/maven/curse/maven/jei-238222/4567/jei-238222-4567.jar").toString(), fromMaven.getDownloadUrl());
        assertEquals(1234, fromMaven.getFileLength());
        assertEquals("HEAD", server.takeRequest().getMethod());
        assertEquals("https://edge/jei.jar", fromApi.getDownloadUrl());
        assertEquals(99, fromApi.getFileLength());
        // Skips the second call's HEAD to CurseMaven.
        server.takeRequest();
        assertEquals("/v1/mods/238222/files/4567", server.takeRequest().getPath());
    }
}

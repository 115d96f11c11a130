/*
 * Checks how ModDependency.detectSource picks a download source from fields parsed out of JSON,
 * and how ModFileResolver turns a direct URL or a Maven coordinate into a ModFile, with the Maven
 * case probed by HEAD requests against a MockWebServer.
 */
package org.braretec.downloadbypass.downloader;

import static org.junit.jupiter.api.Assertions.*;

import com.google.gson.Gson;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.braretec.downloadbypass.config.DownloadSource;
import org.braretec.downloadbypass.config.ModDependency;
import org.junit.jupiter.api.Test;

class ModFileResolverTest {
    private static ModDependency dep(String json) {
        return new Gson().fromJson(json, ModDependency.class);
    }

    @Test
    void detectSourcePrefersExplicitThenDirectUrlThenMavenGitLabGitHubModrinthCurseForge() {
        // This string holds fields for every source at once. Each assertion below drops the winner
        // of the one before, so the order of preference shows step by step.
        String all = "\"download_url\":\"https://x/a.jar\",\"maven_repository\":\"r\",\"maven_group_id\":\"g\",\"maven_artifact_id\":\"a\","
                + "\"maven_version\":\"1\",\"gitlab_project\":\"g/p\",\"github_owner\":\"o\",\"github_repo\":\"r\","
                + "\"modrinth_project_id\":\"m\",\"curseforge_id\":1,\"file_id\":2";
        assertEquals(DownloadSource.MODRINTH, dep("{\"source\":\"modrinth\"," + all + "}").detectSource());
        // An unknown source value falls back to detection, where download_url comes first.
        assertEquals(DownloadSource.DIRECT_URL, dep("{\"source\":\"nonsense\"," + all + "}").detectSource());
        // Renaming the download_url key to x removes the URL, since Gson ignores a key with no
        // matching field, so the Maven fields win.
        assertEquals(DownloadSource.MAVEN, dep("{" + all.replace("\"download_url\"", "\"x\"") + "}").detectSource());
        assertEquals(DownloadSource.GITLAB, dep("{\"gitlab_project\":\"g/p\",\"github_owner\":\"o\",\"github_repo\":\"r\"}").detectSource());
        assertEquals(DownloadSource.GITHUB, dep("{\"github_owner\":\"o\",\"github_repo\":\"r\",\"modrinth_project_id\":\"m\"}").detectSource());
        assertEquals(DownloadSource.MODRINTH, dep("{\"modrinth_project_id\":\"m\",\"curseforge_id\":1,\"file_id\":2}").detectSource());
        assertEquals(DownloadSource.CURSEFORGE, dep("{\"curseforge_id\":1,\"file_id\":2}").detectSource());
        // A curseforge_id alone, without file_id, selects no source.
        assertEquals(DownloadSource.AUTO, dep("{\"curseforge_id\":1}").detectSource());
    }

    @Test
    void directUrlNamesTheFileFromItsPath() {
        ModFileResolver resolver = new ModFileResolver();

        ModFile file = resolver.resolve(dep("{\"download_url\":\"https://host/files/My%20Mod-1.0.jar?token=abc#x\"}"));

        // The name is the last path segment, percent-decoded, without the query or the fragment.
        assertEquals("My Mod-1.0.jar", file.getFileName());
        // The URL itself is kept as given, still encoded.
        assertEquals("https://host/files/My%20Mod-1.0.jar?token=abc#x", file.getDownloadUrl());
        assertEquals(-1, file.getFileLength());
        assertNull(resolver.resolve(dep("{\"download_url\":\"ftp://host/mod.jar\"}")));
    }

    @Test
    void mavenArtifactIsProbedWithHead() throws Exception {
        try (MockWebServer repo = new MockWebServer()) {
            // The server uses its answers in order: the first resolve gets the 321-byte answer and
            // the second gets the 404.
            repo.enqueue(new MockResponse().setHeader("Content-Length", "321"));
            repo.enqueue(new MockResponse().setResponseCode(404));
            String coordinates = "\"maven_repository\":\"" + repo.url("/repo") + "\",\"maven_group_id\":\"net.example.mods\","
                    + "\"maven_artifact_id\":\"lib\",\"maven_version\":\"2.1\"";
            ModFileResolver resolver = new ModFileResolver();

            ModFile file = resolver.resolve(dep("{" + coordinates + ",\"maven_classifier\":\"forge\",\"maven_extension\":\"zip\"}"));
            ModFile missing = resolver.resolve(dep("{" + coordinates + "}"));

            // The classifier and extension give artifact-version-classifier.extension.
            assertEquals("lib-2.1-forge.zip", file.getFileName());
            assertEquals(321, file.getFileLength());
            RecordedRequest probe = repo.takeRequest();
            // The group's dots become folders, so net.example.mods is net/example/mods, followed
            // by artifact, version and file name.
            assertEquals("HEAD /repo/net/example/mods/lib/2.1/lib-2.1-forge.zip", probe.getMethod() + " " + probe.getPath());
            // A 404 from the probe makes resolve return null.
            assertNull(missing);
        }
    }
}

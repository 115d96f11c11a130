/*
 * Serves a root folder over the JDK HTTP server and builds JSON answers for GitHub, GitLab,
 * Modrinth and CurseForge API paths from its sub-folders. handle tries api() on the decoded path
 * first, then a file under root, and otherwise answers 404. Links in answers are built from the
 * request's Host header.
 */
package standin;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsExchange;

/**
 * Stand-in for the mod download sites (stubs/): serves a folder as it is (GET and HEAD, with
 * Content-Length), which covers Maven repositories, Curse Maven and direct URLs, and answers the
 * APIs from sub-folders, with the fields that the mod's clients read:
 * <ul>
 * <li>GitHub {@code /repos/{o}/{r}/releases/latest|tags/{tag}|assets/{id}} from {@code github/{o}/{r}/{tag}/};</li>
 * <li>GitLab {@code /api/v4/projects/{group%2Fproject}/releases[/{tag}]} from {@code gitlab/{group}/{project}/{tag}/};</li>
 * <li>Modrinth {@code /v2/version/{id}} and {@code /v2/project/{id}/version} from {@code modrinth/{project}/{version}/};</li>
 * <li>CurseForge {@code /v1/mods/{project}/files/{file}} from {@code curseforge/{project}/{file}/}.</li>
 * </ul>
 * Latest and list order: newest folder first. A GitHub asset's id is a stable number made from its path.
 */
final class ModHosts implements HttpHandler {
    private final Path root;

    ModHosts(Path root) {
        this.root = root;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            String[] path = exchange.getRequestURI().getRawPath().split("/");
            for (int i = 0; i < path.length; i++) path[i] = URLDecoder.decode(path[i], StandardCharsets.UTF_8);
            String query = exchange.getRequestURI().getQuery();
            String base = (exchange instanceof HttpsExchange ? "https://" : "http://") + exchange.getRequestHeaders().getFirst("Host");
            JsonElement answer = api(path, query, base);
            Path file = root.resolve(String.join("/", path).replaceFirst("^/", "")).normalize();
            if (answer != null) {
                SecurityService.send(exchange, 200, answer);
            } else if (file.startsWith(root) && Files.isRegularFile(file)) {
                exchange.getResponseHeaders().set("Content-Length", Long.toString(Files.size(file)));
                if (exchange.getRequestMethod().equals("HEAD")) {
                    exchange.sendResponseHeaders(200, -1);
                } else {
                    exchange.sendResponseHeaders(200, Files.size(file));
                    try (InputStream in = Files.newInputStream(file)) {
                        in.transferTo(exchange.getResponseBody());
                    }
                }
            } else {
                JsonObject notFound = new JsonObject();
                notFound.addProperty("message", "Not Found");
                SecurityService.send(exchange, 404, notFound);
            }
        }
    }

    /** The API answer for this path, or null when it names no API object. */
    private JsonElement api(String[] p, String query, String base) throws IOException {
        int n = p.length;
        if (n == 6 && p[1].equals("repos") && p[4].equals("releases") && p[5].equals("latest")) {
            Path release = newest(root.resolve("github").resolve(p[2]).resolve(p[3]));
            return release != null ? githubRelease(release, base) : null;
        }
        if (n == 7 && p[1].equals("repos") && p[4].equals("releases") && p[5].equals("tags")) {
            return githubRelease(root.resolve("github").resolve(p[2]).resolve(p[3]).resolve(p[6]), base);
        }
        if (n == 7 && p[1].equals("repos") && p[4].equals("releases") && p[5].equals("assets")) {
            for (Path release : folders(root.resolve("github").resolve(p[2]).resolve(p[3]))) {
                for (Path asset : files(release)) {
                    if (Long.toString(assetId(asset)).equals(p[6])) return githubAsset(asset, base);
                }
            }
            return null;
        }
        if (n >= 6 && p[1].equals("api") && p[2].equals("v4") && p[3].equals("projects") && p[5].equals("releases")) {
            Path project = root.resolve("gitlab").resolve(p[4]);
            if (n == 7) return gitlabRelease(project.resolve(p[6]), base);
            JsonArray releases = new JsonArray();
            for (Path release : folders(project)) releases.add(gitlabRelease(release, base));
            return Files.isDirectory(project) ? releases : null;
        }
        if (n == 4 && p[1].equals("v2") && p[2].equals("version")) {
            for (Path project : folders(root.resolve("modrinth"))) {
                if (Files.isDirectory(project.resolve(p[3]))) return modrinthVersion(project.resolve(p[3]), base);
            }
            return null;
        }
        if (n == 5 && p[1].equals("v2") && p[2].equals("project") && p[4].equals("version")) {
            Path project = root.resolve("modrinth").resolve(p[3]);
            List<String> filters = new ArrayList<>();
            if (query != null) {
                // e.g. game_versions=["1.20.1"]&loaders=["forge"]: each value must appear in a file name
                for (String param : query.split("&")) filters.add(param.replaceFirst("^[^=]*=", "").replaceAll("[\\[\\]\"]", ""));
            }
            JsonArray versions = new JsonArray();
            for (Path version : folders(project)) {
                // Unlike Modrinth, which filters on each version's listed game versions and
                // loaders, this keeps a folder when every query value appears as text inside one
                // of its file names.
                boolean keep = filters.stream().allMatch(value -> files(version).stream().anyMatch(f -> f.getFileName().toString().contains(value)));
                if (keep) versions.add(modrinthVersion(version, base));
            }
            return Files.isDirectory(project) ? versions : null;
        }
        if (n == 6 && p[1].equals("v1") && p[2].equals("mods") && p[4].equals("files")) {
            List<Path> files = files(root.resolve("curseforge").resolve(p[3]).resolve(p[5]));
            if (files.isEmpty()) return null;
            JsonObject data = new JsonObject();
            data.addProperty("id", Integer.parseInt(p[5]));
            // The CurseForge file answer here holds only id, fileName, downloadUrl and fileLength,
            // far fewer fields than the real API returns.
            data.addProperty("fileName", files.get(0).getFileName().toString());
            data.addProperty("downloadUrl", url(base, files.get(0)));
            data.addProperty("fileLength", Files.size(files.get(0)));
            JsonObject answer = new JsonObject();
            answer.add("data", data);
            return answer;
        }
        return null;
    }

    private JsonObject githubRelease(Path release, String base) throws IOException {
        if (!Files.isDirectory(release)) return null;
        JsonArray assets = new JsonArray();
        for (Path asset : files(release)) assets.add(githubAsset(asset, base));
        JsonObject answer = new JsonObject();
        answer.addProperty("tag_name", release.getFileName().toString());
        answer.add("assets", assets);
        return answer;
    }

    private JsonObject githubAsset(Path asset, String base) throws IOException {
        JsonObject answer = new JsonObject();
        answer.addProperty("id", assetId(asset));
        answer.addProperty("name", asset.getFileName().toString());
        answer.addProperty("size", Files.size(asset));
        answer.addProperty("browser_download_url", url(base, asset));
        return answer;
    }

    private JsonObject gitlabRelease(Path release, String base) {
        if (!Files.isDirectory(release)) return null;
        JsonArray links = new JsonArray();
        for (Path asset : files(release)) {
            JsonObject link = new JsonObject();
            link.addProperty("name", asset.getFileName().toString());
            link.addProperty("url", url(base, asset));
            links.add(link);
        }
        JsonObject assets = new JsonObject();
        assets.add("links", links);
        JsonObject answer = new JsonObject();
        answer.addProperty("tag_name", release.getFileName().toString());
        answer.add("assets", assets);
        return answer;
    }

    /** The first file, by name, is the primary one. */
    private JsonObject modrinthVersion(Path version, String base) throws IOException {
        JsonArray files = new JsonArray();
        for (Path file : files(version)) {
            JsonObject entry = new JsonObject();
            entry.addProperty("filename", file.getFileName().toString());
            entry.addProperty("url", url(base, file));
            entry.addProperty("size", Files.size(file));
            // Here the primary file is the first one by name, while Modrinth takes the flag stored
            // with each file.
            entry.addProperty("primary", files.size() == 0);
            files.add(entry);
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("id", version.getFileName().toString());
        answer.add("files", files);
        return answer;
    }

    private String url(String base, Path file) {
        return base + "/" + root.relativize(file).toString().replace('\\', '/');
    }

    private long assetId(Path asset) {
        // Asset ids here are the path's hash with the sign bit cleared, not ids issued by GitHub.
        return root.relativize(asset).toString().replace('\\', '/').hashCode() & 0x7fffffffL;
    }

    /** Sub-folders, newest first. */
    private static List<Path> folders(Path dir) {
        if (!Files.isDirectory(dir)) return List.of();
        try (Stream<Path> list = Files.list(dir)) {
            return list.filter(Files::isDirectory)
                    .sorted(Comparator.comparing((Path d) -> d.toFile().lastModified()).reversed())
                    .toList();
        } catch (IOException e) {
            return List.of();
        }
    }

    /** Files, by name. */
    private static List<Path> files(Path dir) {
        if (!Files.isDirectory(dir)) return List.of();
        try (Stream<Path> list = Files.list(dir)) {
            return list.filter(Files::isRegularFile).sorted().toList();
        } catch (IOException e) {
            return List.of();
        }
    }

    private static Path newest(Path dir) {
        List<Path> folders = folders(dir);
        return folders.isEmpty() ? null : folders.get(0);
    }

    void printGitHubAssets() {
        for (Path owner : folders(root.resolve("github"))) {
            for (Path repo : folders(owner)) {
                for (Path release : folders(repo)) {
                    for (Path asset : files(release)) {
                        System.out.println("GitHub asset " + assetId(asset) + ": " + root.relativize(asset));
                    }
                }
            }
        }
    }
}

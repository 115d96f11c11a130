/*
 * Turns a ModDependency into a ModFile by asking the dependency for its source and sending it to
 * the matching per-source resolver. Each resolver checks that the fields it needs are present and
 * then calls one of five API clients, which are created once in the constructor. Any other source
 * value goes to resolveAuto, which tries every source whose fields are set and returns the first
 * non-null result. A direct URL needs no API call, because its file name is cut from the URL's
 * last path segment. Every failure, including an exception thrown by a resolver, ends in null
 * rather than a thrown error.
 */
package org.braretec.downloadbypass.downloader;

import java.net.URLDecoder;

import org.braretec.downloadbypass.Downloadbypass;
import org.braretec.downloadbypass.config.DownloadSource;
import org.braretec.downloadbypass.config.ModDependency;

/**
 * Orchestrates mod file resolution across multiple download sources.
 * Uses CurseForge API, GitHub Releases API, GitLab API, Modrinth API, or Maven repository to resolve mod download URLs.
 */
public class ModFileResolver {

    /**
     * Each client is built once per resolver and reused by every resolve call; the getters at the
     * end return these same instances.
     */
    private final CurseForgeAPI curseForgeAPI;
    private final GitHubAPI githubAPI;
    private final GitLabAPI gitlabAPI;
    private final ModrinthAPI modrinthAPI;
    private final MavenAPI mavenAPI;

    public ModFileResolver() {
        this.curseForgeAPI = new CurseForgeAPI();
        this.githubAPI = new GitHubAPI();
        this.gitlabAPI = new GitLabAPI();
        this.modrinthAPI = new ModrinthAPI();
        this.mavenAPI = new MavenAPI();
    }

    /**
     * Resolve a mod dependency to a ModFile based on its source.
     * Returns the ModFile with download URL if successful, null otherwise.
     */
    public ModFile resolve(ModDependency dep) {
        // A null dependency is rejected here, so the per-source resolvers below can call
        // dependency getters without their own null checks.
        if (dep == null) {
            Downloadbypass.LOGGER.error("[EXTERNAL-MODS] Cannot resolve null dependency");
            return null;
        }

        // Only the detected source is tried: if its resolver returns null, no other source is
        // attempted, unlike in resolveAuto.
        DownloadSource source = dep.detectSource();
        Downloadbypass.LOGGER.info("[EXTERNAL-MODS] Resolving {} from source: {}", dep.getName(), source);
        
        // Any exception from an API client or getter is caught, logged with its stack trace, and
        // turned into null, so resolve does not throw for resolution errors.
        try {
            return switch (source) {
                case CURSEFORGE -> resolveCurseForge(dep);
                case GITHUB -> resolveGitHub(dep);
                case GITLAB -> resolveGitLab(dep);
                case MODRINTH -> resolveModrinth(dep);
                case MAVEN -> resolveMaven(dep);
                case DIRECT_URL -> resolveDirectUrl(dep);
                default -> resolveAuto(dep);
            };
        } catch (Exception e) {
            Downloadbypass.LOGGER.error("[EXTERNAL-MODS] Error resolving {}: {}", dep.getName(), e.getMessage(), e);
            return null;
        }
    }

    /**
     * Resolve from CurseForge source.
     */
    private ModFile resolveCurseForge(ModDependency dep) {
        // Both ids must be non-null; if either is missing, null is returned before any CurseForge
        // request is made.
        if (dep.getCurseforgeId() == null || dep.getFileId() == null) {
            Downloadbypass.LOGGER.warn("[EXTERNAL-MODS] CurseForge source requires curseforge_id and file_id for {}", dep.getName());
            return null;
        }
        
        ModFile result = curseForgeAPI.resolveModFile(dep);
        if (result != null) {
            Downloadbypass.LOGGER.info("[EXTERNAL-MODS] Resolved {} from CurseForge: {}", dep.getName(), result.getDownloadUrl());
        }
        return result;
    }

    /**
     * Resolve from GitHub source.
     */
    private ModFile resolveGitHub(ModDependency dep) {
        // Blank values are rejected as well as null ones; resolveAuto relies on this, because it
        // only tests for null and then falls through to the next source when this returns null.
        if (dep.getGithubOwner() == null || dep.getGithubOwner().isBlank() ||
            dep.getGithubRepo() == null || dep.getGithubRepo().isBlank()) {
            Downloadbypass.LOGGER.warn("[EXTERNAL-MODS] GitHub source requires github_owner and github_repo for {}", dep.getName());
            return null;
        }
        
        ModFile result = githubAPI.resolveModFile(dep);
        if (result != null) {
            Downloadbypass.LOGGER.info("[EXTERNAL-MODS] Resolved {} from GitHub: {}", dep.getName(), result.getDownloadUrl());
        }
        return result;
    }

    /**
     * Resolve from GitLab source.
     */
    private ModFile resolveGitLab(ModDependency dep) {
        // A null or blank project returns null without contacting GitLab.
        if (dep.getGitlabProject() == null || dep.getGitlabProject().isBlank()) {
            Downloadbypass.LOGGER.warn("[EXTERNAL-MODS] GitLab source requires gitlab_project for {}", dep.getName());
            return null;
        }
        
        ModFile result = gitlabAPI.resolveModFile(dep);
        if (result != null) {
            Downloadbypass.LOGGER.info("[EXTERNAL-MODS] Resolved {} from GitLab: {}", dep.getName(), result.getDownloadUrl());
        }
        return result;
    }

    /**
     * Resolve from Modrinth source.
     */
    private ModFile resolveModrinth(ModDependency dep) {
        // A null or blank project id returns null without contacting Modrinth.
        if (dep.getModrinthProjectId() == null || dep.getModrinthProjectId().isBlank()) {
            Downloadbypass.LOGGER.warn("[EXTERNAL-MODS] Modrinth source requires modrinth_project_id for {}", dep.getName());
            return null;
        }
        
        ModFile result = modrinthAPI.resolveModFile(dep);
        if (result != null) {
            Downloadbypass.LOGGER.info("[EXTERNAL-MODS] Resolved {} from Modrinth: {}", dep.getName(), result.getDownloadUrl());
        }
        return result;
    }
    
    /**
     * Resolve from Maven source.
     */
    private ModFile resolveMaven(ModDependency dep) {
        // Only null is tested here, so blank coordinates are still passed on to MavenAPI.
        if (dep.getMavenRepository() == null || dep.getMavenGroupId() == null || 
            dep.getMavenArtifactId() == null || dep.getMavenVersion() == null) {
            Downloadbypass.LOGGER.warn("[EXTERNAL-MODS] Maven source requires maven_repository, maven_group_id, maven_artifact_id, and maven_version for {}", dep.getName());
            return null;
        }
        
        ModFile result = mavenAPI.resolveModFile(dep);
        if (result != null) {
            Downloadbypass.LOGGER.info("[EXTERNAL-MODS] Resolved {} from Maven: {}", dep.getName(), result.getDownloadUrl());
        }
        return result;
    }
    
    /**
     * Resolve direct URL source.
     */
    private ModFile resolveDirectUrl(ModDependency dep) {
        if (dep.getDownloadUrl() == null || dep.getDownloadUrl().isBlank()) {
            Downloadbypass.LOGGER.warn("[EXTERNAL-MODS] Direct URL source requires download_url for {}", dep.getName());
            return null;
        }
        
        String url = dep.getDownloadUrl();
        
        // Validate URL format
        if (!url.startsWith("http://") && !url.startsWith("https://")) {
            Downloadbypass.LOGGER.error("[EXTERNAL-MODS] Invalid download URL for {}: {}", dep.getName(), url);
            return null;
        }
        
        // Extract file name from URL or use slug
        String fileName = extractFileNameFromUrl(url);
        // An empty name, for example from a URL ending in a slash, falls back to the slug plus
        // .jar (slug mymod gives mymod.jar), or to mod.jar when there is no slug.
        if (fileName == null || fileName.isBlank()) {
            fileName = dep.getSlug() != null ? dep.getSlug() + ".jar" : "mod.jar";
        }
        
        // A size of -1 marks it as unknown; verify in ModDownloader checks the size only when it
        // is above zero.
        ModFile result = new ModFile(fileName, url, -1L);  // Size unknown for direct URLs
        Downloadbypass.LOGGER.info("[EXTERNAL-MODS] Resolved {} from direct URL: {}", dep.getName(), url);
        return result;
    }
    
    /**
     * Auto-resolution: try multiple sources in priority order.
     * Priority: DIRECT_URL > MAVEN > GITLAB > GITHUB > MODRINTH > CURSEFORGE
     */
    private ModFile resolveAuto(ModDependency dep) {
        // A source that returns null, whether from missing data or a failed API call, lets the
        // next one be tried. Exceptions are not caught here, so one of them ends the whole search
        // in resolve's catch.
        Downloadbypass.LOGGER.info("[EXTERNAL-MODS] Auto-resolving {} - trying all available sources", dep.getName());
        
        // Try Direct URL first (no API calls)
        if (dep.getDownloadUrl() != null && !dep.getDownloadUrl().isBlank()) {
            ModFile result = resolveDirectUrl(dep);
            if (result != null) return result;
        }
        
        // Try Maven
        if (dep.getMavenRepository() != null && dep.getMavenGroupId() != null && 
            dep.getMavenArtifactId() != null && dep.getMavenVersion() != null) {
            ModFile result = resolveMaven(dep);
            if (result != null) return result;
        }
        
        // Try GitLab
        if (dep.getGitlabProject() != null && !dep.getGitlabProject().isBlank()) {
            ModFile result = resolveGitLab(dep);
            if (result != null) return result;
        }
        
        // Try GitHub
        if (dep.getGithubOwner() != null && dep.getGithubRepo() != null) {
            // Only null is tested here, so a blank owner or repo still enters resolveGitHub, which
            // logs a warning and returns null, and the search goes on.
            ModFile result = resolveGitHub(dep);
            if (result != null) return result;
        }
        
        // Try Modrinth
        if (dep.getModrinthProjectId() != null && !dep.getModrinthProjectId().isBlank()) {
            ModFile result = resolveModrinth(dep);
            if (result != null) return result;
        }
        
        // Try CurseForge last
        if (dep.getCurseforgeId() != null && dep.getFileId() != null) {
            ModFile result = resolveCurseForge(dep);
            if (result != null) return result;
        }
        
        Downloadbypass.LOGGER.error("[EXTERNAL-MODS] Could not resolve {} from any source", dep.getName());
        return null;
    }
    
    /**
     * Extract file name from a URL.
     */
    private String extractFileNameFromUrl(String url) {
        // Returns the last path segment after the query and fragment are removed, or null when
        // there is none.
        if (url == null || url.isBlank()) return null;
        
        try {
            // Remove query parameters and fragments
            int queryIndex = url.indexOf('?');
            // The test is index > 0, so a '?' at index 0 is kept. For a URL whose path ends in
            // /files/mymod-1.2.jar?token=x, this cuts off ?token=x and the path then ends in
            // mymod-1.2.jar.
            if (queryIndex > 0) url = url.substring(0, queryIndex);
            
            int fragmentIndex = url.indexOf('#');
            // The fragment is cut after the query, so a '#' that sat inside the query has already
            // been removed along with it.
            if (fragmentIndex > 0) url = url.substring(0, fragmentIndex);
            
            // Get last path component
            int lastSlash = url.lastIndexOf('/');
            // A trailing slash leaves an empty segment, and a URL with no slash gives lastSlash
            // -1; both fail this test and return null. For the example above, the name becomes
            // mymod-1.2.jar.
            if (lastSlash >= 0 && lastSlash < url.length() - 1) {
                String fileName = url.substring(lastSlash + 1);
                
                // URL decode if needed
                try {
                    // Percent escapes are decoded, for example "my%20mod.jar" becomes "my
                    // mod.jar", and a "+" stays a plus; on a decoding error the raw segment is kept.
                    fileName = URLDecoder.decode(fileName.replace("+", "%2B"), "UTF-8");
                } catch (Exception ignored) {}
                
                return fileName;
            }
        } catch (Exception e) {
            // A failure while slicing is logged only at debug level and gives null, which
            // resolveDirectUrl replaces with the slug-based name.
            Downloadbypass.LOGGER.debug("[EXTERNAL-MODS] Failed to extract filename from URL: {}", url);
        }
        
        return null;
    }

    /**
     * Get the underlying CurseForge API.
     */
    public CurseForgeAPI getCurseForgeAPI() {
        // These getters return the instances built in the constructor, not new clients.
        return curseForgeAPI;
    }

    /**
     * Get the underlying GitHub API.
     */
    public GitHubAPI getGitHubAPI() {
        return githubAPI;
    }

    /**
     * Get the underlying GitLab API.
     */
    public GitLabAPI getGitLabAPI() {
        return gitlabAPI;
    }

    /**
     * Get the underlying Modrinth API.
     */
    public ModrinthAPI getModrinthAPI() {
        return modrinthAPI;
    }
    
    /**
     * Get the underlying Maven API.
     */
    public MavenAPI getMavenAPI() {
        return mavenAPI;
    }
}

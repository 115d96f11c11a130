/*
 * Holds one mod entry as Gson reads it. Each field maps to a snake_case JSON key and may be null,
 * so boxed types keep "absent" apart from zero or false. Most getters return the raw value. The
 * exceptions are isRequired, which turns the flag into a plain boolean, and getSource, which turns
 * the source text into a DownloadSource. detectSource builds on getSource. It honours an explicit
 * source first, then infers one from whichever group of source-specific fields is filled in.
 */
package org.braretec.downloadbypass.config;

import java.util.Locale;

import com.google.gson.annotations.SerializedName;

/**
 * Mod dependency configuration model.
 */
public class ModDependency {
    @SerializedName("name") private String name;
    @SerializedName("slug") private String slug;
    @SerializedName("curseforge_id") private Integer curseforgeId;
    @SerializedName("version") private String version;
    @SerializedName("required") private Boolean required;
    @SerializedName("reason") private String reason;
    @SerializedName("file_id") private Integer fileId;
    @SerializedName("md5_hash") private String md5Hash;
    @SerializedName("sha256_hash") private String sha256Hash;
    @SerializedName("size_bytes") private Long sizeBytes;
    @SerializedName("source") private String source;
    @SerializedName("download_url") private String downloadUrl;
    @SerializedName("github_owner") private String githubOwner;
    @SerializedName("github_repo") private String githubRepo;
    @SerializedName("github_tag") private String githubTag;
    @SerializedName("github_asset_id") private Long githubAssetId;
    @SerializedName("github_asset_pattern") private String githubAssetPattern;
    @SerializedName("modrinth_project_id") private String modrinthProjectId;
    @SerializedName("modrinth_version_id") private String modrinthVersionId;
    @SerializedName("modrinth_loader") private String modrinthLoader;
    @SerializedName("maven_repository") private String mavenRepository;
    @SerializedName("maven_group_id") private String mavenGroupId;
    @SerializedName("maven_artifact_id") private String mavenArtifactId;
    @SerializedName("maven_version") private String mavenVersion;
    @SerializedName("maven_classifier") private String mavenClassifier;
    @SerializedName("maven_extension") private String mavenExtension;
    @SerializedName("gitlab_host") private String gitlabHost;
    @SerializedName("gitlab_project") private String gitlabProject;
    @SerializedName("gitlab_tag") private String gitlabTag;
    @SerializedName("gitlab_asset_pattern") private String gitlabAssetPattern;

    public String getName() { return name; }
    public String getSlug() { return slug; }
    public Integer getCurseforgeId() { return curseforgeId; }
    public String getVersion() { return version; }
    /**
     * A missing or null required key counts as false, so only an explicit true marks the mod as
     * required.
     */
    public boolean isRequired() { return required != null && required; }
    public String getReason() { return reason; }
    public Integer getFileId() { return fileId; }
    public String getMd5Hash() { return md5Hash; }
    public String getSha256Hash() { return sha256Hash; }
    public Long getSizeBytes() { return sizeBytes; }
    public DownloadSource getSource() {
        // Blank or missing source text means AUTO. The lookup is case-insensitive under the root
        // locale, so "github" and "GitHub" both give GITHUB. Unknown text such as "sourceforge"
        // also falls back to AUTO instead of throwing.
        if (source == null || source.isBlank()) return DownloadSource.AUTO;
        try {
            return DownloadSource.valueOf(source.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException ex) {
            return DownloadSource.AUTO;
        }
    }
    public String getDownloadUrl() { return downloadUrl; }
    public String getGithubOwner() { return githubOwner; }
    public String getGithubRepo() { return githubRepo; }
    public String getGithubTag() { return githubTag; }
    public Long getGithubAssetId() { return githubAssetId; }
    public String getGithubAssetPattern() { return githubAssetPattern; }
    public String getModrinthProjectId() { return modrinthProjectId; }
    public String getModrinthVersionId() { return modrinthVersionId; }
    public String getModrinthLoader() { return modrinthLoader; }
    public String getMavenRepository() { return mavenRepository; }
    public String getMavenGroupId() { return mavenGroupId; }
    public String getMavenArtifactId() { return mavenArtifactId; }
    public String getMavenVersion() { return mavenVersion; }
    public String getMavenClassifier() { return mavenClassifier; }
    public String getMavenExtension() { return mavenExtension; }
    public String getGitlabHost() { return gitlabHost; }
    public String getGitlabProject() { return gitlabProject; }
    public String getGitlabTag() { return gitlabTag; }
    public String getGitlabAssetPattern() { return gitlabAssetPattern; }
    /**
     * The checks run in a fixed priority and the first complete group wins. For example, an entry
     * with both download_url and github_owner/github_repo resolves to DIRECT_URL. Returning AUTO
     * means no group was complete.
     */
    public DownloadSource detectSource() {
        DownloadSource explicitSource = getSource();
        // An explicit source is returned even when the fields it needs are missing, so callers
        // must still check them.
        if (explicitSource != DownloadSource.AUTO) {
            return explicitSource;
        }
        if (downloadUrl != null && !downloadUrl.isBlank()) {
            return DownloadSource.DIRECT_URL;
        }
        // All four Maven coordinates must be non-null, but unlike the other checks, blank strings
        // pass here. Classifier and extension are not required.
        if (mavenRepository != null && mavenGroupId != null && mavenArtifactId != null && mavenVersion != null) {
            return DownloadSource.MAVEN;
        }
        // Only the project must be non-blank. Host, tag and asset pattern may still be null.
        if (gitlabProject != null && !gitlabProject.isBlank()) {
            return DownloadSource.GITLAB;
        }
        // Owner and repo must both be non-blank. Tag, asset id and asset pattern are optional.
        if (githubOwner != null && !githubOwner.isBlank() && githubRepo != null && !githubRepo.isBlank()) {
            return DownloadSource.GITHUB;
        }
        if (modrinthProjectId != null && !modrinthProjectId.isBlank()) {
            return DownloadSource.MODRINTH;
        }
        // Both numeric ids are required. The slug is not checked here.
        if (curseforgeId != null && fileId != null) {
            return DownloadSource.CURSEFORGE;
        }
        return DownloadSource.AUTO;
    }
}

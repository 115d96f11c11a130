package org.braretec.downloadbypass.config;

/**
 * Download sources supported by the installer/downloader pipeline.
 */
public enum DownloadSource {
    CURSEFORGE,
    GITHUB,
    GITLAB,
    MODRINTH,
    MAVEN,
    DIRECT_URL,
    /**
     * Means no source was named or the name was not recognised; detectSource picks one from the
     * other fields.
     */
    AUTO
}

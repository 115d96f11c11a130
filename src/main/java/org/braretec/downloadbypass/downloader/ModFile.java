package org.braretec.downloadbypass.downloader;

/**
 * A resolved mod file: its name in mods/, where to download it, and its size (-1 when unknown).
 */
public class ModFile {
    /**
     * The length is -1 when unknown. SecureDownloadClient sends it as the scan size only when the
     * dependency has no size_bytes.
     */
    private final String fileName;
    private final String downloadUrl;
    private final long fileLength;

    public ModFile(String fileName, String downloadUrl, long fileLength) {
        this.fileName = fileName;
        this.downloadUrl = downloadUrl;
        this.fileLength = fileLength;
    }

    public String getFileName() { return fileName; }
    public String getDownloadUrl() { return downloadUrl; }
    public long getFileLength() { return fileLength; }
}

package org.braretec.downloadbypass.downloader;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import okio.BufferedSink;
import okio.Okio;

import org.braretec.downloadbypass.Downloadbypass;
import org.braretec.downloadbypass.util.HashUtil;

/**
 * Downloads a URL into a ".part" file next to the destination and moves it over the destination
 * only after the whole body has been written, so a failed run never leaves a truncated file under
 * the final name.
 */
public class ModDownloader {
    private final OkHttpClient client;
    private static final int MAX_RETRIES = 3;
    private static final long INITIAL_BACKOFF_MS = 1000L;
    
    // Configuration: enable HTTP Range requests for resumable downloads
    private boolean resumeSupport = true;

    public ModDownloader() {
        this.client = new OkHttpClient.Builder()
                .connectTimeout(30, TimeUnit.SECONDS)
                .readTimeout(60, TimeUnit.SECONDS)
                .writeTimeout(60, TimeUnit.SECONDS)
                .build();
    }
    
    /**
     * Set whether to use HTTP Range requests for resuming partial downloads.
     * Default: true
     */
    public void setResumeSupport(boolean enabled) {
        this.resumeSupport = enabled;
    }

    /**
     * Download a file from URL to destination path with progress tracking and retry logic.
     * Uses HTTP Range requests when resumeSupport is enabled to resume partial downloads.
     */
    public boolean downloadTo(String url, Path destination, Consumer<Double> progressCallback) {
        // Uses whatever resumeSupport holds at call time, so toggling it affects later calls only.
        return downloadTo(url, destination, progressCallback, resumeSupport);
    }
    
    /**
     * Download a file from URL to destination path with progress tracking, retry logic, and optional resume.
     * 
     * @param url The URL to download from
     * @param destination The destination file path
     * @param progressCallback Optional callback for progress updates (0.0-1.0)
     * @param useResume Whether to use HTTP Range requests for resume
     * @return true if download succeeded
     */
    public boolean downloadTo(String url, Path destination, Consumer<Double> progressCallback, boolean useResume) {
        long backoffMs = INITIAL_BACKOFF_MS;
        // The partial file sits in the same directory as the destination, for example "foo.jar"
        // becomes "foo.jar.part".
        final Path tempFile = destination.resolveSibling(destination.getFileName() + ".part");
        
        for (int attempt = 1; attempt <= MAX_RETRIES; attempt++) {
            // Recomputed on every attempt from the size of the partial file, so a failed attempt
            // that wrote some bytes is resumed from where it stopped.
            long resumeOffset = 0;
            
            // Check for existing partial file
            if (useResume && Files.exists(tempFile)) {
                try {
                    resumeOffset = Files.size(tempFile);
                    if (resumeOffset > 0) {
                        Downloadbypass.LOGGER.info("[EXTERNAL-MODS] Resuming download from {} bytes", resumeOffset);
                    }
                } catch (IOException e) {
                    Downloadbypass.LOGGER.warn("[EXTERNAL-MODS] Could not read partial file size: {}", e.getMessage());
                    // An unreadable size falls back to a full request rather than guessing an
                    // offset.
                    resumeOffset = 0;
                }
            }
            
            Request.Builder requestBuilder = new Request.Builder()
                    .url(url)
                    .get()
                    .header("User-Agent", "downloadbypass/1.0 (Minecraft 1.20.1)");
            
            // Add Range header for resume
            if (resumeOffset > 0) {
                // Open-ended range, for example "bytes=4096-" asks for everything from byte 4096
                // to the end.
                requestBuilder.header("Range", "bytes=" + resumeOffset + "-");
            }
            
            Request request = requestBuilder.build();

            Call call = client.newCall(request);
            try (Response response = call.execute()) {
                int code = response.code();
                boolean isPartial = (code == 206); // 206 Partial Content
                boolean isFull = (code == 200);
                
                if ((isFull || isPartial) && response.body() != null) {
                    long contentLength = response.body().contentLength();
                    // contentLength is -1 when unknown, which makes totalLength at most
                    // resumeOffset, so progress is then clamped to 1.0 or suppressed when
                    // totalLength is not positive.
                    long totalLength = resumeOffset + contentLength;
                    
                    Files.createDirectories(destination.getParent());
                    
                    // A 200 reply carries the whole file even when a range was sent, so the
                    // partial file is overwritten instead of appended to; only a 206 after a
                    // nonzero offset appends.
                    boolean appending = isPartial && resumeOffset > 0;
                    
                    try (InputStream in = response.body().byteStream();
                         BufferedSink sink = appending 
                             ? Okio.buffer(Okio.appendingSink(tempFile.toFile()))
                             : Okio.buffer(Okio.sink(tempFile))) {
                        
                        byte[] buffer = new byte[8192];
                        int read;
                        long total = resumeOffset;
                        
                        while ((read = in.read(buffer)) != -1) {
                            sink.write(buffer, 0, read);
                            total += read;
                            
                            if (progressCallback != null && totalLength > 0) {
                                // Clamped to 0.0 to 1.0 because the server may send more bytes
                                // than it announced.
                                double progress = Math.max(0.0, Math.min(1.0, total / (double) totalLength));
                                progressCallback.accept(progress);
                            }
                        }
                        
                        sink.flush();
                    }
                    
                    // Replace the final file with the completed download
                    Files.deleteIfExists(destination);
                    // Delete first because Files.move without REPLACE_EXISTING fails when the
                    // target exists.
                    Files.move(tempFile, destination);
                    Downloadbypass.LOGGER.info("[EXTERNAL-MODS] Download completed: {}", destination.getFileName());
                    return true;
                } else {
                    Downloadbypass.LOGGER.warn("[EXTERNAL-MODS] Download failed (attempt {}/{}): {} {}", 
                        attempt, MAX_RETRIES, code, response.message());
                    
                    // If server doesn't support Range, delete partial and retry fresh without waiting;
                    // a server error keeps the partial file for the next attempt, after the backoff
                    if (code == 416 || (resumeOffset > 0 && !isPartial && code < 500)) {
                        Downloadbypass.LOGGER.info("[EXTERNAL-MODS] Server doesn't support resume, restarting download");
                        try { Files.deleteIfExists(tempFile); } catch (IOException ignored) {}
                        resumeOffset = 0;
                        // Skips the backoff sleep below.
                        continue;
                    }
                }
            } catch (IOException e) {
                Downloadbypass.LOGGER.warn("[EXTERNAL-MODS] Download IO error (attempt {}/{}): {}", 
                    attempt, MAX_RETRIES, e.getMessage());
                
                // On error, if resume is enabled, keep partial file for next attempt
                // If resume disabled, delete partial
                if (!useResume) {
                    try { Files.deleteIfExists(tempFile); } catch (IOException ignored) {}
                }
            }

            // Exponential backoff before retry
            if (attempt < MAX_RETRIES) {
                try {
                    Thread.sleep(backoffMs);
                } catch (InterruptedException e) {
                    // Cancelled: keep the interrupt for the caller and stop retrying
                    Thread.currentThread().interrupt();
                    break;
                }
                // Delays run 1000 ms then 2000 ms; the cap of 8000 ms is not reached with three
                // attempts.
                backoffMs = Math.min(backoffMs * 2, 8000L);
            }
        }
        
        // Cleanup partial file on total failure
        try { Files.deleteIfExists(tempFile); } catch (IOException ignored) {}
        Downloadbypass.LOGGER.error("[EXTERNAL-MODS] Exhausted retries for {}", destination.getFileName());
        return false;
    }

    /**
     * Verify downloaded file against expected size and hashes.
     * Priority: size first (if provided), then SHA-256, then MD5. Only fails if a provided check mismatches.
     */
    public boolean verify(Path file, Long expectedSize, String expectedMd5, String expectedSha256) {
        try {
            // Size check (if available)
            if (expectedSize != null && expectedSize > 0) {
                long actualSize = Files.size(file);
                if (actualSize != expectedSize) {
                    Downloadbypass.LOGGER.error("[EXTERNAL-MODS] Size mismatch for {}. Expected {}, got {}", 
                        file.getFileName(), expectedSize, actualSize);
                    return false;
                }
            }
            // SHA-256 check (if available)
            if (expectedSha256 != null && !expectedSha256.isBlank()) {
                boolean ok = HashUtil.matchesSha256(file, expectedSha256);
                if (!ok) {
                    Downloadbypass.LOGGER.error("[EXTERNAL-MODS] SHA-256 mismatch for {}", file.getFileName());
                    return false;
                }
                return true;
            }
            // MD5 check (if available)
            if (expectedMd5 != null && !expectedMd5.isBlank()) {
                boolean ok = HashUtil.matchesMd5(file, expectedMd5);
                if (!ok) {
                    Downloadbypass.LOGGER.error("[EXTERNAL-MODS] MD5 mismatch for {}", file.getFileName());
                    return false;
                }
                return true;
            }
            // Nothing to verify => accept
            return true;
        } catch (IOException e) {
            Downloadbypass.LOGGER.error("[EXTERNAL-MODS] Verification IO error: {}", e.getMessage());
            return false;
        }
    }
}

/*
 * Streams a file through a MessageDigest in 8 KiB chunks and returns the digest as lower-case hex,
 * used to identify a file by SHA-256 and to compare a file against an expected SHA-256 or MD5
 * string. The match methods turn IO failures and a null expected value into false.
 */
package org.braretec.downloadbypass.util;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

/**
 * File hashes as lower-case hex. The match methods never throw, since they run inside stream
 * lambdas: an unreadable file simply does not match.
 */
public final class HashUtil {
    private HashUtil() {}

    public static String sha256(Path file) throws IOException {
        return hash(file, "SHA-256");
    }

    public static boolean matchesSha256(Path file, String expected) {
        return matches(file, "SHA-256", expected);
    }

    public static boolean matchesMd5(Path file, String expected) {
        return matches(file, "MD5", expected);
    }

    private static boolean matches(Path file, String algorithm, String expected) {
        try {
            // The expected value is trimmed and compared ignoring case, so an upper-case hash with
            // a trailing newline still matches.
            return expected != null && hash(file, algorithm).equalsIgnoreCase(expected.trim());
        } catch (IOException e) {
            return false;
        }
    }

    private static String hash(Path file, String algorithm) throws IOException {
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance(algorithm);
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-256 and MD5, so this is not expected for the
            // algorithms used here.
            throw new IllegalStateException(e);
        }
        try (InputStream in = Files.newInputStream(file)) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                digest.update(buffer, 0, read);
            }
        }
        return HexFormat.of().formatHex(digest.digest());
    }
}

package org.braretec.downloadbypass.util;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

/**
 * A random id created once per game folder; only its SHA-256 leaves the machine.
 */
public final class DeviceIdentity {
    private static final String ID_FILE = "downloadbypass-device-id";

    private DeviceIdentity() {}

    /**
     * Synchronized so that two callers in this JVM cannot both create the file and return
     * different ids.
     */
    public static synchronized String getOrCreateDeviceId(Path configDir) throws IOException {
        Path idFile = configDir.resolve(ID_FILE);
        if (!Files.exists(idFile)) {
            Files.createDirectories(configDir);
            Files.writeString(idFile, UUID.randomUUID().toString());
        }
        // Hashes the file's bytes, so the same file always yields the same id and the raw UUID is
        // never returned.
        return HashUtil.sha256(idFile);
    }
}

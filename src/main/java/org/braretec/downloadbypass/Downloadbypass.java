package org.braretec.downloadbypass;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Common entry for the Downloadbypass mod.
 */
public final class Downloadbypass {
    /**
     * Used both as the logger name and as the mod identifier, so changing it renames the log
     * category too.
     */
    public static final String MOD_ID = "downloadbypass";
    public static final Logger LOGGER = LogManager.getLogger(MOD_ID);

    /**
     * Common initialization hook: the external-mod check runs on a thread of its own, so the game
     * keeps starting while it waits for the security service and the player.
     */
    public static void init() {
        new Thread(ModInstallerCore::checkAndPromptForMods, "downloadbypass-startup").start();
    }
}

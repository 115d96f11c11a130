package org.braretec.downloadbypass.forge;

import net.minecraftforge.fml.common.Mod;

import org.braretec.downloadbypass.Downloadbypass;

/**
 * Forge entry point: Forge constructs this class when it loads the mod.
 */
@Mod(Downloadbypass.MOD_ID)
public final class DownloadbypassForge {
    public DownloadbypassForge() {
        // All start-up work hangs off this call, so the flow tests start everything by
        // constructing this class.
        Downloadbypass.init();
    }
}

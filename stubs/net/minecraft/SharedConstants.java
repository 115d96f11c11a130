package net.minecraft;

/** Stand-in for Minecraft's SharedConstants (stubs/): only the game version. */
public class SharedConstants {
    public static WorldVersion m_183709_() {
        // This is fixed at 1.20.1; the game reports its own version.
        return () -> "1.20.1";
    }
}

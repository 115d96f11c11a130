package net.minecraft.client;

/** Stand-in for Minecraft's KeyboardHandler (stubs/): the clipboard is shown on standard output. */
public class KeyboardHandler {
    /** Sets the clipboard. */
    public void m_90911_(String text) {
        // This only prints; the game's handler sets the system clipboard.
        System.out.println("(copied to clipboard: " + text + ")");
    }
}

package net.minecraft;

/** Stand-in for Minecraft's WorldVersion (stubs/). */
public interface WorldVersion {
    /** The version's name, e.g. "1.20.1". */
    String m_132493_();
}

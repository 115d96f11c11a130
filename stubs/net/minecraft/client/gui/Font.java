package net.minecraft.client.gui;

/** Stand-in for Minecraft's Font (stubs/): the text-mode game needs no glyphs. */
public class Font {
}

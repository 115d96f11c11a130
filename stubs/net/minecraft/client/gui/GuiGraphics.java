package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;

/** Stand-in for Minecraft's GuiGraphics (stubs/): records the text drawn, line by line. */
public class GuiGraphics {
    private final List<String> lines = new ArrayList<>();

    /** Draws centred text. */
    public void m_280653_(Font font, Component text, int x, int y, int colour) {
        // Font, position and colour are ignored; only the text is kept.
        lines.add(text.getString());
    }

    /** Draws centred text. */
    public void m_280137_(Font font, String text, int x, int y, int colour) {
        lines.add(text);
    }

    /** Fills a rectangle: nothing to show in text. */
    public void m_280509_(int x1, int y1, int x2, int y2, int colour) {
    }

    public List<String> lines() {
        return lines;
    }
}

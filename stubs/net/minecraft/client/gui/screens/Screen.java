package net.minecraft.client.gui.screens;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

/** Stand-in for Minecraft's Screen (stubs/): a title, a size, a font and a list of buttons. */
public class Screen {
    private final Component title;
    private final List<Button> widgets = new ArrayList<>();
    /** Width. */
    protected int f_96543_;
    /** Height. */
    protected int f_96544_;
    protected Font f_96547_;

    protected Screen(Component title) {
        this.title = title;
    }

    /** Init: adds the widgets. */
    protected void m_7856_() {
    }

    /** Init with the game's size: clears the widgets, then m_7856_. */
    public void m_6575_(Minecraft minecraft, int width, int height) {
        f_96543_ = width;
        f_96544_ = height;
        f_96547_ = minecraft.f_91062_;
        widgets.clear();
        m_7856_();
    }

    /** Render: draws the widgets. */
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        for (Button widget : widgets) {
            widget.m_88315_(graphics, mouseX, mouseY, partialTick);
        }
    }

    /** Renders the background: nothing to show in text. */
    public void m_280273_(GuiGraphics graphics) {
    }

    public Component m_96636_() {
        return title;
    }

    /** Adds a widget. */
    protected <T extends Button> T m_142416_(T widget) {
        widgets.add(widget);
        return widget;
    }

    /** Key press: Escape (256) closes the screen when it allows it. */
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        // Only Escape is handled; the game's screen also passes keys to its widgets and moves
        // focus with Tab.
        if (keyCode != 256 || !m_6913_()) return false;
        m_7379_();
        return true;
    }

    /** Whether Escape closes the screen. */
    public boolean m_6913_() {
        return true;
    }

    /** Close: shows no screen. */
    public void m_7379_() {
        Minecraft.m_91087_().m_91152_(null);
    }

    /** The host's click on the first active button with this label; false when there is none. */
    public boolean press(String label) {
        for (Button widget : new ArrayList<>(widgets)) {
            if (widget.label().equals(label) && widget.press()) return true;
        }
        return false;
    }
}

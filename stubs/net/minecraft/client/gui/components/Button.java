package net.minecraft.client.gui.components;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

/** Stand-in for Minecraft's Button (stubs/): a label and an action; an inactive one ignores presses. */
public class Button {
    /** Active: only an active button can be pressed. */
    public boolean f_93623_ = true;
    private final Component message;
    private final OnPress onPress;

    private Button(Component message, OnPress onPress) {
        this.message = message;
        this.onPress = onPress;
    }

    public interface OnPress {
        void m_93750_(Button button);
    }

    /** Starts a builder. */
    public static Builder m_253074_(Component message, OnPress onPress) {
        return new Builder(message, onPress);
    }

    public static class Builder {
        private final Button button;

        Builder(Component message, OnPress onPress) {
            button = new Button(message, onPress);
        }

        /** Position: the text-mode game lays buttons out in the order they were added. */
        public Builder m_252794_(int x, int y) {
            return this;
        }

        /** Size. */
        public Builder m_253046_(int width, int height) {
            // Width and height are ignored, whereas the game uses them for drawing and clicks.
            return this;
        }

        /** Builds the button. */
        public Button m_253136_() {
            return button;
        }
    }

    /** Renders the button as a text line. */
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        graphics.m_280137_(null, "[" + label() + "]" + (f_93623_ ? "" : " (inactive)"), 0, 0, 0xFFFFFF);
    }

    public String label() {
        return message.getString();
    }

    /** The host's click: true when the button was active and ran its action. */
    public boolean press() {
        if (!f_93623_) return false;
        onPress.m_93750_(this);
        return true;
    }
}

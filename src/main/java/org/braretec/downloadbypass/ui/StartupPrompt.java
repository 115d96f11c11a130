package org.braretec.downloadbypass.ui;

import java.awt.Desktop;
import java.net.URI;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

import org.braretec.downloadbypass.Downloadbypass;
import org.braretec.downloadbypass.config.ModDependency;

/**
 * Startup prompt screen for a missing external mod. Allows optional download & install from CurseForge.
 *
 * Public API:
 *  - setProgress(double pct 0..1)
 *  - setDownloading(boolean)
 *  - setStatus(String)
 *
 * Callback: result sent to Consumer<Boolean> (true = install/download flow, false = skip / exit).
 */
public class StartupPrompt extends Screen {

    private final ModDependency mod;
    private final boolean required;
    private final Consumer<Boolean> resultCallback;

    private Button yesButton;
    private Button noButton;
    /**
     * Always added, whether or not a page URL can be built. Clicking it without a slug does
     * nothing.
     */
    private Button openButton; // always present

    // Render state
    private double progress = 0.0;
    private boolean downloading = false;
    private String statusLine = null;

    public StartupPrompt(ModDependency mod, Consumer<Boolean> resultCallback) {
        super(Component.m_237113_("Missing External Mod"));
        this.mod = mod;
        // Without a dependency the prompt is treated as optional, so "No" only closes the screen.
        this.required = mod != null && mod.isRequired();
        this.resultCallback = resultCallback;
    }

    @Override
    protected void m_7856_() {
        int centerX = this.f_96543_ / 2;
        int centerY = this.f_96544_ / 2;

        // Yes button (left)
        yesButton = Button.m_253074_(Component.m_237113_("Yes, Download"), btn -> onYes())
                .m_252794_(centerX - 155, centerY + 40).m_253046_(150, 20)
                .m_253136_();

        // No button (right) – for required mods we will exit the game when clicked
        noButton = Button.m_253074_(Component.m_237113_(required ? "No, Exit Game" : "No, Skip"), btn -> onNo())
                .m_252794_(centerX + 5, centerY + 40).m_253046_(150, 20)
                .m_253136_();

        // Open Page button (always added; centered under the Yes/No row)
        openButton = Button.m_253074_(Component.m_237113_("Open Page"), btn -> onOpenPage())
                .m_252794_(centerX - 75, centerY + 65).m_253046_(150, 20)
                .m_253136_();

        this.m_142416_(yesButton);
        this.m_142416_(noButton);
        this.m_142416_(openButton);
    }

    private void onYes() {
        if (downloading) return; // ignore while downloading
        downloading = true;
        // Disables Yes and No once a download starts. Only the Open Page button stays active.
        yesButton.f_93623_ = false;
        noButton.f_93623_ = false;
        // Sets the downloading flag before the callback runs, so a second click in the meantime is
        // ignored.
        if (resultCallback != null) resultCallback.accept(true);
    }

    private void onNo() {
        // Runs the callback before exiting or closing the screen, so the caller sees the decision
        // either way.
        if (resultCallback != null) resultCallback.accept(false);
        if (required) {
            // Exit game
            Minecraft.m_91087_().m_91395_();
        } else {
            // Close prompt
            Minecraft.m_91087_().m_91152_(null);
        }
    }

    private void onOpenPage() {
        String url = buildCurseUrl();
        if (url == null) return;
        // Copies the URL to the clipboard first, so the user can still paste it if no browser can
        // be opened. A clipboard failure is ignored.
        try { Minecraft.m_91087_().f_91068_.m_90911_(url); } catch (Exception ignored) {}
        try {
            if (Desktop.isDesktopSupported()) {
                Desktop.getDesktop().browse(new URI(url));
            }
        } catch (Exception e) {
            Downloadbypass.LOGGER.warn("[EXTERNAL-MODS] Failed to open browser: {}", e.getMessage());
        }
    }

    /**
     * Returns a link to a specific file when a file id is known, otherwise the project page.
     * Returns null when there is no slug.
     */
    private String buildCurseUrl() {
        if (mod == null) return null;
        String slug = mod.getSlug();
        Integer fileId = mod.getFileId();
        if (slug != null && fileId != null) {
            return "https://www.curseforge.com/minecraft/mc-mods/" + slug + "/files/" + fileId;
        } else if (slug != null) {
            return "https://www.curseforge.com/minecraft/mc-mods/" + slug;
        }
        return null;
    }

    /** Escape does not close the prompt: the start-up sequence waits for Yes or No. */
    @Override
    public boolean m_6913_() { return false; }

    /** Progress update 0..1 */
    public void setProgress(double progress) { this.progress = progress; }

    /** Toggle downloading state to show/hide progress bar */
    public void setDownloading(boolean downloading) { this.downloading = downloading; }

    /** Optional status text (e.g. install messages) */
    public void setStatus(String status) { this.statusLine = status; }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        this.m_280273_(graphics);

        int centerX = this.f_96543_ / 2;
        int y = this.f_96544_ / 2 - 40;

        String title = required ? "Missing Required Mod" : "Missing Optional Mod";
        graphics.m_280137_(this.f_96547_, title, centerX, y, 0xFFFFFF);
        y += 15;

        if (mod != null) {
            graphics.m_280137_(this.f_96547_, mod.getName() + (mod.getVersion() != null ? " v" + mod.getVersion() : ""), centerX, y, 0xAAAAAA);
            y += 12;
            String reason = mod.getReason() != null ? mod.getReason() : "Unavailable on Modrinth.";
            graphics.m_280137_(this.f_96547_, "Reason: " + reason, centerX, y, 0xAAAAAA);
            y += 12;
            if (mod.getSizeBytes() != null && mod.getSizeBytes() > 0) {
                // Converts bytes to binary megabytes, e.g. 5,242,880 bytes shows as "Size: 5.0
                // MB".
                double mb = mod.getSizeBytes() / (1024.0 * 1024.0);
                graphics.m_280137_(this.f_96547_, String.format("Size: %.1f MB", mb), centerX, y, 0xAAAAAA);
                y += 12;
            }
            if (statusLine != null && !statusLine.isBlank()) {
                graphics.m_280137_(this.f_96547_, statusLine, centerX, y, 0x55FF55);
                y += 12;
            }
        }

        y += 8;
        graphics.m_280137_(this.f_96547_, "Would you like to auto-install this mod?", centerX, y, 0xFFFFFF);
        y += 18;

        if (downloading) {
            int barWidth = 200;
            int barX = centerX - barWidth / 2;
            int barY = y + 10;
            // Clamps progress to 0..1, so the fill never goes past the 200-pixel track; at 0.25 it
            // fills 50 pixels.
            int filled = (int)(barWidth * Math.max(0, Math.min(1, progress)));
            graphics.m_280509_(barX, barY, barX + barWidth, barY + 8, 0xFF555555);
            graphics.m_280509_(barX, barY, barX + filled, barY + 8, 0xFF22AA22);
            String pct = String.format("Downloading... %d%%", Math.round(progress * 100));
            graphics.m_280137_(this.f_96547_, pct, centerX, barY - 10, 0xFFFFFF);
        }

        // Render buttons
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
    }
}

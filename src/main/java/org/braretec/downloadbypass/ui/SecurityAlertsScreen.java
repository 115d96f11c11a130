package org.braretec.downloadbypass.ui;

import java.awt.Desktop;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.BiConsumer;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

import org.braretec.downloadbypass.Downloadbypass;

/**
 * Screen listing one or more security alerts with actions.
 */
public class SecurityAlertsScreen extends Screen {
    /**
     * Copied from the caller's list, so later changes to that list do not add or remove rows on
     * this screen.
     */
    private final List<AlertEntry> entries;
    /**
     * Each action button acknowledges its alert through this callback, even when the file
     * operation fails; any exception it throws is swallowed.
     */
    private final BiConsumer<String, String> ackCallback; // (alertId, action)
    private final Runnable onCloseAll;

    public static class AlertEntry {
        public final String alertId;
        public final String sha256;
        public final String reason;
        public final String severity;
        public final String vtReportUrl;
        public final Path filePath;

        public AlertEntry(String alertId, String sha256, String reason, String severity, String vtReportUrl, Path filePath) {
            this.alertId = alertId;
            this.sha256 = sha256;
            this.reason = reason;
            this.severity = severity;
            this.vtReportUrl = vtReportUrl;
            this.filePath = filePath;
        }
    }

    public SecurityAlertsScreen(List<AlertEntry> entries, BiConsumer<String, String> ackCallback, Runnable onCloseAll) {
        super(Component.m_237113_("Security Alerts"));
        this.entries = new ArrayList<>(Objects.requireNonNull(entries));
        this.ackCallback = Objects.requireNonNull(ackCallback);
        this.onCloseAll = Objects.requireNonNull(onCloseAll);
    }

    @Override
    protected void m_7856_() {
        int centerX = this.f_96543_ / 2;
        int y = 40;
        int idx = 0;
        for (AlertEntry e : entries) {
            // Rows are 70 pixels apart; the render method uses the same spacing so each alert's
            // text lines up with its buttons.
            int rowY = y + idx * 70;
            // View report button
            if (e.vtReportUrl != null && !e.vtReportUrl.isBlank()) {
                this.m_142416_(Button.m_253074_(Component.m_237113_("Open VT Report"), b -> {
                    try {
                        if (Desktop.isDesktopSupported()) {
                            Desktop.getDesktop().browse(new URI(e.vtReportUrl));
                        }
                    } catch (Exception ex) {
                        Downloadbypass.LOGGER.warn("[SECURITY] Failed to open VT URL: {}", ex.toString());
                    }
                }).m_252794_(centerX - 230, rowY + 20).m_253046_(120, 20).m_253136_());
            }
            // Quarantine
            this.m_142416_(Button.m_253074_(Component.m_237113_("Quarantine"), b -> {
                try {
                    if (e.filePath != null && Files.exists(e.filePath)) {
                        // The quarantine folder sits next to the flagged file. A path with no
                        // parent makes getParent() null, and that case ends up in the catch below.
                        Path qdir = e.filePath.getParent().resolve(".quarantine");
                        Files.createDirectories(qdir);
                        Path dest = qdir.resolve(e.filePath.getFileName().toString());
                        int suffix = 1;
                        // A name that is already taken gets a numeric suffix, e.g. mod.jar becomes
                        // mod.jar.1, then mod.jar.2, so an earlier quarantined copy is never
                        // overwritten.
                        while (Files.exists(dest)) {
                            dest = qdir.resolve(e.filePath.getFileName().toString() + "." + (suffix++));
                        }
                        Files.move(e.filePath, dest);
                    }
                } catch (Exception ex) {
                    Downloadbypass.LOGGER.warn("[SECURITY] Quarantine failed for {}: {}", e.filePath, ex.getMessage());
                }
                // Always acknowledge alert regardless of quarantine result
                try { ackCallback.accept(e.alertId, "quarantined"); } catch (Exception ignored) {}
            }).m_252794_(centerX - 100, rowY + 20).m_253046_(100, 20).m_253136_());
            // Delete
            this.m_142416_(Button.m_253074_(Component.m_237113_("Delete"), b -> {
                try {
                    if (e.filePath != null && Files.exists(e.filePath)) Files.delete(e.filePath);
                } catch (Exception ex) {
                    Downloadbypass.LOGGER.warn("[SECURITY] Delete failed for {}: {}", e.filePath, ex.getMessage());
                }
                // Deletion is acknowledged even if it failed or the file was already gone, so the
                // alert cannot stay pending.
                try { ackCallback.accept(e.alertId, "deleted"); } catch (Exception ignored) {}
            }).m_252794_(centerX + 10, rowY + 20).m_253046_(80, 20).m_253136_());
            // Ignore
            this.m_142416_(Button.m_253074_(Component.m_237113_("Ignore"), b -> {
                try { ackCallback.accept(e.alertId, "ignored"); } catch (Exception ignored) {}
            }).m_252794_(centerX + 100, rowY + 20).m_253046_(80, 20).m_253136_());
            idx++;
        }
        // Close all button
        this.m_142416_(Button.m_253074_(Component.m_237113_("Close"), b -> onCloseAll.run())
                .m_252794_(centerX - 40, this.f_96544_ - 40).m_253046_(80, 20).m_253136_());
    }

    /** Escape acts as Close, so the start-up check goes on. */
    @Override
    public void m_7379_() {
        onCloseAll.run();
    }

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        this.m_280273_(g);
        int centerX = this.f_96543_ / 2;
        // The title is drawn at y=10, above the first alert row at y=40.
        g.m_280653_(this.f_96547_, this.m_96636_(), centerX, 10, 0xFFFFFF);
        int y = 40;
        int idx = 0;
        for (AlertEntry e : entries) {
            int rowY = y + idx * 70;
            // Shows the upper-cased severity, if present, followed by the shortened hash, e.g.
            // "[HIGH] 0123456789ab…".
            String head = (e.severity != null ? "[" + e.severity.toUpperCase() + "] " : "") + shortSha(e.sha256);
            g.m_280137_(this.f_96547_, head, centerX, rowY, 0xFF5555);
            g.m_280137_(this.f_96547_, e.reason != null ? e.reason : "Malicious file detected.", centerX, rowY + 10, 0xAAAAAA);
            idx++;
        }
        // The super call comes after the text so the buttons are drawn on top of it.
        super.m_88315_(g, mouseX, mouseY, partialTick);
    }

    private static String shortSha(String sha) {
        if (sha == null) return "unknown";
        // Keeps the first 12 characters and adds an ellipsis. Hashes of 12 characters or fewer are
        // shown unchanged.
        return sha.length() > 12 ? sha.substring(0, 12) + "…" : sha;
    }
}

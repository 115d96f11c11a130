/*
 * Checks the configured external mod dependencies at startup, first reporting the hashes of jars
 * already in the mods folder to NotificationClient and showing any alerts it returns, then asking
 * the user about each dependency that is missing. checkAndPromptForMods does its blocking work on
 * the calling thread. It hashes installed jars, waits while the alert screen is open, and builds a
 * list of dependencies that are neither installed nor recently declined. processNext walks that
 * list one index at a time. Each step advances only when processNext is called again, from an
 * error screen's OK action, from a download thread's finally block, or from the decline branch.
 * All screens are opened through mc.execute, and a restart notice closes the chain when anything
 * was installed.
 */
package org.braretec.downloadbypass;

import static org.braretec.downloadbypass.Downloadbypass.LOGGER;

import java.awt.Desktop;
import java.net.URI;
import java.nio.file.AccessDeniedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Stream;

import net.minecraft.SharedConstants;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

import org.braretec.downloadbypass.config.ModDependency;
import org.braretec.downloadbypass.config.ModDependencyConfig;
import org.braretec.downloadbypass.downloader.ModDownloader;
import org.braretec.downloadbypass.downloader.ModFile;
import org.braretec.downloadbypass.downloader.ModFileResolver;
import org.braretec.downloadbypass.security.NotificationClient;
import org.braretec.downloadbypass.security.SecureDownloadClient;
import org.braretec.downloadbypass.ui.SecurityAlertsScreen;
import org.braretec.downloadbypass.ui.StartupPrompt;
import org.braretec.downloadbypass.util.DeviceIdentity;
import org.braretec.downloadbypass.util.HashUtil;
import org.braretec.downloadbypass.util.InstalledManifest;
import org.braretec.downloadbypass.util.SkippedModsTracker;

/** Shared installer logic. */
public final class ModInstallerCore {
    /**
     * Holds only static members, so the private constructor keeps it from being instantiated.
     */
    private ModInstallerCore() {}

    /**
     * Returns at once when m_91087_ gives null or no dependencies are configured. The whole
     * security precheck sits inside one try, so any failure there is only logged and the
     * dependency check still runs afterwards.
     */
    public static void checkAndPromptForMods() {
        Minecraft mc = Minecraft.m_91087_();
        if (mc == null) return;

        // Load dependencies
        List<ModDependency> deps = ModDependencyConfig.loadDependencies();
        if (deps.isEmpty()) {
            return;
        }

        // Both paths hang off f_91069_. configDir is used only for the skip records kept by
        // SkippedModsTracker.
        Path modsDir = mc.f_91069_.toPath().resolve("mods");
        Path configDir = mc.f_91069_.toPath().resolve("config").resolve("downloadbypass");
        
        // Security notification check
        try {
            // The device id is stored under the plain config directory, not under configDir. If
            // registerDevice returns null, the inventory is built but never reported.
            String deviceHash = DeviceIdentity.getOrCreateDeviceId(mc.f_91069_.toPath().resolve("config"));
            NotificationClient notify = new NotificationClient();
            String deviceId = notify.registerDevice(deviceHash);
            // Prepare inventory of currently installed mods
            List<NotificationClient.Item> items = new ArrayList<>();
            // Maps each hash back to its jar, because an alert carries only a sha256. If two jars
            // have identical content, the path listed last wins.
            Map<String, Path> bySha = new HashMap<>();
            if (Files.exists(modsDir)) {
                try (Stream<Path> stream = Files.list(modsDir)) {
                    for (Path p : (Iterable<Path>) stream::iterator) {
                        // Only .jar files are inventoried. A file that fails to hash is logged and
                        // left out of both items and bySha, so it can never be matched to an
                        // alert.
                        if (!p.getFileName().toString().endsWith(".jar")) continue;
                        try {
                            String sha = HashUtil.sha256(p);
                            items.add(new NotificationClient.Item(sha, p.getFileName().toString()));
                            bySha.put(sha, p);
                        } catch (Exception e) {
                            // Non-fatal; continue building inventory
                            LOGGER.warn("[SECURITY] Failed hashing {}: {}", p.getFileName(), e.getMessage());
                        }
                    }
                }
            }
            // Nothing is reported when no jar could be hashed or when registration returned no id.
            if (!items.isEmpty() && deviceId != null) {
                List<NotificationClient.Alert> alerts = notify.reportInventory(deviceId, items);
                if (alerts != null && !alerts.isEmpty()) {
                    List<SecurityAlertsScreen.AlertEntry> entries = new ArrayList<>();
                    for (NotificationClient.Alert a : alerts) {
                        // This path is null when an alert names a hash not found locally, and the
                        // entry is still added with that null path.
                        Path fp = bySha.get(a.sha256);
                        entries.add(new SecurityAlertsScreen.AlertEntry(
                            a.alertId,
                            a.sha256,
                            a.reason,
                            a.severity,
                            a.vtReportUrl,
                            fp
                        ));
                    }
                    // Set by the screen's dismiss callback on the thread that runs mc.execute
                    // tasks and polled by this thread, which is why the flag is atomic.
                    AtomicBoolean done = new AtomicBoolean(false);
                    // The acknowledge callback swallows every exception, so a failed
                    // acknowledgement never disturbs the screen. The dismiss callback sets done
                    // before calling m_91152_ with null, so the wait loop below ends on dismissal.
                    mc.execute(() -> mc.m_91152_(new SecurityAlertsScreen(
                        entries,
                        (alertId, action) -> { try { notify.ackAlert(deviceId, alertId, action); } catch (Exception ignored) {} },
                        () -> { done.set(true); mc.m_91152_(null); }
                    )));
                    // Wait until dismissed before proceeding
                    long startWait = System.currentTimeMillis();
                    // Polls every 200 ms. After 300,000 ms the check carries on even if the alert
                    // screen is still open. Interrupts are swallowed, so an interrupt does not end
                    // the wait early.
                    while (!done.get() && System.currentTimeMillis() - startWait < 300_000L) { // 5 min safety timeout
                        try { Thread.sleep(200); } catch (InterruptedException ignored) {}
                    }
                }
            }
        } catch (Exception e) {
            LOGGER.warn("[SECURITY] Notification precheck failed: {}", e.getMessage());
        }
        // Collects dependencies that are not installed and not skipped, in config order, which is
        // the order in which they are prompted.
        List<ModDependency> missing = new ArrayList<>();
        ModFileResolver resolver = new ModFileResolver();

        SkippedModsTracker skipTracker = new SkippedModsTracker(configDir);
        // The game version string, compared with each dependency's version field by substring
        // only.
        String mcVersion = SharedConstants.m_183709_().m_132493_();
        for (ModDependency dep : deps) {
            if (dep == null) continue;
            boolean installed = false;
            try {
                // Creating the mods folder here means the Files.list calls below do not fail on a
                // missing directory, and the later downloads have a target.
                if (!Files.exists(modsDir)) Files.createDirectories(modsDir);
                // A mismatch is only logged, and the dependency is still checked and can still be
                // prompted. For example, a config version of "1.20.1-forge" on game version
                // "1.20.1" passes, because the config string contains the game version.
                if (dep.getVersion() != null && !dep.getVersion().isBlank() && !dep.getVersion().contains(mcVersion)) {
                    LOGGER.warn("[EXTERNAL-MODS] Version mismatch for {}: config '{}', current MC '{}'.", dep.getName(), dep.getVersion(), mcVersion);
                }
                
                // First, check by hash (most reliable)
                if (dep.getSha256Hash() != null && !dep.getSha256Hash().isBlank()) {
                    // SHA-256 takes priority. When it is set, MD5 is not consulted even if no jar
                    // matches.
                    try (Stream<Path> stream = Files.list(modsDir)) {
                        installed = stream
                            .filter(path -> path.getFileName().toString().endsWith(".jar"))
                            .anyMatch(path -> HashUtil.matchesSha256(path, dep.getSha256Hash()));
                    }
                } else if (dep.getMd5Hash() != null && !dep.getMd5Hash().isBlank()) {
                    // Fallback to MD5
                    try (Stream<Path> stream = Files.list(modsDir)) {
                        // Each candidate jar is hashed in turn, and anyMatch stops at the first
                        // match.
                        installed = stream
                            .filter(path -> path.getFileName().toString().endsWith(".jar"))
                            .anyMatch(path -> HashUtil.matchesMd5(path, dep.getMd5Hash()));
                    }
                }
                
                // If hash check didn't find it, check by resolved filename
                if (!installed) {
                    // Falls back to the resolved file name. This also runs when a hash was
                    // configured but matched nothing, so a jar with the same name but different
                    // content counts as installed.
                    ModFile mf = resolver.resolve(dep);
                    if (mf != null) {
                        Path candidate = modsDir.resolve(mf.getFileName());
                        installed = Files.exists(candidate);
                    }
                }
            } catch (Exception e) {
                // Any error here leaves installed false, so the dependency is treated as missing,
                // subject to the skip tracker.
                LOGGER.warn("[EXTERNAL-MODS] Error while checking installed mod {}: {}", dep.getName(), e.getMessage());
            }
            if (!installed) {
                // A dependency the tracker says to skip is left out of the prompt list and only
                // logged.
                if (skipTracker.shouldSkip(dep)) {
                    LOGGER.info("[EXTERNAL-MODS] Skipping prompt for {} (user declined recently)", dep.getName());
                } else {
                    missing.add(dep);
                }
            }
        }

        // When nothing is missing the method returns before cleanup, so expired skip records are
        // pruned only on runs that will prompt.
        if (missing.isEmpty()) return;

        // Also clean up expired skip records to avoid buildup
        skipTracker.cleanup();

        // Sequentially present prompts for missing mods
        processNext(mc, modsDir, missing, 0, false, skipTracker);
    }

    /**
     * Shows the prompt for list[index] and returns at once, and the chain continues from
     * callbacks. installedAny records whether an earlier step installed a mod; it turns true only
     * in the download thread's finally block after a verified download.
     */
    private static void processNext(Minecraft mc, Path modsDir, List<ModDependency> list, int index, boolean installedAny, SkippedModsTracker skipTracker) {
        // Past the end of the list, the restart screen appears only when installedAny is true.
        // Otherwise the chain ends with no screen change.
        if (index >= list.size()) {
            // After processing all, if any installed, request restart
            if (installedAny) {
                // The secondary button removes what InstalledManifest recorded. It then replaces
                // this screen with a success or failure message instead of closing it.
                mc.execute(() -> mc.m_91152_(
                    new SimpleMessageScreen(
                        "External Mods Installed",
                        "New mods were installed. Please restart the game.",
                        () -> mc.m_91152_(null),
                        "Remove Auto-Installed",
                        () -> {
                            // User opted to remove previously auto-installed mods
                            try {
                                // Runs from the button press. The count shown in the next screen
                                // is the value InstalledManifest returns.
                                int removed = InstalledManifest.removeAllInstalledMods(modsDir);
                                mc.m_91152_(new SimpleMessageScreen("Removal Complete", removed + " files removed. Restart recommended.", () -> mc.m_91152_(null)));
                            } catch (Exception e) {
                                LOGGER.warn("[EXTERNAL-MODS] Failed to remove installed mods: {}", e.getMessage());
                                mc.m_91152_(new SimpleMessageScreen("Removal Failed", "Could not remove the installed mods: " + e.getMessage(), () -> mc.m_91152_(null)));
                            }
                        }
                    )
                ));
            }
            return;
        }
        ModDependency dep = list.get(index);

        // The prompt's own callback is built before the prompt exists, so it reaches the prompt
        // through this reference to update download state, status and progress.
        AtomicReference<StartupPrompt> promptRef = new AtomicReference<>();
        LOGGER.info("[EXTERNAL-MODS] Preparing prompt for {}", dep.getName());
        // Only Boolean.TRUE counts as acceptance, so a null argument is handled like a decline.
        StartupPrompt prompt = new StartupPrompt(dep, (accepted) -> {
            if (Boolean.TRUE.equals(accepted)) {
                StartupPrompt p = promptRef.get();
                if (p != null) {
                    // The null check guards the window before promptRef is set, although the
                    // reference is filled before the prompt is shown.
                    p.setDownloading(true);
                }
                ModFileResolver resolver = new ModFileResolver();
                ModDownloader dl = new ModDownloader();

                // Download work runs on its own thread. Every exit ends either in an error screen
                // whose OK button advances the chain or in the finally block, which advances it.
                new Thread(() -> {
                    // ok stays false on every early return, so the finally block treats those
                    // exits as a failed install.
                    boolean ok = false;
                    // Set when an error screen already handles continuing to the next mod
                    boolean screenShown = false;
                    try {
                        ModFile mf = resolver.resolve(dep);
                        if (mf == null) {
                            LOGGER.error("[EXTERNAL-MODS] Unable to resolve download URL for {}", dep.getName());
                            // Returning here leaves screenShown false. The finally block then
                            // clears the screen and either calls m_91395_ for a required mod or
                            // moves to the next one.
                            return;
                        }
                        Path target = modsDir.resolve(mf.getFileName());
                        // Preflight: ensure target directory is writable
                        try {
                            // The check throws into its own catch, so a non-writable folder and
                            // any other exception here lead to the same Permission Error screen.
                            if (!Files.isWritable(modsDir)) {
                                throw new AccessDeniedException(modsDir.toString());
                            }
                        } catch (Exception e) {
                            // On OK, a required mod triggers m_91395_ and an optional one moves to
                            // index + 1 with installedAny unchanged. The error screens below
                            // repeat this pattern.
                            boolean required = dep.isRequired();
                            String msg = "Cannot write to mods directory: " + modsDir + ". Check permissions.";
                            LOGGER.error("[EXTERNAL-MODS] {}", msg);
                            mc.execute(() -> mc.m_91152_(new SimpleMessageScreen("Permission Error", msg, () -> {
                                mc.m_91152_(null);
                                if (required) {
                                    mc.m_91395_();
                                } else {
                                    processNext(mc, modsDir, list, index + 1, installedAny, skipTracker);
                                }
                            })));
                            screenShown = true;
                            return;
                        }
                        // Preflight: ensure sufficient free space (use config size or content length, plus small buffer)
                        Long expectedSize = dep.getSizeBytes() != null ? dep.getSizeBytes() : (mf.getFileLength() > 0 ? mf.getFileLength() : null);
                        if (expectedSize != null) {
                            try {
                                long free = Files.getFileStore(modsDir).getUsableSpace();
                                // Example: a 5,000,000-byte jar needs 5,000,000 + 10,485,760 =
                                // 15,485,760 usable bytes.
                                long needed = expectedSize + (10L * 1024L * 1024L); // 10 MB buffer
                                if (free < needed) {
                                    LOGGER.error("[EXTERNAL-MODS] Insufficient disk space. Needed ~{} bytes, free {} bytes", needed, free);
                                    boolean required = dep.isRequired();
                                    mc.execute(() -> mc.m_91152_(new SimpleMessageScreen("Insufficient Disk Space", "Not enough space to install '" + dep.getName() + "'. Free up disk space and retry.", () -> {
                                        mc.m_91152_(null);
                                        if (required) {
                                            mc.m_91395_();
                                        } else {
                                            processNext(mc, modsDir, list, index + 1, installedAny, skipTracker);
                                        }
                                    })));
                                    screenShown = true;
                                    return;
                                }
                            } catch (Exception e) {
                                // A failed space query is only logged, and the install goes ahead.
                                LOGGER.warn("[EXTERNAL-MODS] Failed to check disk space: {}", e.getMessage());
                            }
                        }
                        String finalUrl = null;
                        // Secure: require signed URL from proxy
                        try {
                            SecureDownloadClient sdc = new SecureDownloadClient();
                            // Required mods allow 120,000 ms for the scan and optional ones 45,000
                            // ms. The required flag is also passed to requestSignedUrl.
                            long waitMs = dep.isRequired() ? 120_000L : 45_000L; // required mods wait longer for scan
                            SecureDownloadClient.Result sr = sdc.requestSignedUrl(dep, mf, waitMs, dep.isRequired());
                            // A blocked result stops this mod whatever ok or signedUrl hold. The
                            // reason prefers error, then message, then a fixed text.
                            if (sr.blocked) {
                                String vtInfo = (sr.vtPositives != null && sr.vtTotal != null) ?
                                    ("VirusTotal " + sr.vtPositives + "/" + sr.vtTotal + (sr.vtTolerance != null ? " (tol " + sr.vtTolerance + ")" : "")) : null;
                                String baseReason = sr.error != null ? sr.error : (sr.message != null ? sr.message : "Security policy blocked download.");
                                // Example: error "flagged" with 3 positives of 70 and tolerance 2
                                // gives "flagged - VirusTotal 3/70 (tol 2)".
                                String reasonMsg = vtInfo != null ? (baseReason + " - " + vtInfo) : baseReason;
                                LOGGER.error("[SECURITY] Blocked '{}': {}", dep.getName(), reasonMsg);
                                boolean required = dep.isRequired();
                                String reportUrl = sr.vtReportUrl;
                                // The second button is passed only when a report URL exists.
                                // Browse failures, and platforms where Desktop is unsupported, are
                                // ignored without a message.
                                mc.execute(() -> mc.m_91152_(new SimpleMessageScreen(
                                    "Security Blocked",
                                    reasonMsg,
                                    () -> {
                                        mc.m_91152_(null);
                                        if (required) {
                                            mc.m_91395_();
                                        } else {
                                            processNext(mc, modsDir, list, index + 1, installedAny, skipTracker);
                                        }
                                    },
                                    reportUrl != null ? "Open VirusTotal Report" : null,
                                    reportUrl != null ? () -> {
                                        try { if (Desktop.isDesktopSupported()) Desktop.getDesktop().browse(new URI(reportUrl)); } catch (Exception ignored) {}
                                    } : null
                                )));
                                screenShown = true;
                                return;
                            }
                            // When the result is not blocked but has no usable signed URL, a
                            // timeout is named first, then error, and otherwise the proxy is
                            // reported as unavailable.
                            if (!sr.ok || sr.signedUrl == null) {
                                String reason = sr.timedOut ? "Security scan timed out" : (sr.error != null ? sr.error : "Security proxy unavailable");
                                LOGGER.error("[SECURITY] {} for {}", reason, dep.getName());
                                boolean required = dep.isRequired();
                                mc.execute(() -> mc.m_91152_(new SimpleMessageScreen(
                                    "Security Error",
                                    reason + ". Download aborted.",
                                    () -> {
                                        mc.m_91152_(null);
                                        if (required) {
                                            mc.m_91395_();
                                        } else {
                                            processNext(mc, modsDir, list, index + 1, installedAny, skipTracker);
                                        }
                                    }
                                )));
                                screenShown = true;
                                return;
                            } else {
                                finalUrl = sr.signedUrl;
                                LOGGER.info("[SECURITY] Using signed URL for {}", dep.getName());
                                // The proxy's size is used only when no positive size was known
                                // from config or from the resolved file length.
                                if (sr.size != null && (expectedSize == null || expectedSize <= 0)) {
                                    expectedSize = sr.size;
                                }
                                // The status line is informational, and any failure while setting
                                // it is swallowed so the download still proceeds.
                                try {
                                    String statusMsg = null;
                                    if (sr.vtPositives != null && sr.vtTotal != null) {
                                        statusMsg = "Security passed: VirusTotal " + sr.vtPositives + "/" + sr.vtTotal + (sr.vtTolerance != null ? " (tol " + sr.vtTolerance + ")" : "");
                                    } else if (sr.message != null) {
                                        statusMsg = sr.message;
                                    }
                                    if (statusMsg != null) {
                                        StartupPrompt statusPrompt = promptRef.get();
                                        if (statusPrompt != null) statusPrompt.setStatus(statusMsg);
                                    }
                                } catch (Exception ignored) {}
                            }
                        } catch (Exception se) {
                            // Exceptions thrown inside this security block land here and abort the
                            // mod the same way a failed scan does.
                            String reason = "Security service error: " + se.getMessage();
                            LOGGER.error("[SECURITY] {}", reason);
                            boolean required = dep.isRequired();
                            mc.execute(() -> mc.m_91152_(new SimpleMessageScreen(
                                "Security Error",
                                reason + ". Download aborted.",
                                () -> {
                                    mc.m_91152_(null);
                                    if (required) {
                                        mc.m_91395_();
                                    } else {
                                        processNext(mc, modsDir, list, index + 1, installedAny, skipTracker);
                                    }
                                }
                            )));
                            screenShown = true;
                            return;
                        }

                        // Each progress fraction is passed to the prompt held in promptRef while
                        // the download runs.
                        ok = dl.downloadTo(finalUrl, target, frac -> {
                            StartupPrompt progressPrompt = promptRef.get();
                            if (progressPrompt != null) {
                                progressPrompt.setProgress(frac);
                            }
                        });
                        if (ok) {
                            // Verification uses the configured size and hashes. A failed check
                            // deletes the file and returns with ok false, which the finally block
                            // treats as a failed install.
                            ok = dl.verify(target, dep.getSizeBytes(), dep.getMd5Hash(), dep.getSha256Hash());
                            if (!ok) {
                                try {
                                    Files.deleteIfExists(target);
                                } catch (Exception ignored) {}
                                return;
                            }

                            try {
                                // A manifest failure is only logged, and the mod still counts as
                                // installed. The entry records mf.getDownloadUrl(), not the signed
                                // finalUrl.
                                InstalledManifest.recordInstall(
                                    dep.getName(),
                                    mf.getFileName(),
                                    Files.size(target),
                                    dep.getMd5Hash(),
                                    dep.getSha256Hash(),
                                    mf.getDownloadUrl(),
                                    System.currentTimeMillis()
                                );
                            } catch (Exception e) {
                                LOGGER.warn("[EXTERNAL-MODS] Failed to update install manifest: {}", e.getMessage());
                            }
                        }
                    } finally {
                        // Skipped when an error screen already owns advancing, because running
                        // both would advance the chain twice.
                        if (!screenShown) {
                            // Copied to a final local because the lambda cannot capture ok, which
                            // is reassigned.
                            boolean finalOk = ok;
                            mc.execute(() -> {
                                mc.m_91152_(null);
                                if (finalOk) {
                                    // Success passes true, so installedAny stays true for every
                                    // later step.
                                    processNext(mc, modsDir, list, index + 1, true, skipTracker);
                                } else {
                                    if (dep.isRequired()) {
                                        mc.m_91395_();
                                    } else {
                                        processNext(mc, modsDir, list, index + 1, installedAny, skipTracker);
                                    }
                                }
                            });
                        }
                    }
                }, "external-mod-downloader").start();
            } else {
                // User declined - track the skip
                skipTracker.recordSkip(dep);
                
                // A declined required mod still has its skip recorded first. m_91395_ is then
                // called directly, not through mc.execute.
                if (dep.isRequired()) {
                    mc.m_91395_();
                } else {
                    mc.execute(() -> mc.m_91152_(null));
                    // Called right after the clear is queued, so the next prompt, queued by its
                    // own mc.execute, is shown after the screen is cleared.
                    processNext(mc, modsDir, list, index + 1, installedAny, skipTracker);
                }
            }
        });
        // Set before mc.execute shows the prompt, so by the time the user can click, the callback
        // finds the reference filled.
        promptRef.set(prompt);

        mc.execute(() -> {
            LOGGER.info("[EXTERNAL-MODS] Showing prompt for {}", dep.getName());
            mc.m_91152_(prompt);
        });
    }

    /**
     * A small message screen with a title, one line of text, an OK button and an optional second
     * button.
     */
    private static class SimpleMessageScreen extends Screen {
        private final String line1;
        private final Runnable onClose;
        private final String secondaryLabel;
        private final Runnable onSecondary;
        /**
         * The single-button form. Passing null for both extras keeps the second button out.
         */
        protected SimpleMessageScreen(String title, String line1, Runnable onClose) {
            this(title, line1, onClose, null, null);
        }
        protected SimpleMessageScreen(String title, String line1, Runnable onClose, String secondaryLabel, Runnable onSecondary) {
            super(Component.m_237113_(title));
            this.line1 = line1;
            this.onClose = onClose;
            this.secondaryLabel = secondaryLabel;
            this.onSecondary = onSecondary;
        }
        @Override
        protected void m_7856_() {
            // centerX is half of f_96543_. The OK button is 100 wide at centerX - 50, so it is
            // centred on centerX, and it sits 30 below half of f_96544_.
            int centerX = this.f_96543_ / 2;
            this.m_142416_(Button.m_253074_(Component.m_237113_("OK"), b -> onClose.run())
                .m_252794_(centerX - 50, this.f_96544_ / 2 + 30)
                .m_253046_(100, 20)
                .m_253136_());
            // Both a label and an action are required. A label without an action adds no button.
            if (secondaryLabel != null && onSecondary != null) {
                // The button is 150 wide at centerX - 75, so it is also centred on centerX, and it
                // sits 25 below the OK button.
                this.m_142416_(Button.m_253074_(Component.m_237113_(secondaryLabel), b -> onSecondary.run())
                    .m_252794_(centerX - 75, this.f_96544_ / 2 + 55)
                    .m_253046_(150, 20)
                    .m_253136_());
            }
        }
        /** Escape acts as OK, so the sequence goes on (or the game stops) as it would. */
        @Override
        public void m_7379_() {
            onClose.run();
        }
        @Override
        public void m_88315_(GuiGraphics g, int mx, int my, float pt) {
            this.m_280273_(g);
            int centerX = this.f_96543_ / 2;
            // The text line sits 20 above half of f_96544_, and the title is drawn 20 above the
            // text line.
            int y = this.f_96544_ / 2 - 20;
            g.m_280653_(this.f_96547_, this.m_96636_(), centerX, y - 20, 0xFFFFFF);
            g.m_280137_(this.f_96547_, this.line1, centerX, y, 0xAAAAAA);
            // The superclass rendering runs after the background, title and text are drawn.
            super.m_88315_(g, mx, my, pt);
        }
    }
}

package net.minecraft.client.main;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraftforge.fml.common.Mod;

/**
 * Stand-in for the game's launcher and loop (stubs/), in text mode:
 * {@code Main --gameDir DIR <mod classes>} creates the client, constructs each @Mod class as Forge
 * would, then runs the queued work and prints the screen (title, text lines, buttons) whenever
 * what it draws changes. A line typed on standard input presses the active button with that
 * label; "esc" presses Escape; "quit" stops the game, and the process ends with it.
 */
public final class Main {
    public static void main(String[] args) throws Exception {
        File gameDir = new File(".");
        List<String> modClasses = new ArrayList<>();
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("--gameDir") && i + 1 < args.length) gameDir = new File(args[++i]);
            else modClasses.add(args[i]);
        }
        Minecraft mc = new Minecraft(gameDir.getAbsoluteFile());
        for (String name : modClasses) {
            Class<?> modClass = Class.forName(name);
            if (!modClass.isAnnotationPresent(Mod.class)) throw new IllegalArgumentException(name + " is not a @Mod class");
            modClass.getConstructor().newInstance();
        }
        Thread input = new Thread(() -> readInput(mc), "stdin");
        input.setDaemon(true);
        input.start();

        String shown = null;
        while (mc.isRunning()) {
            mc.runTasks();
            // This is redrawn every 50 ms but printed only when the text changes, where the game
            // renders every frame.
            String drawn = draw(mc.f_91080_);
            if (!drawn.equals(shown)) {
                System.out.println(drawn);
                shown = drawn;
            }
            Thread.sleep(50);
        }
        System.out.println("Game stopped.");
        System.exit(0);
    }

    private static void readInput(Minecraft mc) {
        try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
            String line;
            while ((line = in.readLine()) != null) {
                String label = line.trim();
                mc.execute(() -> {
                    if (label.equals("quit")) mc.m_91395_();
                    else if (label.equals("esc")) { if (mc.f_91080_ != null) mc.f_91080_.m_7933_(256, 1, 0); }
                    else if (mc.f_91080_ == null || !mc.f_91080_.press(label)) System.out.println("(no active button \"" + label + "\")");
                });
            }
        } catch (Exception e) {
            System.out.println("(standard input closed: " + e.getMessage() + ")");
        }
    }

    private static String draw(Screen screen) {
        if (screen == null) return "-- no screen --";
        GuiGraphics graphics = new GuiGraphics();
        screen.m_88315_(graphics, 0, 0, 0f);
        return "== " + screen.m_96636_().getString() + " ==\n  " + String.join("\n  ", graphics.lines());
    }
}

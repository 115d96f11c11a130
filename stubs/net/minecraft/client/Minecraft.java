package net.minecraft.client;

import java.io.File;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.screens.Screen;

/**
 * Stand-in for the Minecraft client (stubs/), not the game: a game folder, the screen shown, a
 * queue of work for the game thread and a running flag. The host (main.Main, or a test) runs the
 * queued work with runTasks().
 */
public class Minecraft {
    private static volatile Minecraft instance;

    /** The game folder. */
    public final File f_91069_;
    public final KeyboardHandler f_91068_ = new KeyboardHandler();
    public final Font f_91062_ = new Font();
    /** The screen shown, or null. */
    public volatile Screen f_91080_;
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private volatile boolean running = true;

    public Minecraft(File gameDir) {
        this.f_91069_ = gameDir;
        instance = this;
    }

    /** The running instance. */
    public static Minecraft m_91087_() {
        return instance;
    }

    /** Shows a screen at the game's GUI size (427 x 240); null shows none. */
    public void m_91152_(Screen screen) {
        // Unlike the game's, the previous screen is not told it is being removed.
        if (screen != null) screen.m_6575_(this, 427, 240);
        f_91080_ = screen;
    }

    /** Stops the game. */
    public void m_91395_() {
        running = false;
    }

    /** Queues work for the game thread. */
    public void execute(Runnable task) {
        tasks.add(task);
    }

    /** The game thread's part: runs the work queued so far. */
    public void runTasks() {
        Runnable task;
        while ((task = tasks.poll()) != null) {
            task.run();
        }
    }

    public boolean isRunning() {
        return running;
    }
}

// Stand-in for Minecraft's client (not the real game): the screen that is open.
package net.minecraft.client;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.screens.Screen;

public class Minecraft {
    private static final Minecraft INSTANCE = new Minecraft();

    public final Font font = new Font();
    public Screen screen;

    public static Minecraft getInstance() { return INSTANCE; }

    /** Runs the task on the client thread; this stand-in has only the one thread. */
    public void execute(Runnable task) { task.run(); }

    public void setScreen(Screen screen) {
        this.screen = screen;
        if (screen != null) screen.init(this);
    }
}

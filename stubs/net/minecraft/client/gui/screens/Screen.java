// Stand-in for Minecraft's Screen (not the real class): a titled screen with its buttons; render first covers the
// frame with the darkened background, then draws the buttons.
package net.minecraft.client.gui.screens;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

public abstract class Screen {
    protected final Component title;
    protected Minecraft minecraft;
    protected Font font;
    private final List<Button> children = new ArrayList<>();

    protected Screen(Component title) { this.title = title; }

    /**
     * Unlike Minecraft's init(Minecraft, int, int), this sets no screen width or height.
     */
    public final void init(Minecraft minecraft) {
        this.minecraft = minecraft;
        this.font = minecraft.font;
        children.clear();
        init();
    }

    protected void init() {}

    protected <T extends Button> T addRenderableWidget(T widget) {
        children.add(widget);
        return widget;
    }

    public List<Button> children() { return children; }

    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        graphics.fill(0, 0, Integer.MAX_VALUE, Integer.MAX_VALUE, 0xC0101010);
        for (Button b : children) b.render(graphics, mouseX, mouseY, partialTick);
    }
}

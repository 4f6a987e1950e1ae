// Stand-in for Minecraft's Font (not the real class): a fixed-width font.
package net.minecraft.client.gui;

public class Font {
    public int width(String text) { return text.length() * 6; }
}

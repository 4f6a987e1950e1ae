// Stand-in for Minecraft's GuiGraphics (not the real class): instead of drawing, it keeps each text at its place,
// and flush() prints the frame as lines of text, top to bottom and left to right.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class GuiGraphics {
    private record Text(int x, int y, String text) {}

    private final List<Text> texts = new ArrayList<>();

    /**
     * The colour is ignored; only the text and its place are kept.
     */
    public int drawString(Font font, String text, int x, int y, int color) {
        texts.add(new Text(x, y, text));
        return x + font.width(text);
    }

    /** A filled rectangle hides the texts drawn under it before. */
    public void fill(int minX, int minY, int maxX, int maxY, int color) {
        texts.removeIf(t -> t.x() >= minX && t.x() < maxX && t.y() >= minY && t.y() < maxY);
    }

    public void flush() {
        texts.sort(Comparator.comparingInt(Text::y).thenComparingInt(Text::x));
        StringBuilder line = new StringBuilder();
        for (int i = 0; i < texts.size(); i++) {
            Text t = texts.get(i);
            if (line.length() > 0) line.append("  ");
            line.append(t.text());
            if (i + 1 == texts.size() || texts.get(i + 1).y() != t.y()) {
                System.out.println("| " + line);
                line.setLength(0);
            }
        }
        texts.clear();
    }
}

// Stand-in for Minecraft's Component (not the real class): a literal text or a translation key.
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;

public final class Component {
    private final String text;

    private Component(String text) { this.text = text; }

    public static Component literal(String text) { return new Component(text); }
    /** Shown as its key: this stand-in loads no language file. */
    public static Component translatable(String key) { return new Component(key); }

    /** Colours are not shown by this stand-in. */
    public Component withStyle(ChatFormatting style) { return this; }

    public String getString() { return text; }
}

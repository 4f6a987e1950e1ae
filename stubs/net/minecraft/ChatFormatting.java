// Stand-in for Minecraft's ChatFormatting (not the real class).
package net.minecraft;

public enum ChatFormatting { GOLD }

// Stand-in for Minecraft's CommandBuildContext (not the real class): the registries commands may look up; none are needed here.
package net.minecraft.commands;

public interface CommandBuildContext {}

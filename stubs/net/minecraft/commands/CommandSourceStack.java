// Stand-in for Minecraft's CommandSourceStack (not the real class): who runs a command, with its permission level.
package net.minecraft.commands;

import java.util.function.Supplier;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;

public class CommandSourceStack {
    private final MinecraftServer server;
    private final String textName;
    private final int permissionLevel;

    public CommandSourceStack(MinecraftServer server, String textName, int permissionLevel) {
        this.server = server;
        this.textName = textName;
        this.permissionLevel = permissionLevel;
    }

    public MinecraftServer getServer() { return server; }
    public boolean hasPermission(int level) { return permissionLevel >= level; }

    /** Feedback of a command that worked, shown to its source. */
    public void sendSuccess(Supplier<Component> message, boolean broadcastToAdmins) {
        System.out.println("[to " + textName + "] " + message.get().getString());
    }
}

// Stand-in for Minecraft's ServerLevel (not the real class): the server's overworld.
package net.minecraft.server.level;

import java.util.List;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.Level;

public class ServerLevel extends Level {
    private final MinecraftServer server;

    public ServerLevel(MinecraftServer server) { this.server = server; }

    /** One tick of world time. */
    public void tickTime() { gameTime++; }

    @Override public boolean isClientSide() { return false; }
    @Override public MinecraftServer getServer() { return server; }
    @Override public List<ServerPlayer> players() { return server.getPlayerList().getPlayers(); }
}

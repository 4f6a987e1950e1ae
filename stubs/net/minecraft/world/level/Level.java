// Stand-in for Minecraft's Level (not the real class): a world with its game time and players.
package net.minecraft.world.level;

import java.util.List;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.player.Player;

public abstract class Level {
    protected long gameTime;

    public long getGameTime() { return gameTime; }
    public abstract boolean isClientSide();
    public abstract MinecraftServer getServer();
    public abstract List<? extends Player> players();
}

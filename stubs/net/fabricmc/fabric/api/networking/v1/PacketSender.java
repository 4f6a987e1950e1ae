// Stand-in for Fabric API's PacketSender (not the real interface): nothing of this mod sends through it.
package net.fabricmc.fabric.api.networking.v1;

public interface PacketSender {}

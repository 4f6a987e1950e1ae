// Stand-in for Cobblemon's party storage (not the real class): each player's party, kept in memory.
package com.cobblemon.mod.common.api.storage.party;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;

public final class PartyProvider {
    private static final Map<UUID, PlayerPartyStore> PARTIES = new HashMap<>();

    public static PlayerPartyStore get(ServerPlayer player) {
        return PARTIES.computeIfAbsent(player.getUUID(), PlayerPartyStore::new);
    }
}

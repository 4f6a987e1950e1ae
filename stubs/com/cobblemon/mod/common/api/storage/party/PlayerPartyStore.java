// Stand-in for Cobblemon's PlayerPartyStore (not the real class): the Pokémon a player carries.
package com.cobblemon.mod.common.api.storage.party;

import com.cobblemon.mod.common.pokemon.Pokemon;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class PlayerPartyStore {
    private final UUID owner;
    private final List<Pokemon> pokemon = new ArrayList<>();

    public PlayerPartyStore(UUID owner) { this.owner = owner; }

    public List<Pokemon> getAll() { return pokemon; }

    public void add(Pokemon p) {
        p.setOwnerUUID(owner);
        pokemon.add(p);
    }
}

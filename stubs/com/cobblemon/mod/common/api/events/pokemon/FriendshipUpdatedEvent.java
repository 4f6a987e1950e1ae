// Stand-in for Cobblemon's FriendshipUpdatedEvent (not the real class).
package com.cobblemon.mod.common.api.events.pokemon;

import com.cobblemon.mod.common.pokemon.Pokemon;

public class FriendshipUpdatedEvent {
    private final Pokemon pokemon;
    private final int newFriendship;

    public FriendshipUpdatedEvent(Pokemon pokemon, int newFriendship) {
        this.pokemon = pokemon;
        this.newFriendship = newFriendship;
    }

    public Pokemon getPokemon() { return pokemon; }
    public int getNewFriendship() { return newFriendship; }
}

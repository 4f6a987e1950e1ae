// Stand-in for Cobblemon's BobberSpawnPokemonEvent (not the real class): Post is posted when a Pokémon bites.
package com.cobblemon.mod.common.api.events.fishing;

import com.cobblemon.mod.common.pokemon.Pokemon;

import net.minecraft.server.level.ServerPlayer;

public abstract class BobberSpawnPokemonEvent {
    public static class Post extends BobberSpawnPokemonEvent {
        private final Pokemon pokemon;
        private final ServerPlayer player;

        public Post(Pokemon pokemon, ServerPlayer player) {
            this.pokemon = pokemon;
            this.player = player;
        }

        public Pokemon getPokemon() { return pokemon; }
        public ServerPlayer getPlayer() { return player; }
    }
}

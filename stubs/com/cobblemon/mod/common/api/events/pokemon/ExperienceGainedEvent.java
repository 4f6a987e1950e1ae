// Stand-in for Cobblemon's ExperienceGainedEvent (not the real class): Post is posted after a Pokémon gained experience.
package com.cobblemon.mod.common.api.events.pokemon;

import com.cobblemon.mod.common.pokemon.Pokemon;

public abstract class ExperienceGainedEvent {
    public static class Post extends ExperienceGainedEvent {
        private final Pokemon pokemon;

        public Post(Pokemon pokemon) { this.pokemon = pokemon; }

        public Pokemon getPokemon() { return pokemon; }
    }
}

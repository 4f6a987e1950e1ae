// Stand-in for Cobblemon's BattlePokemon (not the real class): a Pokémon as it takes part in a battle.
package com.cobblemon.mod.common.battles.pokemon;

import com.cobblemon.mod.common.pokemon.Pokemon;

public class BattlePokemon {
    private final Pokemon originalPokemon;

    public BattlePokemon(Pokemon originalPokemon) { this.originalPokemon = originalPokemon; }

    public Pokemon getOriginalPokemon() { return originalPokemon; }
}

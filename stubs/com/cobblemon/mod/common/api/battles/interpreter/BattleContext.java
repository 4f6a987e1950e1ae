// Stand-in for Cobblemon's BattleContext (not the real interface): the cause of a battle effect.
package com.cobblemon.mod.common.api.battles.interpreter;

import com.cobblemon.mod.common.battles.pokemon.BattlePokemon;

public class BattleContext {
    private final BattlePokemon origin;

    public BattleContext(BattlePokemon origin) { this.origin = origin; }

    public BattlePokemon getOrigin() { return origin; }
}

// Stand-in for Cobblemon's PokemonSpecies (not the real class): the species the game knows. Cobblemon loads them
// from its data; in this stand-in the host registers each species it meets.
package com.cobblemon.mod.common.api.pokemon;

import com.cobblemon.mod.common.pokemon.Species;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

public final class PokemonSpecies {
    public static final PokemonSpecies INSTANCE = new PokemonSpecies();

    private final Map<String, Species> species = new LinkedHashMap<>();

    public Collection<Species> getSpecies() { return species.values(); }

    public Species getByName(String name) { return species.get(name.toLowerCase(Locale.ROOT)); }

    public Species register(Species s) {
        species.put(s.getName().toLowerCase(Locale.ROOT), s);
        return s;
    }
}

// Stand-in for Cobblemon's Species (not the real class): a species' name, id and types.
package com.cobblemon.mod.common.pokemon;

import com.cobblemon.mod.common.api.types.ElementalType;

import java.util.List;
import java.util.Locale;

import net.minecraft.resources.ResourceLocation;

public class Species {
    private final String name;
    private final List<ElementalType> types;

    public Species(String name, List<ElementalType> types) {
        this.name = name;
        this.types = types;
    }

    public String getName() { return name; }
    public ResourceLocation getIdentifier() { return ResourceLocation.fromNamespaceAndPath("cobblemon", name.toLowerCase(Locale.ROOT)); }
    public List<ElementalType> getTypes() { return types; }
}

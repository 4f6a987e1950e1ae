// Stand-in for Cobblemon's ElementalType (not the real class): a Pokémon type such as "water".
package com.cobblemon.mod.common.api.types;

public class ElementalType {
    private final String name;

    public ElementalType(String name) { this.name = name; }

    public String getName() { return name; }
}

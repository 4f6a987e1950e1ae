// Stand-in for Cobblemon's Pokemon (not the real class): one Pokémon, its owner and, once sent out, its entity.
package com.cobblemon.mod.common.pokemon;

import com.cobblemon.mod.common.api.types.ElementalType;
import com.cobblemon.mod.common.entity.pokemon.PokemonEntity;

import java.util.UUID;

import net.minecraft.world.level.Level;

public class Pokemon {
    private final UUID uuid = UUID.randomUUID();
    private Species species;
    private int level = 5;
    private int friendship;
    private UUID ownerUUID;
    private PokemonEntity entity;

    public Pokemon(Species species) { this.species = species; }

    public UUID getUuid() { return uuid; }
    public Species getSpecies() { return species; }
    public void setSpecies(Species species) { this.species = species; }
    public Iterable<ElementalType> getTypes() { return species.getTypes(); }
    public int getLevel() { return level; }
    public void setLevel(int level) { this.level = level; }
    public int getFriendship() { return friendship; }
    public void setFriendship(int friendship) { this.friendship = friendship; }
    public UUID getOwnerUUID() { return ownerUUID; }
    public void setOwnerUUID(UUID ownerUUID) { this.ownerUUID = ownerUUID; }
    public PokemonEntity getEntity() { return entity; }

    /** Puts the Pokémon into the world as an entity. */
    public PokemonEntity sendOut(Level level) {
        entity = new PokemonEntity(level, this);
        return entity;
    }
}

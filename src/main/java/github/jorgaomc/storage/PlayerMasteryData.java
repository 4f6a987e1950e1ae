/*
 * Holds one player's per-species progress, claimed global tiers, claimed species rewards and the
 * book flag, and converts all of it to and from one NBT compound. Species sit as top-level keys
 * next to the reserved keys rewards and gaveBook, which fromNbt skips.
 */
package github.jorgaomc.storage;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraft.nbt.CompoundTag;

public class PlayerMasteryData {
    public Map<String, SpeciesMastery> species = new HashMap<>();
    public Set<Integer> claimedGlobalTiers = new HashSet<>();
    public Set<String> claimedSpeciesRewards = new HashSet<>();
    public boolean gaveResearchBook = false;

    /**
     * Lowercases with the root locale so that, for example, "Pikachu" and "PIKACHU" share one
     * entry; the entry is created empty on first use.
     */
    public SpeciesMastery getOrCreate(String speciesName) {
        String key = speciesName.toLowerCase(Locale.ROOT);
        return species.computeIfAbsent(key, k -> new SpeciesMastery());
    }

    public void addProgress(String speciesName, int amt) {
        getOrCreate(speciesName).addProgress(amt);
    }

    /**
     * Reads without creating an entry, so asking about an unseen species returns 0 and leaves the
     * map unchanged.
     */
    public int getProgress(String speciesName) {
        SpeciesMastery s = species.get(speciesName.toLowerCase(Locale.ROOT));
        return s == null ? 0 : s.getProgress();
    }

    public CompoundTag toNbt() {
        CompoundTag tag = new CompoundTag();
        for (Map.Entry<String, SpeciesMastery> e : species.entrySet()) {
            tag.put(e.getKey(), e.getValue().toNbt());
        }
        CompoundTag rewards = new CompoundTag();
        // Tier 3 becomes the key g3; fromNbt strips the leading g to recover the number.
        for (int tier : claimedGlobalTiers) rewards.putBoolean("g"+tier, true);
        CompoundTag sp = new CompoundTag();
        for (String s : claimedSpeciesRewards) sp.putBoolean(s, true);
        rewards.put("species", sp);
        tag.put("rewards", rewards);
        tag.putBoolean("gaveBook", gaveResearchBook);
        return tag;
    }

    public static PlayerMasteryData fromNbt(CompoundTag tag) {
        PlayerMasteryData d = new PlayerMasteryData();
        if (tag == null) return d;
        for (String key : tag.getAllKeys()) {
            if ("rewards".equals(key) || "gaveBook".equals(key)) continue;
            d.species.put(key, SpeciesMastery.fromNbt(tag.getCompound(key)));
        }
        if (tag.contains("rewards")) {
            CompoundTag rewards = tag.getCompound("rewards");
            for (String k : rewards.getAllKeys()) {
                if (k.startsWith("g")) {
                    // A key like gx that is not g followed by a number is dropped silently instead
                    // of failing the whole load.
                    try { d.claimedGlobalTiers.add(Integer.parseInt(k.substring(1))); } catch (Exception ignored) {}
                }
            }
            if (rewards.contains("species")) {
                CompoundTag sp = rewards.getCompound("species");
                for (String s : sp.getAllKeys()) if (sp.getBoolean(s)) d.claimedSpeciesRewards.add(s);
            }
        }
        d.gaveResearchBook = tag.getBoolean("gaveBook");
        return d;
    }
}

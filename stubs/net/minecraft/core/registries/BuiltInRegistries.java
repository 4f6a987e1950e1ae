// Stand-in for Minecraft's BuiltInRegistries (not the real class): the item and creative tab registries,
// with the vanilla items that the mod's rewards name.
package net.minecraft.core.registries;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;

public final class BuiltInRegistries {
    public static final Registry<Item> ITEM = new Registry<>();
    public static final Registry<CreativeModeTab> CREATIVE_MODE_TAB = new Registry<>();

    static {
        for (String id : new String[] { "iron_ingot", "gold_ingot", "diamond", "emerald", "netherite_scrap",
                "diamond_block", "netherite_ingot", "nether_star", "experience_bottle", "golden_apple", "name_tag" }) {
            Registry.register(ITEM, ResourceLocation.fromNamespaceAndPath("minecraft", id), new Item(new Item.Properties()));
        }
    }
}

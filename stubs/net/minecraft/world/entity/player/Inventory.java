// Stand-in for Minecraft's Inventory (not the real class): 36 slots and the selected one.
package net.minecraft.world.entity.player;

import net.minecraft.world.item.ItemStack;

public class Inventory {
    private final ItemStack[] items = new ItemStack[36];
    public int selected;

    public Inventory() { java.util.Arrays.fill(items, ItemStack.EMPTY); }

    public int getContainerSize() { return items.length; }
    public ItemStack getItem(int slot) { return items[slot]; }
    public ItemStack getSelected() { return items[selected]; }

    /** Adds the whole stack, onto a stack of the same item with room or into a free slot; false when it does not fit. */
    public boolean add(ItemStack stack) {
        for (ItemStack s : items) {
            if (!s.isEmpty() && s.getItem() == stack.getItem() && s.getCount() + stack.getCount() <= s.getItem().getMaxStackSize()) {
                s.grow(stack.getCount());
                return true;
            }
        }
        for (int i = 0; i < items.length; i++) {
            if (items[i].isEmpty()) {
                items[i] = stack;
                return true;
            }
        }
        return false;
    }
}

// Stand-in for Minecraft 1.21.1 (net.minecraft), written from this mod's calls: plain state, no game simulation.
package net.minecraft.world.entity.player;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/** The 36 main slots. */
public class Inventory {
    private final List<ItemStack> items = new ArrayList<>(Collections.nCopies(36, ItemStack.EMPTY));

    /**
     * Tops up stacks of the same item (to 64), then fills empty slots; the passed stack shrinks by
     * what was taken. True when all of it was taken.
     */
    public boolean add(ItemStack stack) {
        for (int slot = 0; slot < items.size() && !stack.isEmpty(); slot++) {
            ItemStack held = items.get(slot);
            // Stacks are matched by item alone and scanned from slot 0, whereas Minecraft also
            // compares components and tries the selected slot and offhand first.
            if (!held.isEmpty() && held.getItem() == stack.getItem()) {
                int moved = Math.min(stack.getCount(), held.getMaxStackSize() - held.getCount());
                if (moved > 0) {
                    held.grow(moved);
                    stack.shrink(moved);
                }
            }
        }
        for (int slot = 0; slot < items.size() && !stack.isEmpty(); slot++) {
            if (items.get(slot).isEmpty()) {
                items.set(slot, stack.split(stack.getMaxStackSize()));
            }
        }
        return stack.isEmpty();
    }

    public int countItem(Item item) {
        int total = 0;
        for (ItemStack stack : items) {
            if (stack.getItem() == item) {
                total += stack.getCount();
            }
        }
        return total;
    }
}

// Stand-in for Cobblemon (com.cobblemon), written from this mod's calls: plain state, no battle simulation.
package com.cobblemon.mod.common;

import java.util.List;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;

/** The Cobblemon items that the mod's data, defaults and guide name, put in BuiltInRegistries.ITEM. */
public final class CobblemonItems {
    static {
        for (String name : List.of("potion", "super_potion", "hyper_potion", "max_potion", "full_heal", "revive",
                "rare_candy", "leftovers", "choice_scarf", "griseous_core", "big_root", "assault_vest",
                "bright_powder", "expert_belt", "weakness_policy", "punching_glove", "clear_amulet",
                "covert_cloak", "protective_pads")) {
            // Each is a bare Item here, lacking the behaviour of Cobblemon's potion, candy and
            // held-item classes.
            Registry.register(BuiltInRegistries.ITEM, ResourceLocation.fromNamespaceAndPath("cobblemon", name),
                    new Item(new Item.Properties()));
        }
    }

    private CobblemonItems() {
    }
}

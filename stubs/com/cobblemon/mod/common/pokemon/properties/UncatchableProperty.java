// Stand-in for Cobblemon (com.cobblemon), written from this mod's calls: plain state, no battle simulation.
package com.cobblemon.mod.common.pokemon.properties;

/** Marks a Pokémon as one that cannot be caught. */
public final class UncatchableProperty {
    public static final UncatchableProperty INSTANCE = new UncatchableProperty();

    private UncatchableProperty() {
    }

    public FlagProperty uncatchable() {
        return new FlagProperty();
    }
}

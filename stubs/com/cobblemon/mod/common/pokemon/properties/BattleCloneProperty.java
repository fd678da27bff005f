// Stand-in for Cobblemon (com.cobblemon), written from this mod's calls: plain state, no battle simulation.
package com.cobblemon.mod.common.pokemon.properties;

/** Marks a Pokémon as a copy made for a battle. */
public final class BattleCloneProperty {
    public static final BattleCloneProperty INSTANCE = new BattleCloneProperty();

    private BattleCloneProperty() {
    }

    public FlagProperty isBattleClone() {
        return new FlagProperty();
    }
}

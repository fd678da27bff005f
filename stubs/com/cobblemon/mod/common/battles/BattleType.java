// Stand-in for Cobblemon (com.cobblemon), written from this mod's calls: plain state, no battle simulation.
package com.cobblemon.mod.common.battles;

/** How many Pokémon each side has out at once, shared between the side's actors. */
public enum BattleType {
    SINGLES(1), DOUBLES(2), MULTI(2);

    private final int slotsPerSide;

    BattleType(int slotsPerSide) {
        this.slotsPerSide = slotsPerSide;
    }

    public int getSlotsPerSide() {
        return slotsPerSide;
    }
}

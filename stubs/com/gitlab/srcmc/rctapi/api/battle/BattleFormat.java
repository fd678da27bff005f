// Stand-in for the RCT API (com.gitlab.srcmc.rctapi), written from this mod's calls: trainers and a battle manager over the Cobblemon stand-in.
package com.gitlab.srcmc.rctapi.api.battle;

/** The RCT formats, each backed by a Cobblemon format. */
public final class BattleFormat {
    public static final BattleFormat GEN_9_SINGLES = new BattleFormat(com.cobblemon.mod.common.battles.BattleFormat.Companion.getGEN_9_SINGLES());
    public static final BattleFormat GEN_9_DOUBLES = new BattleFormat(com.cobblemon.mod.common.battles.BattleFormat.Companion.getGEN_9_DOUBLES());
    public static final BattleFormat GEN_9_MULTI = new BattleFormat(com.cobblemon.mod.common.battles.BattleFormat.Companion.getGEN_9_MULTI());

    private final com.cobblemon.mod.common.battles.BattleFormat cobblemonFormat;

    private BattleFormat(com.cobblemon.mod.common.battles.BattleFormat cobblemonFormat) {
        this.cobblemonFormat = cobblemonFormat;
    }

    public com.cobblemon.mod.common.battles.BattleFormat getCobblemonBattleFormat() {
        return cobblemonFormat;
    }
}

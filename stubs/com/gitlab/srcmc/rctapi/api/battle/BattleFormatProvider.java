// Stand-in for the RCT API (com.gitlab.srcmc.rctapi), written from this mod's calls: trainers and a battle manager over the Cobblemon stand-in.
package com.gitlab.srcmc.rctapi.api.battle;

import com.cobblemon.mod.common.battles.BattleFormat;

/** Supplies the Cobblemon format a battle runs under. */
@FunctionalInterface
public interface BattleFormatProvider {
    BattleFormat get();
}

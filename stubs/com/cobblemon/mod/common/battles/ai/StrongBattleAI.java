// Stand-in for Cobblemon (com.cobblemon), written from this mod's calls: plain state, no battle simulation.
package com.cobblemon.mod.common.battles.ai;

import com.cobblemon.mod.common.api.battles.model.ai.BattleAI;

/** An AI of the given skill; like every stand-in AI it makes no choices of its own (see BattleAI). */
public class StrongBattleAI implements BattleAI {
    public StrongBattleAI(int skill) {
    }
}

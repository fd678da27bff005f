// Stand-in for Cobblemon (com.cobblemon), written from this mod's calls: plain state, no battle simulation.
package com.cobblemon.mod.common.battles.ai;

import com.cobblemon.mod.common.api.battles.model.ai.BattleAI;

/** An AI of the given skill. */
public class StrongBattleAI implements BattleAI {
    private final int skill;

    public StrongBattleAI(int skill) {
        this.skill = skill;
    }

}

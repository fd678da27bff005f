// Stand-in for the RCT API (com.gitlab.srcmc.rctapi), written from this mod's calls: trainers and a battle manager over the Cobblemon stand-in.
package com.gitlab.srcmc.rctapi.api.ai;

import com.cobblemon.mod.common.api.battles.model.ai.BattleAI;
import com.gitlab.srcmc.rctapi.api.ai.config.RCTBattleAIConfig;

/** A trainer AI with its config; like every stand-in AI it makes no choices of its own (see BattleAI). */
public class RCTBattleAI implements BattleAI {
    public RCTBattleAI(RCTBattleAIConfig config) {
    }
}

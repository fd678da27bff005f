// Stand-in for Cobblemon (com.cobblemon), written from this mod's calls: plain state, no battle simulation.
package com.cobblemon.mod.common.battles.ai;

import com.cobblemon.mod.common.api.battles.model.ai.BattleAI;

/**
 * Makes no choices here, unlike Cobblemon's random AI, which picks random legal actions.
 */
public class RandomBattleAI implements BattleAI {
}

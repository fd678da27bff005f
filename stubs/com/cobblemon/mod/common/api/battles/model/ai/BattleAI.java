// Stand-in for Cobblemon (com.cobblemon), written from this mod's calls: plain state, no battle simulation.
package com.cobblemon.mod.common.api.battles.model.ai;

/** What decides an AI actor's choices; the stand-in's AI actors answer every request with "default". */
public interface BattleAI {
}

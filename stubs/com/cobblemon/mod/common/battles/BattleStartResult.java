// Stand-in for Cobblemon (com.cobblemon), written from this mod's calls: plain state, no battle simulation.
package com.cobblemon.mod.common.battles;

/** What BattleRegistry.startBattle gives back: a SuccessfulBattleStart or an ErroredBattleStart. */
public abstract class BattleStartResult {
}

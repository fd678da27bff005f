// Stand-in for Cobblemon (com.cobblemon), written from this mod's calls: plain state, no battle simulation.
package com.cobblemon.mod.common.battles;

/** A refused start. */
public class ErroredBattleStart extends BattleStartResult {
}

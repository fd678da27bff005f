// Stand-in for Cobblemon (com.cobblemon), written from this mod's calls: plain state, no battle simulation.
package com.cobblemon.mod.common.battles;

import java.util.List;

/** A refused start, with why. */
public class ErroredBattleStart extends BattleStartResult {
    private final List<String> errors;

    public ErroredBattleStart(List<String> errors) {
        this.errors = List.copyOf(errors);
    }

}

// Stand-in for Cobblemon (com.cobblemon), written from this mod's calls: plain state, no battle simulation.
package com.cobblemon.mod.common.battles;

import java.util.List;

/** What an actor is asked to choose for: its active slots, which of them must switch, or to wait. */
public class ShowdownActionRequest {
    private final List<ActiveBattlePokemon> active;
    private final List<Boolean> forceSwitch;
    private final boolean wait;

    public ShowdownActionRequest(List<ActiveBattlePokemon> active, List<Boolean> forceSwitch, boolean wait) {
        this.active = List.copyOf(active);
        this.forceSwitch = List.copyOf(forceSwitch);
        this.wait = wait;
    }

    public List<ActiveBattlePokemon> getActive() {
        return active;
    }

    public List<Boolean> getForceSwitch() {
        return forceSwitch;
    }

    public boolean getWait() {
        return wait;
    }
}

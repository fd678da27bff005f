// Stand-in for Cobblemon (com.cobblemon), written from this mod's calls: plain state, no battle simulation.
package com.cobblemon.mod.common.api;

/** Order in which event subscribers run; the mod subscribes at NORMAL only. */
public enum Priority {
    /**
     * Cobblemon's Priority also has higher and lower levels.
     */
    NORMAL
}

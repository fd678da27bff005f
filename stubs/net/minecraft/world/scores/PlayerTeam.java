// Stand-in for Minecraft 1.21.1 (net.minecraft), written from this mod's calls: plain state, no game simulation.
package net.minecraft.world.scores;

import net.minecraft.ChatFormatting;

/** A scoreboard team; its colour only tints names on clients, so it is not kept. */
public class PlayerTeam {
    /**
     * Ignores the colour in this stub; Minecraft's PlayerTeam keeps it and reports the change to
     * its scoreboard.
     */
    public void setColor(ChatFormatting color) {
    }
}

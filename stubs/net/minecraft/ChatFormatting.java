// Stand-in for Minecraft 1.21.1 (net.minecraft), written from this mod's calls: plain state, no game simulation.
package net.minecraft;

/**
 * This has fewer constants than Minecraft's, with no colour values or code characters.
 */
public enum ChatFormatting {
    DARK_RED,
    DARK_PURPLE,
    GOLD,
    GREEN,
    AQUA,
    RED,
    LIGHT_PURPLE,
    YELLOW,
    BOLD
}

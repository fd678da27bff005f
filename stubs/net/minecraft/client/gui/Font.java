// Stand-in for Minecraft 1.21.1 (net.minecraft), written from this mod's calls: plain state, no game simulation.
package net.minecraft.client.gui;

/** Text metrics: every character is 6 px wide. */
public class Font {
    public int width(String text) {
        return text == null ? 0 : text.length() * 6;
    }
}

// Stand-in for Cobblemon (com.cobblemon), written from this mod's calls: plain state, no battle simulation.
package com.cobblemon.mod.common.api.types;

/** A Pokémon type, such as fire, with the colour it is shown in. */
public class ElementalType {
    private final String name;
    private final int hue;

    public ElementalType(String name, int hue) {
        this.name = name;
        this.hue = hue;
    }

    public String getName() {
        return name;
    }

    /** The type's colour as 0xRRGGBB. */
    public int getHue() {
        return hue;
    }
}

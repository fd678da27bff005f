// Stand-in for Mojang authlib (com.mojang.authlib), written from this mod's calls: plain state.
package com.mojang.authlib.properties;

import java.util.Collection;
import java.util.List;

/** A profile's properties by name; the stand-in's offline profiles carry none (no skin data). */
public class PropertyMap {
    public Collection<Property> get(String name) {
        return List.of();
    }
}

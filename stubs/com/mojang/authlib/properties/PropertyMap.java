// Stand-in for Mojang authlib (com.mojang.authlib), written from this mod's calls: plain state.
package com.mojang.authlib.properties;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** A profile's properties by name; the stand-in's offline profiles start with none (no skin data). */
public class PropertyMap {
    private final Map<String, List<Property>> properties = new HashMap<>();

    public Collection<Property> get(String name) {
        // This returns a copy, where authlib returns Guava's live view of the values.
        return List.copyOf(properties.getOrDefault(name, List.of()));
    }

    public boolean put(String name, Property property) {
        return properties.computeIfAbsent(name, key -> new ArrayList<>()).add(property);
    }
}

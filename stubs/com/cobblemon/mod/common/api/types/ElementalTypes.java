// Stand-in for Cobblemon (com.cobblemon), written from this mod's calls: plain state, no battle simulation.
package com.cobblemon.mod.common.api.types;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/** The eighteen types, by lower-case name. */
public final class ElementalTypes {
    public static final ElementalTypes INSTANCE = new ElementalTypes();

    private final Map<String, ElementalType> types = new LinkedHashMap<>();

    private ElementalTypes() {
        add("normal", 0xA8A77A);
        add("fire", 0xEE8130);
        add("water", 0x6390F0);
        add("electric", 0xF7D02C);
        add("grass", 0x7AC74C);
        add("ice", 0x96D9D6);
        add("fighting", 0xC22E28);
        add("poison", 0xA33EA1);
        add("ground", 0xE2BF65);
        add("flying", 0xA98FF3);
        add("psychic", 0xF95587);
        add("bug", 0xA6B91A);
        add("rock", 0xB6A136);
        add("ghost", 0x735797);
        add("dragon", 0x6F35FC);
        add("dark", 0x705746);
        add("steel", 0xB7B7CE);
        add("fairy", 0xD685AD);
    }

    private void add(String name, int hue) {
        types.put(name, new ElementalType(name, hue));
    }

    /** The type of that lower-case name, or null. */
    public ElementalType get(String name) {
        return types.get(name);
    }

    public Collection<ElementalType> all() {
        return Collections.unmodifiableCollection(types.values());
    }
}

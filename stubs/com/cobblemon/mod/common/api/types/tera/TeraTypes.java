// Stand-in for Cobblemon (com.cobblemon), written from this mod's calls: plain state, no battle simulation.
package com.cobblemon.mod.common.api.types.tera;

import com.cobblemon.mod.common.api.types.ElementalType;
import com.cobblemon.mod.common.api.types.ElementalTypes;
import net.minecraft.resources.ResourceLocation;

import java.util.LinkedHashMap;
import java.util.Map;

/** One tera type for each elemental type, named cobblemon:&lt;type&gt;. */
public final class TeraTypes {
    private record Tera(ResourceLocation id) implements TeraType {
        @Override
        public ResourceLocation getId() {
            return id;
        }
    }

    private static final Map<String, TeraType> TYPES = new LinkedHashMap<>();

    static {
        for (ElementalType type : ElementalTypes.INSTANCE.all()) {
            TYPES.put(type.getName(), new Tera(ResourceLocation.fromNamespaceAndPath("cobblemon", type.getName())));
        }
    }

    private TeraTypes() {
    }

    /** The tera type named "fire" or "cobblemon:fire", or null. */
    public static TeraType get(String name) {
        return TYPES.get(name.startsWith("cobblemon:") ? name.substring("cobblemon:".length()) : name);
    }
}

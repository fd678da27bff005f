// Stand-in for Cobblemon (com.cobblemon), written from this mod's calls: plain state, no battle simulation.
package com.cobblemon.mod.common.api.types.tera;

import com.cobblemon.mod.common.api.types.ElementalType;
import com.cobblemon.mod.common.api.types.ElementalTypes;
import net.minecraft.resources.ResourceLocation;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/** One tera type for each elemental type, plus stellar, named cobblemon:&lt;type&gt;. */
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
        TYPES.put("stellar", new Tera(ResourceLocation.fromNamespaceAndPath("cobblemon", "stellar")));
    }

    private TeraTypes() {
    }

    /** The tera type named "fire" or "cobblemon:fire" (any case), or null. */
    public static TeraType get(String name) {
        if (name == null) {
            return null;
        }
        String key = name.toLowerCase(Locale.ROOT);
        return TYPES.get(key.startsWith("cobblemon:") ? key.substring("cobblemon:".length()) : key);
    }

    public static TeraType forElementalType(ElementalType type) {
        return type == null ? null : get(type.getName());
    }
}

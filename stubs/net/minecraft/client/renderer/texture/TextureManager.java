// Stand-in for Minecraft 1.21.1 (net.minecraft), written from this mod's calls: plain state, no game simulation.
package net.minecraft.client.renderer.texture;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

/** The client's textures by location; nothing is uploaded to a GPU. */
public class TextureManager {
    private final Map<ResourceLocation, AbstractTexture> textures = new HashMap<>();
    private final Map<String, Integer> dynamicCounts = new HashMap<>();

    /** Registers the texture under a new location, minecraft:dynamic/<name>_<n>, and returns it. */
    public synchronized ResourceLocation register(String name, DynamicTexture texture) {
        int count = dynamicCounts.merge(name, 1, Integer::sum);
        ResourceLocation location = ResourceLocation.fromNamespaceAndPath("minecraft", "dynamic/" + name + "_" + count);
        textures.put(location, texture);
        return location;
    }

    /** The texture registered under the location; null when there is none (files are not loaded here). */
    public synchronized AbstractTexture getTexture(ResourceLocation location) {
        // An unknown location gives null here; the game loads it from resources instead.
        return textures.get(location);
    }
}

// Stand-in for Minecraft 1.21.1 (net.minecraft), written from this mod's calls: plain state, no game simulation.
package net.minecraft.client.resources;

import java.util.UUID;

import net.minecraft.resources.ResourceLocation;

/** The skins of players who have none of their own; the stand-in knows two, one picked by the id. */
public final class DefaultPlayerSkin {
    private static final PlayerSkin[] DEFAULT_SKINS = {
            new PlayerSkin(ResourceLocation.fromNamespaceAndPath("minecraft", "textures/entity/player/wide/steve.png")),
            new PlayerSkin(ResourceLocation.fromNamespaceAndPath("minecraft", "textures/entity/player/slim/alex.png"))
    };

    private DefaultPlayerSkin() {
    }

    public static PlayerSkin get(UUID id) {
        return DEFAULT_SKINS[Math.floorMod(id.hashCode(), DEFAULT_SKINS.length)];
    }
}

// Stand-in for Minecraft 1.21.1 (net.minecraft), written from this mod's calls: plain state, no game simulation.
package net.minecraft.client.resources;

import com.mojang.authlib.GameProfile;
import com.mojang.authlib.properties.Property;

import net.minecraft.resources.ResourceLocation;

/**
 * Skins by game profile. Nothing is downloaded here: a profile with "textures" data gets a skin
 * location named after that data, any other profile the default skin for its id.
 */
public class SkinManager {
    public PlayerSkin getInsecureSkin(GameProfile profile) {
        for (Property textures : profile.getProperties().get("textures")) {
            // Nothing is downloaded; the game gives the default skin until its download finishes.
            return new PlayerSkin(ResourceLocation.fromNamespaceAndPath("minecraft", "skins/" + Integer.toHexString(textures.value().hashCode())));
        }
        return DefaultPlayerSkin.get(profile.getId());
    }
}

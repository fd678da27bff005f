/*
 * Picks and loads the skin texture for tower trainers drawn with the standard player model.
 * getTextureLocation runs on every frame and tries custom skins from SkinManager first.
 * skinTexture loads each named PNG into a dynamic texture only once and caches the result,
 * failures included, in a map shared by all trainers. The owner's texture property and then the
 * default skin for the trainer's UUID are used only when no custom texture comes back.
 */
package battle.tower.client;

import battle.tower.BattleTower;
import battle.tower.data.SkinManager;
import battle.tower.entity.BattleTowerTrainerEntity;

import com.mojang.authlib.GameProfile;
import com.mojang.authlib.properties.Property;
import com.mojang.blaze3d.platform.NativeImage;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.resources.ResourceLocation;

/**
 * Draws the tower trainer with the player model. Its skin is, in this order: for "__random__", one
 * of the loaded custom skins picked by the trainer's id (so a trainer keeps its skin); the loaded
 * custom skin it names; its owner's skin; the default skin for its id.
 */
public class BattleTowerTrainerRenderer extends MobRenderer<BattleTowerTrainerEntity, PlayerModel<BattleTowerTrainerEntity>> {

    private static final String RANDOM_SKIN = "__random__";
    // Custom skins loaded as textures, by name; null for a file that could not be read.
    private static final Map<String, ResourceLocation> SKIN_TEXTURES = new HashMap<>();

    public BattleTowerTrainerRenderer(EntityRendererProvider.Context context) {
        // The false argument builds the wide-armed player model rather than the slim one, and 0.5F
        // is the shadow radius.
        super(context, new PlayerModel<>(context.bakeLayer(ModelLayers.PLAYER), false), 0.5F);
    }

    @Override
    public ResourceLocation getTextureLocation(BattleTowerTrainerEntity entity) {
        List<String> skins = SkinManager.getSkins();
        // Lower-cased before matching, so a list entry that contains capitals is never matched by
        // name.
        String customSkin = entity.getCustomSkin().toLowerCase(Locale.ROOT);
        ResourceLocation texture = null;
        if (customSkin.equals(RANDOM_SKIN) && !skins.isEmpty()) {
            // floorMod keeps the index in range for a negative hash: a hash of -7 with three skins
            // gives index 2. The pick depends on the list's order and size, so adding a skin can
            // move a trainer to another one.
            texture = skinTexture(skins.get(Math.floorMod(entity.getUUID().hashCode(), skins.size())));
        } else if (skins.contains(customSkin)) {
            texture = skinTexture(customSkin);
        }
        // Null here covers no match, an empty list and a file that failed to load.
        if (texture != null) {
            return texture;
        }

        Minecraft minecraft = Minecraft.getInstance();
        Property ownerTexture = entity.getOwnerTextureProperty();
        if (ownerTexture != null) {
            // The profile carries only the trainer's UUID, its name and the owner's texture
            // property, and the client's skin manager resolves the texture from that property.
            GameProfile profile = new GameProfile(entity.getUUID(), entity.getTrainerName());
            profile.getProperties().put("textures", ownerTexture);
            return minecraft.getSkinManager().getInsecureSkin(profile).texture();
        }
        return DefaultPlayerSkin.get(entity.getUUID()).texture();
    }

    /**
     * A skin's PNG is read once; a file that can't be read is logged once and gives null, so the
     * next choice of skin applies.
     */
    private static synchronized ResourceLocation skinTexture(String name) {
        // containsKey is used rather than a null check, so a cached failure is not read again on
        // each frame.
        if (SKIN_TEXTURES.containsKey(name)) {
            return SKIN_TEXTURES.get(name);
        }
        // The method is synchronized on the class, so two callers cannot read and register the
        // same file twice.
        ResourceLocation texture = null;
        try (InputStream stream = Files.newInputStream(SkinManager.getSkinFile(name))) {
            texture = Minecraft.getInstance().getTextureManager().register("battle_tower_skin", new DynamicTexture(NativeImage.read(stream)));
        } catch (IOException e) {
            BattleTower.LOGGER.error("Failed to load trainer skin {}: {}", name, e.getMessage());
        }
        SKIN_TEXTURES.put(name, texture);
        return texture;
    }
}

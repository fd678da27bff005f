/*
 * A stand-still mob that only represents a tower trainer: it keeps a display name, a skin choice,
 * the owner's skin texture and a facing direction. The setters are used on the server.
 * writeSpawnData sends the skin and the texture to the client, and readSpawnData rebuilds them
 * there in the same order, where the getters serve the renderer.
 */
package battle.tower.entity;

import com.mojang.authlib.properties.Property;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.entity.IEntityWithComplexSpawn;

/**
 * The visual trainer of a tower battle. It has no goals, so it stands still; the battle itself
 * runs against an unseen RCT trainer. Its name, skin and facing are plain state for the renderer;
 * the skin and the owner's texture travel to the client with the entity's spawn data.
 */
public class BattleTowerTrainerEntity extends PathfinderMob implements IEntityWithComplexSpawn {
    private String trainerName = "";
    // A skin name, or "__random__" for a skin the client picks.
    private String customSkin = "";
    /**
     * Null when the owner had no textures property; on the client it is only set from the spawn
     * data.
     */
    private Property ownerTextureProperty;

    public BattleTowerTrainerEntity(EntityType<? extends BattleTowerTrainerEntity> type, Level level) {
        super(type, level);
    }

    /**
     * Keeps the owner's skin texture so the client can show it when no other skin applies.
     */
    public void cacheOwnerTextureProperty(ServerPlayer owner) {
        // Reset first, so an owner without textures also clears a texture cached earlier.
        this.ownerTextureProperty = null;
        // Keeps only the first "textures" property and ignores any others.
        for (Property property : owner.getGameProfile().getProperties().get("textures")) {
            this.ownerTextureProperty = property;
            break;
        }
    }

    public void setTrainerName(String trainerName) {
        this.trainerName = trainerName == null ? "" : trainerName;
        // The name tag is always shown, not only when the player looks at the entity.
        setCustomName(Component.literal(this.trainerName));
        setCustomNameVisible(true);
    }

    /**
     * Sets body, head and entity rotation together so the renderer does not draw the head turned
     * away from the body.
     */
    public void setEntityYaw(float yaw) {
        setYRot(yaw);
        setYHeadRot(yaw);
        setYBodyRot(yaw);
    }

    public void setCustomSkin(String customSkin) {
        this.customSkin = customSkin == null ? "" : customSkin;
    }

    @Override
    public void writeSpawnData(RegistryFriendlyByteBuf buffer) {
        // Order is skin, presence flag, value, then signature; readSpawnData must read the fields
        // in exactly this order or later fields are read from the wrong bytes.
        buffer.writeUtf(customSkin);
        // The flag lets the client tell an owner without textures apart from an empty texture
        // value.
        buffer.writeBoolean(ownerTextureProperty != null);
        if (ownerTextureProperty != null) {
            buffer.writeUtf(ownerTextureProperty.value());
            // An unsigned property travels with an empty signature.
            buffer.writeUtf(ownerTextureProperty.signature() == null ? "" : ownerTextureProperty.signature());
        }
    }

    @Override
    public void readSpawnData(RegistryFriendlyByteBuf additionalData) {
        customSkin = additionalData.readUtf();
        if (additionalData.readBoolean()) {
            String value = additionalData.readUtf();
            String signature = additionalData.readUtf();
            // Turns the empty-string signature back into null, so an unsigned property round-trips
            // unchanged.
            ownerTextureProperty = new Property("textures", value, signature.isEmpty() ? null : signature);
        }
    }

    public String getTrainerName() {
        return trainerName;
    }

    public String getCustomSkin() {
        return customSkin;
    }

    public Property getOwnerTextureProperty() {
        return ownerTextureProperty;
    }
}

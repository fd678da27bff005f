// Stand-in for Minecraft 1.21.1 (net.minecraft), written from this mod's calls: plain state, no game simulation.
package net.minecraft.world.entity.player;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import com.mojang.authlib.GameProfile;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/** A named player with an inventory; the UUID is the offline-mode one derived from the name. */
public abstract class Player extends LivingEntity {
    private final GameProfile gameProfile;
    private final Inventory inventory = new Inventory();

    protected Player(Level level, String name) {
        super(EntityType.PLAYER, level);
        this.gameProfile = new GameProfile(UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)), name);
        setUUID(gameProfile.getId());
    }

    public GameProfile getGameProfile() {
        return gameProfile;
    }

    public Component getName() {
        return Component.literal(gameProfile.getName());
    }

    @Override
    public String getScoreboardName() {
        return gameProfile.getName();
    }

    public Inventory getInventory() {
        return inventory;
    }

    /** Drops the stack at the player's feet: an item entity joins the level. */
    public void drop(ItemStack stack, boolean throwRandomly) {
        if (!stack.isEmpty()) {
            // Minecraft spawns the item just below eye height with motion and a pickup delay and
            // returns it, but here it lies at the feet.
            level().addFreshEntity(new ItemEntity(level(), getX(), getY(), getZ(), stack));
        }
    }
}

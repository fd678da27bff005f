// Stand-in for Minecraft 1.21.1 (net.minecraft), written from this mod's calls: plain state, no game simulation.
package net.minecraft.world.entity;

import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.level.Level;

/** A mob; AI and despawning are not simulated. */
public abstract class Mob extends LivingEntity {
    protected Mob(EntityType<? extends Mob> type, Level level) {
        super(type, level);
    }

    public static AttributeSupplier.Builder createMobAttributes() {
        // The builder is empty, whereas Minecraft's adds follow range and attack knockback.
        return new AttributeSupplier.Builder();
    }

    public void setNoAi(boolean noAi) {
    }

    public void setPersistenceRequired() {
    }
}

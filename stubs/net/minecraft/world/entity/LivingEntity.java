// Stand-in for Minecraft 1.21.1 (net.minecraft), written from this mod's calls: plain state, no game simulation.
package net.minecraft.world.entity;

import net.minecraft.core.Holder;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.level.Level;

/** Health as plain state: damage lowers it, nothing heals or ticks. Effects and body turning are not simulated. */
public abstract class LivingEntity extends Entity {
    private float health = 20.0F;

    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
    }

    public boolean isDeadOrDying() {
        return health <= 0.0F;
    }

    /** Invulnerable entities ignore damage; otherwise health goes down by the amount. */
    public void hurt(DamageSource source, float amount) {
        // The source is ignored: in Minecraft a bypassing source such as genericKill still hurts
        // an invulnerable entity, but in this stub it does not.
        if (!isInvulnerable()) {
            health = Math.max(0.0F, health - amount);
        }
    }

    /** Dies at once, invulnerable or not; the body stays until discarded. */
    public void kill() {
        health = 0.0F;
    }

    public void addEffect(MobEffectInstance effect) {
    }

    public void removeEffect(Holder<MobEffect> effect) {
    }

    public void setYBodyRot(float yBodyRot) {
    }

    public void setYHeadRot(float yHeadRot) {
    }
}

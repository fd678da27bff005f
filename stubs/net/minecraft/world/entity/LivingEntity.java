// Stand-in for Minecraft 1.21.1 (net.minecraft), written from this mod's calls: plain state, no game simulation.
package net.minecraft.world.entity;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.Holder;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.level.Level;

/** Health and effects as plain state: damage lowers health, nothing heals or ticks. */
public abstract class LivingEntity extends Entity {
    private final Map<Holder<MobEffect>, MobEffectInstance> activeEffects = new HashMap<>();
    private float health;
    public float yBodyRot;
    public float yHeadRot;

    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
        this.health = getMaxHealth();
    }

    public float getMaxHealth() {
        return 20.0F;
    }

    public void setHealth(float health) {
        this.health = Math.max(0.0F, Math.min(getMaxHealth(), health));
    }

    public boolean isDeadOrDying() {
        return health <= 0.0F;
    }

    /** Invulnerable or dead entities ignore damage; otherwise health goes down by the amount. */
    @Override
    public boolean hurt(DamageSource source, float amount) {
        if (isInvulnerable() || isDeadOrDying()) {
            return false;
        }
        setHealth(health - amount);
        return true;
    }

    /** Dies at once, invulnerable or not; the body stays until discarded. */
    @Override
    public void kill() {
        health = 0.0F;
    }

    public boolean addEffect(MobEffectInstance effect) {
        activeEffects.put(effect.getEffect(), effect);
        return true;
    }

    public boolean removeEffect(Holder<MobEffect> effect) {
        return activeEffects.remove(effect) != null;
    }

    public void setYBodyRot(float yBodyRot) {
        this.yBodyRot = yBodyRot;
    }

    public void setYHeadRot(float yHeadRot) {
        this.yHeadRot = yHeadRot;
    }
}

// Stand-in for Minecraft 1.21.1 (net.minecraft), written from this mod's calls: plain state, no game simulation.
package net.minecraft.world.effect;

import net.minecraft.core.Holder;

public class MobEffectInstance {
    /**
     * Every argument is dropped, whereas Minecraft keeps the effect, duration, amplifier and
     * flags.
     */
    public MobEffectInstance(Holder<MobEffect> effect, int duration, int amplifier, boolean ambient, boolean visible) {
    }
}

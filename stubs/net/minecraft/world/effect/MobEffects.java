// Stand-in for Minecraft 1.21.1 (net.minecraft), written from this mod's calls: plain state, no game simulation.
package net.minecraft.world.effect;

import net.minecraft.core.Holder;

public final class MobEffects {
    /**
     * These are direct holders, not registry references as in Minecraft.
     */
    public static final Holder<MobEffect> GLOWING = Holder.direct(new MobEffect());
    public static final Holder<MobEffect> DARKNESS = Holder.direct(new MobEffect());

    private MobEffects() {}
}

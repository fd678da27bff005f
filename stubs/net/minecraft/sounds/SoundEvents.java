// Stand-in for Minecraft 1.21.1 (net.minecraft), written from this mod's calls: plain state, no game simulation.
package net.minecraft.sounds;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceLocation;

public final class SoundEvents {
    public static final Holder<SoundEvent> GENERIC_EXPLODE = event("entity.generic.explode");
    public static final Holder<SoundEvent> UI_BUTTON_CLICK = event("ui.button.click");

    private SoundEvents() {}

    private static Holder<SoundEvent> event(String name) {
        // These are direct holders, whereas Minecraft's are registry references.
        return Holder.direct(SoundEvent.createVariableRangeEvent(ResourceLocation.fromNamespaceAndPath("minecraft", name)));
    }
}

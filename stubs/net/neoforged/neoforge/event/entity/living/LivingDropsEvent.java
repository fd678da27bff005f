// Stand-in for NeoForge 21.1 (net.neoforged), written from this mod's calls: the loader's part played in-JVM, plain state.
package net.neoforged.neoforge.event.entity.living;

import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

/** Game bus: a dying entity is about to drop its loot; cancelled means it drops nothing. */
public class LivingDropsEvent extends Event implements ICancellableEvent {
    /**
     * Only the entity here; NeoForge's event also carries the damage source and drops.
     */
    private final LivingEntity entity;

    public LivingDropsEvent(LivingEntity entity) {
        this.entity = entity;
    }

    public LivingEntity getEntity() {
        return entity;
    }
}

// Stand-in for Cobblemon (com.cobblemon), written from this mod's calls: plain state, no battle simulation.
package com.cobblemon.mod.common.util;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public final class EntityExtensionsKt {
    private EntityExtensionsKt() {
    }

    /** Moves the entity to the position; the stand-in's world has no blocks in the way. */
    public static void setPositionSafely(Entity entity, Vec3 position) {
        entity.setPos(position.x, position.y, position.z);
    }
}

// Stand-in for Minecraft 1.21.1 (net.minecraft), written from this mod's calls: plain state, no game simulation.
package net.minecraft.client.model;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.world.entity.LivingEntity;

/** The player's model, with wide or slim arms. */
public class PlayerModel<T extends LivingEntity> extends EntityModel<T> {
    /**
     * Both arguments are ignored; Minecraft's model takes its parts from root.
     */
    public PlayerModel(ModelPart root, boolean slim) {
    }
}

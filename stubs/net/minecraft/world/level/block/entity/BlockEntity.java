// Stand-in for Minecraft 1.21.1 (net.minecraft), written from this mod's calls: plain state, no game simulation.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

public abstract class BlockEntity {
    /**
     * The constructor keeps nothing, whereas Minecraft stores the type, position and state.
     */
    public BlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState blockState) {
    }
}

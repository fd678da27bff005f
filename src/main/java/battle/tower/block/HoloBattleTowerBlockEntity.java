/*
 * The block entity for the tower terminal, bound to the block entity type registered in
 * BattleTowerBlocks; it stores nothing.
 */
package battle.tower.block;

import battle.tower.BattleTowerBlocks;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Carries the holographic tower's renderer; holds no data of its own.
 */
public class HoloBattleTowerBlockEntity extends BlockEntity {

    public HoloBattleTowerBlockEntity(BlockPos pos, BlockState state) {
        // The type comes from a registry holder, so it must be registered before any terminal is
        // placed or loaded.
        super(BattleTowerBlocks.HOLO_BATTLE_TOWER_BLOCK_ENTITY.get(), pos, state);
    }
}

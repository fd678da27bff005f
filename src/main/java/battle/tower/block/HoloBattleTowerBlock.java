/*
 * A block that has a block entity and, when used with an empty hand on the server, sends the using
 * player a packet that opens the tower screen for this block's position. The client then opens the
 * screen from that packet.
 */
package battle.tower.block;

import battle.tower.network.BattleTowerNetwork;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

/**
 * The Battle Tower terminal: using it opens the tower screen for that player.
 */
public class HoloBattleTowerBlock extends Block implements EntityBlock {

    public HoloBattleTowerBlock(Properties properties) {
        super(properties);
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        // Every placed terminal gets a block entity, which carries the block's renderer.
        return new HoloBattleTowerBlockEntity(pos, state);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hitResult) {
        // Only the server sends the open-screen packet; the client side does nothing here beyond
        // the hand swing.
        if (!level.isClientSide() && player instanceof ServerPlayer serverPlayer) {
            BattleTowerNetwork.sendToPlayer(serverPlayer, new BattleTowerNetwork.OpenScreenPayload(pos));
        }
        // sidedSuccess gives SUCCESS on the client, which swings the hand, and CONSUME on the
        // server, so both sides treat the use as handled.
        return InteractionResult.sidedSuccess(level.isClientSide());
    }
}

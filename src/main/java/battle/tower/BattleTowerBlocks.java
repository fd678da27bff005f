/*
 * Declares the terminal block, its block entity type and its block item in three deferred
 * registers, which register hands to the mod bus. The block entity type and the item both call get
 * on the block holder inside their suppliers, so those suppliers only work once the block itself
 * has been registered.
 */
package battle.tower;

import battle.tower.block.HoloBattleTowerBlock;
import battle.tower.block.HoloBattleTowerBlockEntity;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * The holographic tower block that opens the Battle Tower screen, its block entity and its item.
 */
public class BattleTowerBlocks {
    private static final DeferredRegister<Block> BLOCKS = DeferredRegister.create(Registries.BLOCK, BattleTower.MOD_ID);
    private static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITIES = DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, BattleTower.MOD_ID);
    private static final DeferredRegister<Item> ITEMS = DeferredRegister.create(Registries.ITEM, BattleTower.MOD_ID);

    /**
     * Built from plain default properties; no strength, sound or other behaviour is set here.
     */
    public static final DeferredHolder<Block, HoloBattleTowerBlock> HOLO_BATTLE_TOWER_BLOCK =
            BLOCKS.register("holo_battle_tower", () -> new HoloBattleTowerBlock(BlockBehaviour.Properties.of()));

    /**
     * build(null) supplies no data-fixer type for the block entity.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<HoloBattleTowerBlockEntity>> HOLO_BATTLE_TOWER_BLOCK_ENTITY =
            BLOCK_ENTITIES.register("holo_battle_tower", () ->
                    BlockEntityType.Builder.of(HoloBattleTowerBlockEntity::new, HOLO_BATTLE_TOWER_BLOCK.get()).build(null));

    public static final DeferredHolder<Item, BlockItem> HOLO_BATTLE_TOWER_ITEM =
            ITEMS.register("holo_battle_tower", () -> new BlockItem(HOLO_BATTLE_TOWER_BLOCK.get(), new Item.Properties()));

    /**
     * Must be called with the mod bus before the registry events fire; otherwise the holders above
     * are never bound.
     */
    public static void register(IEventBus modEventBus) {
        BLOCKS.register(modEventBus);
        BLOCK_ENTITIES.register(modEventBus);
        ITEMS.register(modEventBus);
    }
}

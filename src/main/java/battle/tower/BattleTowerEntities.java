/*
 * Registers the trainer entity type in a deferred register that register attaches to the mod bus.
 */
package battle.tower;

import battle.tower.entity.BattleTowerTrainerEntity;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * The visual trainer that stands opposite the player during a tower battle.
 */
public class BattleTowerEntities {
    private static final DeferredRegister<EntityType<?>> ENTITY_TYPES = DeferredRegister.create(Registries.ENTITY_TYPE, BattleTower.MOD_ID);

    /**
     * A 0.6 by 1.8 block hitbox, the player's size; the MISC category keeps it out of natural mob
     * spawning.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<BattleTowerTrainerEntity>> BATTLE_TOWER_TRAINER =
            ENTITY_TYPES.register("battle_tower_trainer", () ->
                    EntityType.Builder.of(BattleTowerTrainerEntity::new, MobCategory.MISC)
                            .sized(0.6F, 1.8F)
                            .build("battle_tower_trainer"));

    public static void register(IEventBus modEventBus) {
        ENTITY_TYPES.register(modEventBus);
    }
}

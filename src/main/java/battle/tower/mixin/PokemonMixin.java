/*
 * Changes two Pokemon methods for boss battles. Before sendOutWithAnimation runs, its first Vec3
 * argument is swapped for a position stored for this Pokemon's UUID, if there is one. At the end
 * of setCurrentHealth, BossBattleHooks is told about the change.
 */
package battle.tower.mixin;

import battle.tower.battle.BattleTowerManager;
import battle.tower.battle.BossBattleHooks;

import com.cobblemon.mod.common.pokemon.Pokemon;

import net.minecraft.world.phys.Vec3;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * A boss battle's Pokémon go out at the arena's send-out points, and each health change of a
 * boss Pokémon reaches its shared HP pool.
 */
@Mixin(Pokemon.class)
public abstract class PokemonMixin {

    /**
     * Changes the method's first Vec3 parameter before its body uses it.
     */
    @ModifyVariable(method = "sendOutWithAnimation", at = @At("HEAD"), argsOnly = true, ordinal = 0)
    private Vec3 battleTower$pendingBossSendOut(Vec3 position) {
        Vec3 pending = BattleTowerManager.getPendingBossPokemonSendOutPosition(((Pokemon) (Object) this).getUuid());
        // With no stored position, the caller's position is used as given.
        return pending != null ? pending : position;
    }

    /**
     * Runs for every Pokemon, not only bosses; BossBattleHooks.onHealthChanged receives the
     * Pokemon and must decide for itself whether it matters. As a TAIL injection, it runs before
     * the method's final return only.
     */
    @Inject(method = "setCurrentHealth", at = @At("TAIL"))
    private void battleTower$bossHealthChanged(int health, CallbackInfo ci) {
        BossBattleHooks.onHealthChanged((Pokemon) (Object) this);
    }
}

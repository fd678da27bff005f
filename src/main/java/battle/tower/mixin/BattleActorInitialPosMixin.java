/*
 * Applies to both player and Pokemon battle actors. At the start of getInitialPos, it asks
 * BattleTowerManager for a position stored under the actor's UUID. A non-null position becomes the
 * return value and the original method does not run. Null lets Cobblemon's recorded position
 * through unchanged.
 */
package battle.tower.mixin;

import battle.tower.battle.BattleTowerManager;

import com.cobblemon.mod.common.api.battles.model.actor.BattleActor;
import com.cobblemon.mod.common.battles.actor.PlayerBattleActor;
import com.cobblemon.mod.common.battles.actor.PokemonBattleActor;

import net.minecraft.world.phys.Vec3;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * A boss battle's actors stand where the arena puts them: the stand seeded for the actor replaces
 * the position Cobblemon recorded when the battle began.
 */
@Mixin({PlayerBattleActor.class, PokemonBattleActor.class})
public abstract class BattleActorInitialPosMixin {

    @Inject(method = "getInitialPos", at = @At("HEAD"), cancellable = true)
    private void battleTower$pendingBossStand(CallbackInfoReturnable<Vec3> cir) {
        // Looked up by the actor's UUID, so only actors that have a stored stand are affected.
        Vec3 pending = BattleTowerManager.getPendingBossActorInitialPosition(((BattleActor) (Object) this).getUuid());
        if (pending != null) {
            // Setting a return value on this cancellable injection ends getInitialPos at once.
            cir.setReturnValue(pending);
        }
    }
}

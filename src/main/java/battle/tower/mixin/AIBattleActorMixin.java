/*
 * Runs at the start of AIBattleActor.onChoiceRequested. When
 * BattleTowerManager.deferBossOpeningAiChoice returns true, the call is cancelled and the AI makes
 * no choice for that request; when the choice is made later is decided by BattleTowerManager.
 */
package battle.tower.mixin;

import battle.tower.battle.BattleTowerManager;

import com.cobblemon.mod.common.api.battles.model.actor.AIBattleActor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Holds back a boss's opening AI choice while the player's choice state is still being set up.
 */
@Mixin(AIBattleActor.class)
public abstract class AIBattleActorMixin {

    @Inject(method = "onChoiceRequested", at = @At("HEAD"), cancellable = true)
    private void battleTower$deferBossOpeningChoice(CallbackInfo ci) {
        // The double cast through Object lets the mixin class refer to itself as the target
        // AIBattleActor.
        if (BattleTowerManager.deferBossOpeningAiChoice((AIBattleActor) (Object) this)) {
            ci.cancel();
        }
    }
}

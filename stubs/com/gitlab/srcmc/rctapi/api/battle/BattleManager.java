// Stand-in for the RCT API (com.gitlab.srcmc.rctapi), written from this mod's calls: trainers and a battle manager over the Cobblemon stand-in.
package com.gitlab.srcmc.rctapi.api.battle;

import com.cobblemon.mod.common.api.battles.model.actor.BattleActor;
import com.cobblemon.mod.common.battles.BattleRegistry;
import com.cobblemon.mod.common.battles.BattleSide;
import com.cobblemon.mod.common.battles.BattleStartResult;
import com.cobblemon.mod.common.battles.SuccessfulBattleStart;
import com.gitlab.srcmc.rctapi.api.trainer.Trainer;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/** Starts Cobblemon battles between trainers and keeps their state while they run. */
public class BattleManager {
    private final Map<UUID, BattleState> states = new ConcurrentHashMap<>();

    /** The battle id, or null when Cobblemon refused the start. */
    public UUID startBattle(List<? extends Trainer> side1, List<? extends Trainer> side2,
                            BattleFormatProvider format, BattleRules rules) {
        BattleStartResult result = BattleRegistry.startBattle(format.get(), toSide(side1), toSide(side2), false);
        if (!(result instanceof SuccessfulBattleStart started)) {
            return null;
        }
        UUID battleId = started.getBattle().getBattleId();
        states.put(battleId, new BattleState(started.getBattle()));
        return battleId;
    }

    private static BattleSide toSide(List<? extends Trainer> trainers) {
        BattleActor[] actors = new BattleActor[trainers.size()];
        for (int i = 0; i < actors.length; i++) {
            actors[i] = trainers.get(i).createBattleActor();
        }
        return new BattleSide(actors);
    }

    /** The state of a battle still registered with Cobblemon, else null. */
    public BattleState getState(UUID battleId) {
        if (battleId == null) {
            return null;
        }
        if (BattleRegistry.getBattle(battleId) == null) {
            states.remove(battleId);
            return null;
        }
        return states.get(battleId);
    }
}

// Stand-in for the RCT API (com.gitlab.srcmc.rctapi), written from this mod's calls: trainers and a battle manager over the Cobblemon stand-in.
package com.gitlab.srcmc.rctapi.api;

import com.gitlab.srcmc.rctapi.api.battle.BattleManager;

public class RCTApi {
    private final BattleManager battleManager = new BattleManager();

    public BattleManager getBattleManager() {
        return battleManager;
    }
}

// Stand-in for the RCT API (com.gitlab.srcmc.rctapi), written from this mod's calls: trainers and a battle manager over the Cobblemon stand-in.
package com.gitlab.srcmc.rctapi.api.battle;

/** Per-battle rules: item uses and level adjustment, which the stand-in's battles do not simulate, so they are not kept. */
public final class BattleRules {
    private BattleRules() {
    }

    public static class Builder {
        public Builder withMaxItemUses(int maxItemUses) {
            return this;
        }

        public Builder withAdjustPlayerLevels(boolean adjust) {
            return this;
        }

        public Builder withAdjustNPCLevels(boolean adjust) {
            return this;
        }

        public BattleRules build() {
            return new BattleRules();
        }
    }
}

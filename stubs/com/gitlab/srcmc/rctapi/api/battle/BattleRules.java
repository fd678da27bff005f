// Stand-in for the RCT API (com.gitlab.srcmc.rctapi), written from this mod's calls: trainers and a battle manager over the Cobblemon stand-in.
package com.gitlab.srcmc.rctapi.api.battle;

/** Per-battle rules: how many items a trainer may use and whether levels are adjusted. */
public final class BattleRules {
    private final int maxItemUses;
    private final boolean adjustPlayerLevels;
    private final boolean adjustNPCLevels;

    private BattleRules(Builder builder) {
        this.maxItemUses = builder.maxItemUses;
        this.adjustPlayerLevels = builder.adjustPlayerLevels;
        this.adjustNPCLevels = builder.adjustNPCLevels;
    }

    public static class Builder {
        private int maxItemUses;
        private boolean adjustPlayerLevels;
        private boolean adjustNPCLevels;

        public Builder withMaxItemUses(int maxItemUses) {
            this.maxItemUses = maxItemUses;
            return this;
        }

        public Builder withAdjustPlayerLevels(boolean adjust) {
            this.adjustPlayerLevels = adjust;
            return this;
        }

        public Builder withAdjustNPCLevels(boolean adjust) {
            this.adjustNPCLevels = adjust;
            return this;
        }

        public BattleRules build() {
            return new BattleRules(this);
        }
    }
}

// Stand-in for the RCT API (com.gitlab.srcmc.rctapi), written from this mod's calls: trainers and a battle manager over the Cobblemon stand-in.
package com.gitlab.srcmc.rctapi.api.ai.config;

/** How an RCT trainer AI weighs its options; the stand-in's AI makes no choices, so the weights are not kept. */
public final class RCTBattleAIConfig {
    private RCTBattleAIConfig() {
    }

    public static class Builder {
        public Builder withMoveBias(double bias) {
            return this;
        }

        public Builder withStatusMoveBias(double bias) {
            return this;
        }

        public Builder withSwitchBias(double bias) {
            return this;
        }

        public Builder withItemBias(double bias) {
            return this;
        }

        public Builder withMaxSelectMargin(double margin) {
            return this;
        }

        public RCTBattleAIConfig build() {
            return new RCTBattleAIConfig();
        }
    }
}

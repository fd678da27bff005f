// Stand-in for the RCT API (com.gitlab.srcmc.rctapi), written from this mod's calls: trainers and a battle manager over the Cobblemon stand-in.
package com.gitlab.srcmc.rctapi.api.ai.config;

/** How an RCT trainer AI weighs its options. */
public final class RCTBattleAIConfig {
    private final double moveBias;
    private final double statusMoveBias;
    private final double switchBias;
    private final double itemBias;
    private final double maxSelectMargin;

    private RCTBattleAIConfig(Builder builder) {
        this.moveBias = builder.moveBias;
        this.statusMoveBias = builder.statusMoveBias;
        this.switchBias = builder.switchBias;
        this.itemBias = builder.itemBias;
        this.maxSelectMargin = builder.maxSelectMargin;
    }

    public static class Builder {
        private double moveBias;
        private double statusMoveBias;
        private double switchBias;
        private double itemBias;
        private double maxSelectMargin;

        public Builder withMoveBias(double bias) {
            this.moveBias = bias;
            return this;
        }

        public Builder withStatusMoveBias(double bias) {
            this.statusMoveBias = bias;
            return this;
        }

        public Builder withSwitchBias(double bias) {
            this.switchBias = bias;
            return this;
        }

        public Builder withItemBias(double bias) {
            this.itemBias = bias;
            return this;
        }

        public Builder withMaxSelectMargin(double margin) {
            this.maxSelectMargin = margin;
            return this;
        }

        public RCTBattleAIConfig build() {
            return new RCTBattleAIConfig(this);
        }
    }
}

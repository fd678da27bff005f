// Stand-in for Cobblemon (com.cobblemon), written from this mod's calls: plain state, no battle simulation.
package com.cobblemon.mod.common.battles;

import java.util.Set;

/** The rules a battle runs under; a level above 0 in adjustLevel sets every battle copy to that level. */
public class BattleFormat {
    /**
     * Holds a battle's rules as plain fields, and copy builds a new format from the given values.
     * Each Companion preset is one shared instance, so setAdjustLevel on a preset changes it for
     * every later battle that uses that preset.
     */
    public static final Companion Companion = new Companion();

    private final String mod;
    private final BattleType battleType;
    private final Set<String> ruleSet;
    private final int gen;
    private int adjustLevel;

    public BattleFormat(String mod, BattleType battleType, Set<String> ruleSet, int gen, int adjustLevel) {
        this.mod = mod;
        this.battleType = battleType;
        this.ruleSet = Set.copyOf(ruleSet);
        this.gen = gen;
        this.adjustLevel = adjustLevel;
    }

    public String getMod() {
        return mod;
    }

    public BattleType getBattleType() {
        return battleType;
    }

    public Set<String> getRuleSet() {
        return ruleSet;
    }

    public int getGen() {
        return gen;
    }

    public int getAdjustLevel() {
        return adjustLevel;
    }

    public void setAdjustLevel(int adjustLevel) {
        this.adjustLevel = adjustLevel;
    }

    public BattleFormat copy(String mod, BattleType battleType, Set<String> ruleSet, int gen, int adjustLevel) {
        return new BattleFormat(mod, battleType, ruleSet, gen, adjustLevel);
    }

    public static final class Companion {
        private final BattleFormat gen9Singles = new BattleFormat("cobblemon", BattleType.SINGLES, Set.of(), 9, 0);
        private final BattleFormat gen9Doubles = new BattleFormat("cobblemon", BattleType.DOUBLES, Set.of(), 9, 0);
        private final BattleFormat gen9Multi = new BattleFormat("cobblemon", BattleType.MULTI, Set.of(), 9, 0);

        private Companion() {
        }

        public BattleFormat getGEN_9_SINGLES() {
            return gen9Singles;
        }

        public BattleFormat getGEN_9_DOUBLES() {
            return gen9Doubles;
        }

        public BattleFormat getGEN_9_MULTI() {
            return gen9Multi;
        }
    }
}

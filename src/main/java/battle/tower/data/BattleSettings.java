/*
 * Bundles the battle, level and team modes chosen at lock-in with the legendary flag and the size
 * of the boss group. The three enums carry the display names and limits that the rest of the mod
 * reads. fromStrings turns the client's mode names into enum constants and rejects unknown ones.
 * The fields have no setters, so an instance keeps its values once it is built.
 */
package battle.tower.data;

import java.util.Locale;

/**
 * The settings a team is locked in with; they hold for the whole run.
 */
public class BattleSettings {

    public enum BattleMode {
        SINGLES("Singles", 1, 6),
        DOUBLES("Doubles", 2, 6),
        /**
         * Two players against one trainer, each bringing up to three Pokemon.
         */
        COOP_DOUBLES("Co-op Doubles", 1, 3),
        /**
         * Party size is the boss cap instead (getBossPartyPokemonCap).
         */
        BOSS("Boss", 1, 6);

        private final String displayName;
        private final int minPokemon;
        /**
         * minPokemon and maxPokemon bound the size of the party a player may lock in for this
         * mode.
         */
        private final int maxPokemon;

        BattleMode(String displayName, int minPokemon, int maxPokemon) {
            this.displayName = displayName;
            this.minPokemon = minPokemon;
            this.maxPokemon = maxPokemon;
        }

        public boolean isBoss() {
            return this == BOSS;
        }

        public boolean isCoop() {
            return this == COOP_DOUBLES;
        }

        public int getMinPokemon() {
            return minPokemon;
        }

        public int getMaxPokemon() {
            return maxPokemon;
        }

        public String getDisplayName() {
            return displayName;
        }
    }

    public enum LevelMode {
        LEVEL_50("Level 50", 50),
        LEVEL_100("Level 100", 100),
        /**
         * Pokemon keep their own levels.
         */
        OPEN("Open Level", 0);

        private final String displayName;
        private final int level;

        LevelMode(String displayName, int level) {
            this.displayName = displayName;
            this.level = level;
        }

        /**
         * A level of 0 marks OPEN; any positive level is a forced level.
         */
        public boolean isForced() {
            return level > 0;
        }

        public int getLevel() {
            return level;
        }

        public String getDisplayName() {
            return displayName;
        }
    }

    public enum TeamMode {
        NORMAL("Normal"),
        RANDOM("Random");

        private final String displayName;

        TeamMode(String displayName) {
            this.displayName = displayName;
        }

        public String getDisplayName() {
            return displayName;
        }
    }

    private BattleMode battleMode;
    private LevelMode levelMode;
    private TeamMode teamMode;
    private boolean allowLegendaries;
    private int bossPlayerCount;

    /**
     * The boss player count is kept within 1..3.
     */
    public BattleSettings(BattleMode battleMode, LevelMode levelMode, TeamMode teamMode, boolean allowLegendaries,
            int bossPlayerCount) {
        this.battleMode = battleMode;
        this.levelMode = levelMode;
        this.teamMode = teamMode;
        this.allowLegendaries = allowLegendaries;
        // Clamped so that getBossPartyPokemonCap only ever sees 1, 2 or 3: 0 becomes 1 and 5
        // becomes 3.
        this.bossPlayerCount = Math.max(1, Math.min(3, bossPlayerCount));
    }

    /**
     * The client's defaults: singles, level 50, normal teams, no legendaries, two boss players.
     */
    static BattleSettings defaults() {
        // Package-private; PlayerTowerData uses it before any lock-in and when a loaded file's
        // settings are incomplete.
        return new BattleSettings(BattleMode.SINGLES, LevelMode.LEVEL_50, TeamMode.NORMAL, false, 2);
    }

    /**
     * Builds the settings from LockInTeamPayload's strings, ignoring case and surrounding spaces.
     *
     * @throws IllegalArgumentException when a mode name is unknown
     */
    public static BattleSettings fromStrings(String levelMode, boolean allowLegendaries, String battleMode,
            String teamMode, int bossPlayerCount) {
        return new BattleSettings(
                parse(BattleMode.class, battleMode),
                parse(LevelMode.class, levelMode),
                parse(TeamMode.class, teamMode),
                allowLegendaries,
                bossPlayerCount);
    }

    /**
     * Generic, so one method parses all three enums with the same messages.
     */
    private static <E extends Enum<E>> E parse(Class<E> type, String name) {
        if (name == null) {
            // A null name would fail in trim, so it gets its own message naming the missing enum.
            throw new IllegalArgumentException("Missing " + type.getSimpleName());
        }
        try {
            // Expects constant names, not display names: " level_50 " parses to LEVEL_50, while
            // "Level 50" or "Co-op Doubles" fail.
            return Enum.valueOf(type, name.trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            // The caught exception is replaced by one that echoes the raw name the client sent.
            throw new IllegalArgumentException("Unknown " + type.getSimpleName() + ": " + name);
        }
    }

    public BattleMode getBattleMode() {
        return battleMode;
    }

    public LevelMode getLevelMode() {
        return levelMode;
    }

    public TeamMode getTeamMode() {
        return teamMode;
    }

    public boolean isAllowLegendaries() {
        return allowLegendaries;
    }

    public int getBossPlayerCount() {
        return bossPlayerCount;
    }

    /**
     * Six party slots shared by the boss group: 6 for one player, 3 each for two, 2 each for three.
     */
    public int getBossPartyPokemonCap() {
        // Only 3 reaches the default branch, because the constructor clamps the count to 1..3.
        return switch (bossPlayerCount) {
            case 1 -> 6;
            case 2 -> 3;
            default -> 2;
        };
    }
}

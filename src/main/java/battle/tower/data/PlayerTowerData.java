/*
 * Holds a player's tower progress and the steps of a run. lockInTeam records the team and
 * settings, startRun resets the floor and streak, and onWin advances and updates the per-mode
 * bests. onLoss and forfeitRun both end the run through endRun, which pays BP from BPRewardsConfig
 * or BossModeBPRewardsConfig. The fields are private and non-final, so Gson can fill them from the
 * saved file; afterLoad must run afterwards to repair missing parts. Both cooldowns read the
 * shared clock, and the run cooldown reads the current BattleTowerConfig on every call.
 */
package battle.tower.data;

import battle.tower.config.BPRewardsConfig;
import battle.tower.config.BattleTowerConfig;
import battle.tower.config.BossModeBPRewardsConfig;
import battle.tower.tasks.BattleTowerTaskProgress;

import java.time.Clock;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * One player's tower state, saved as one JSON file by TowerDataManager: BP, the locked-in team
 * and its settings, the run (floor and streak), the run cooldown, task progress and the best
 * results per battle mode for the leaderboard.
 *
 * <p>A team is locked in first (isPartyLockedIn); the run starts with the first battle
 * (isRunActive) and ends with a loss or a forfeit, which pays BP and clears the lock-in.
 */
public class PlayerTowerData {
    /**
     * Guards against a double click starting two battles.
     */
    static final long BATTLE_INITIATION_COOLDOWN_MS = 3_000L;
    /**
     * The time source of both cooldowns; tests replace it.
     */
    static Clock clock = Clock.systemUTC();

    private UUID playerUUID;
    private String playerName;
    private int bpBalance;
    /**
     * Floors start at 1, so currentFloor - 1 is the number of floors cleared.
     */
    private int currentFloor = 1;
    /**
     * The highest floor reached across all modes; the leaderboard uses the per-mode records
     * instead.
     */
    private int highestFloor = 1;
    private int currentStreak;
    private boolean runActive;
    private boolean partyLockedIn;
    private BattleSettings battleSettings = BattleSettings.defaults();
    private TeamSnapshot teamSnapshot;
    private long lastRunEndMillis;
    /**
     * Gson fills it from the file. No setter exists, so in this class only consumeForcedTeamName
     * changes it.
     */
    private String forcedTeamName;
    private Map<String, BattleTowerTaskProgress> taskProgress = new LinkedHashMap<>();
    private int taskDataVersion;
    /**
     * Keyed by BattleMode.name(), the same form that Leaderboard looks up.
     */
    private Map<String, ModeRecord> modeRecords = new HashMap<>();
    /**
     * transient, so Gson leaves it out of the file. It is 0 after loading, which means no
     * initiation cooldown is pending.
     */
    private transient long lastBattleInitiationMillis;

    /**
     * Best results in one battle mode, and whether legendaries were allowed in the run that set
     * each.
     */
    static class ModeRecord {
        int highestFloor;
        boolean highestFloorLegendaries;
        int bestStreak;
        boolean bestStreakLegendaries;
    }

    /**
     * Used by Gson when it reads a saved file; afterLoad must follow.
     */
    private PlayerTowerData() {
    }

    public PlayerTowerData(UUID playerUUID) {
        this.playerUUID = playerUUID;
    }

    /**
     * Mends what an older or hand-edited file may lack; the file's name gives the player.
     */
    void afterLoad(UUID fileOwner) {
        // The UUID from the file name overrides any value stored inside the file.
        playerUUID = fileOwner;
        // Settings with any missing mode are replaced as a whole, because the run code calls
        // getBattleMode() and the other getters without null checks.
        if (battleSettings == null || battleSettings.getBattleMode() == null
                || battleSettings.getLevelMode() == null || battleSettings.getTeamMode() == null) {
            battleSettings = BattleSettings.defaults();
        }
        // Copied into fresh maps, so a null from an older file becomes an empty map and both maps
        // are always mutable and of the expected types.
        taskProgress = taskProgress == null ? new LinkedHashMap<>() : new LinkedHashMap<>(taskProgress);
        modeRecords = modeRecords == null ? new HashMap<>() : new HashMap<>(modeRecords);
    }

    public UUID getPlayerUUID() {
        return playerUUID;
    }

    public String getPlayerName() {
        return playerName;
    }

    public void setPlayerName(String playerName) {
        this.playerName = playerName;
    }

    public int getBpBalance() {
        return bpBalance;
    }

    /**
     * Adds (or with a negative amount takes) BP; the balance never goes below 0.
     */
    public void addBP(int amount) {
        // The sum is done in long so large amounts cannot wrap around, then clamped to
        // 0..Integer.MAX_VALUE: a balance of 5 plus -20 gives 0.
        bpBalance = (int) Math.max(0L, Math.min(Integer.MAX_VALUE, (long) bpBalance + amount));
    }

    public int getCurrentFloor() {
        return currentFloor;
    }

    public int getHighestFloor() {
        return highestFloor;
    }

    public int getCurrentStreak() {
        return currentStreak;
    }

    public boolean isRunActive() {
        return runActive;
    }

    public boolean isPartyLockedIn() {
        return partyLockedIn;
    }

    /**
     * The settings of the locked-in team, or of the last one; the client's defaults before any.
     */
    public BattleSettings getBattleSettings() {
        return battleSettings;
    }

    public TeamSnapshot getTeamSnapshot() {
        return teamSnapshot;
    }

    /**
     * Locking in neither starts the run nor changes the floor; only startRun sets runActive.
     */
    public void lockInTeam(TeamSnapshot snapshot, BattleSettings settings) {
        this.teamSnapshot = snapshot;
        this.battleSettings = settings;
        this.partyLockedIn = true;
    }

    /**
     * Drops a lock-in whose run has not started.
     */
    public void clearPendingRun() {
        partyLockedIn = false;
        teamSnapshot = null;
    }

    public void startRun() {
        runActive = true;
        // Leaves partyLockedIn and the team snapshot in place for the run; only endRun or
        // clearPendingRun clears them.
        currentFloor = 1;
        currentStreak = 0;
    }

    /**
     * A battle won: the next floor, one more in the streak, and the bests updated.
     */
    public void onWin() {
        currentFloor++;
        currentStreak++;
        // Records the floor now being entered, so a win on floor 1 makes 2 the highest floor.
        highestFloor = Math.max(highestFloor, currentFloor);

        // A mode's record is created on its first win, so getModeRecord returns null for a mode
        // never won.
        ModeRecord record = modeRecords.computeIfAbsent(battleSettings.getBattleMode().name(), mode -> new ModeRecord());
        // The legendary flag is stored only when a best is beaten, so it always describes the run
        // that set that best.
        if (currentFloor > record.highestFloor) {
            record.highestFloor = currentFloor;
            record.highestFloorLegendaries = battleSettings.isAllowLegendaries();
        }
        if (currentStreak > record.bestStreak) {
            record.bestStreak = currentStreak;
            record.bestStreakLegendaries = battleSettings.isAllowLegendaries();
        }
    }

    /**
     * Ends the run after a lost battle.
     *
     * @return the BP paid for the run
     */
    public int onLoss() {
        return endRun();
    }

    /**
     * Ends the run at the player's request; it pays as a loss on the same floor would.
     *
     * @return the BP paid for the run
     */
    public int forfeitRun() {
        return endRun();
    }

    private int endRun() {
        // Example: a loss on floor 12 counts 11 floors, which under the default singles rules pays
        // 11 × 2 + 10 = 32 BP.
        int floorsCleared = currentFloor - 1;
        // The mode comes from the settings of the run that is ending; they are read before
        // clearPendingRun runs.
        int earned = battleSettings.getBattleMode().isBoss()
                ? BossModeBPRewardsConfig.get().calculateRunBP(floorsCleared)
                : BPRewardsConfig.get().calculateRunBP(floorsCleared);
        addBP(earned);
        runActive = false;
        currentFloor = 1;
        currentStreak = 0;
        // Also drops the lock-in, so a new run needs a new lock-in.
        clearPendingRun();
        // Stored in clock milliseconds for getRemainingCooldown to count from; 0 means no run has
        // ended yet.
        lastRunEndMillis = clock.millis();
        return earned;
    }

    /**
     * Seconds until a new run may start, counted from the end of the last run with the current
     * BattleTowerConfig.runCooldownSeconds; 0 when none is left.
     */
    public int getRemainingCooldown() {
        int cooldownSeconds = BattleTowerConfig.get().runCooldownSeconds;
        if (cooldownSeconds <= 0 || lastRunEndMillis <= 0) {
            return 0;
        }
        long remainingMillis = lastRunEndMillis + cooldownSeconds * 1000L - clock.millis();
        // Rounds up to whole seconds: with 1,500 ms left it reports 2, so it reads 0 only once the
        // time is fully over.
        return remainingMillis <= 0 ? 0 : (int) ((remainingMillis + 999) / 1000);
    }

    public boolean isOnBattleInitiationCooldown() {
        // 0 means no initiation has been recorded. Otherwise, with the 3,000 ms window, a call
        // 2,999 ms after the last initiation is still blocked and one at 3,000 ms is not.
        return lastBattleInitiationMillis > 0
                && clock.millis() - lastBattleInitiationMillis < BATTLE_INITIATION_COOLDOWN_MS;
    }

    public void recordBattleInitiation() {
        lastBattleInitiationMillis = clock.millis();
    }

    /**
     * The trainer the next battle must face, once; null when none is set. Only the player's file
     * sets it (forcedTeamName, read at server start).
     */
    public String consumeForcedTeamName() {
        String name = forcedTeamName;
        // Cleared on read, so the forced trainer applies to one battle only.
        forcedTeamName = null;
        return name;
    }

    public Map<String, BattleTowerTaskProgress> getTaskProgress() {
        return taskProgress;
    }

    public int getTaskDataVersion() {
        return taskDataVersion;
    }

    public void setTaskDataVersion(int taskDataVersion) {
        this.taskDataVersion = taskDataVersion;
    }

    /**
     * Package-private for Leaderboard; returns null when the player has no win in that mode.
     */
    ModeRecord getModeRecord(String battleMode) {
        return modeRecords.get(battleMode);
    }
}

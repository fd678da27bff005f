/*
 * Lists the seven kinds of progress a task trigger can track, picked by BattleTowerTaskTrigger's
 * type.
 */
package battle.tower.tasks;

/**
 * What a task counts. REACH_FLOOR and REACH_STREAK take the floor or streak of the current run;
 * the others count events.
 */
public enum BattleTowerTaskTriggerType {
    LOCK_IN_TEAM,
    START_RUN,
    WIN_BATTLE,
    COMPLETE_RUN,
    FORFEIT_RUN,
    REACH_FLOOR,
    REACH_STREAK
}

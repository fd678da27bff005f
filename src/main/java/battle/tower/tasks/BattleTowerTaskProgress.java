/*
 * Tracks a count and two flags for one task, starting at 0, not completed and not claimed. Both
 * flags only ever go from false to true. Nothing here compares the progress with the trigger's
 * amount, so callers decide when to mark a task completed. canClaimReward is true only between
 * completion and claiming.
 */
package battle.tower.tasks;

/**
 * A player's progress on one task, stored with the player's data.
 */
public class BattleTowerTaskProgress {
    private String taskId;
    private int progress;
    private boolean completed;
    private boolean rewardClaimed;

    public BattleTowerTaskProgress(String taskId) {
        this.taskId = taskId;
    }

    public String getTaskId() {
        return taskId;
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public void incrementProgress(int amount) {
        // There is no upper bound, so progress can go past the trigger's amount.
        this.progress += amount;
    }

    public boolean isCompleted() {
        return completed;
    }

    public void markCompleted() {
        this.completed = true;
    }

    public boolean isRewardClaimed() {
        return rewardClaimed;
    }

    public void markRewardClaimed() {
        this.rewardClaimed = true;
    }

    public boolean canClaimReward() {
        return completed && !rewardClaimed;
    }
}

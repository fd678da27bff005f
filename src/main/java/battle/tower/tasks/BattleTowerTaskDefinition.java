/*
 * Holds a task's id, display text, trigger and reward. It is set only through the constructor and
 * has no setters. BattleTowerTaskRegistry builds a fresh instance for each valid entry it reads,
 * giving defaults for a missing title, description or reward.
 */
package battle.tower.tasks;

/**
 * One task as written in tasks.json.
 */
public class BattleTowerTaskDefinition {
    private String id;
    private String title;
    private String description;
    private BattleTowerTaskTrigger trigger;
    private BattleTowerTaskReward reward;

    public BattleTowerTaskDefinition(String id, String title, String description,
            BattleTowerTaskTrigger trigger, BattleTowerTaskReward reward) {
        this.id = id;
        this.title = title;
        this.description = description;
        this.trigger = trigger;
        this.reward = reward;
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public BattleTowerTaskTrigger getTrigger() {
        return trigger;
    }

    public BattleTowerTaskReward getReward() {
        return reward;
    }
}

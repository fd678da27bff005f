/*
 * Holds one task trigger: its type, an optional target, the count of events needed and an icon
 * item id.
 */
package battle.tower.tasks;

/**
 * A task's trigger. The target (may be null) limits it to runs with matching settings, e.g.
 * "DOUBLES" or "LEVEL_MODE:LEVEL_50"; the item is only the icon the client shows.
 */
public class BattleTowerTaskTrigger {
    private BattleTowerTaskTriggerType type;
    private String target;
    private int amount = 1;
    private String item;

    public BattleTowerTaskTrigger(BattleTowerTaskTriggerType type, String target, int amount, String item) {
        this.type = type;
        this.target = target;
        this.amount = amount;
        this.item = item;
    }

    public BattleTowerTaskTriggerType getType() {
        return type;
    }

    public String getTarget() {
        return target;
    }

    public int getAmount() {
        return amount;
    }

    public String getItemId() {
        return item;
    }

    void normalize() {
        // Raises a zero or negative amount to 1, so a trigger always needs at least one event; for
        // example, -3 becomes 1.
        amount = Math.max(1, amount);
    }
}

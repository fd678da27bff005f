/*
 * Holds the rewards for claiming a task: a BP amount, a list of item rewards and a list of command
 * strings. The constructor copies both lists, so later changes to the caller's lists do not reach
 * the reward. Each has/get pair lets a caller check one kind before granting it, and the list
 * getters return an empty list if a list field is null.
 */
package battle.tower.tasks;

import java.util.ArrayList;
import java.util.List;

/**
 * What claiming a task gives: BP, items, and commands (run as the server unless prefixed with
 * "[player]"; "{player}" and "{player_uuid}" are replaced).
 */
public class BattleTowerTaskReward {
    private int battlePoints;
    private List<ItemReward> items = new ArrayList<>();
    private List<String> commands = new ArrayList<>();

    public BattleTowerTaskReward(int battlePoints, List<ItemReward> items, List<String> commands) {
        this.battlePoints = battlePoints;
        // A null list throws NullPointerException here, since ArrayList's copy constructor reads
        // its size.
        this.items = new ArrayList<>(items);
        this.commands = new ArrayList<>(commands);
    }

    public static class ItemReward {
        private String itemId;
        private int count = 1;

        public ItemReward(String itemId, int count) {
            this.itemId = itemId;
            this.count = count;
        }

        public String getItemId() {
            return itemId;
        }

        public int getCount() {
            return count;
        }
    }

    public boolean hasBattlePoints() {
        // Zero or negative BP both count as no BP reward.
        return battlePoints > 0;
    }

    public int getBattlePoints() {
        return battlePoints;
    }

    public boolean hasItemRewards() {
        return items != null && !items.isEmpty();
    }

    public List<ItemReward> getItemRewards() {
        // Returns the stored list itself, not a copy, so a caller's changes alter this reward.
        return items == null ? List.of() : items;
    }

    public boolean hasCommandRewards() {
        return commands != null && !commands.isEmpty();
    }

    public List<String> getCommandRewards() {
        return commands == null ? List.of() : commands;
    }
}

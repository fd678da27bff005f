/*
 * Computes the BP paid at the end of a run from the floors cleared: a flat amount per floor plus
 * the bonus of each milestone reached. Subclasses supply the defaults and the file they load from.
 * The fields are public, so Gson reads and writes them directly.
 */
package battle.tower.config;

import java.util.Map;

/**
 * The BP a run pays when it ends (lost or forfeited), from the floors cleared in it.
 */
public abstract class BPRewardRules {
    /**
     * Gson writes this non-transient field into the JSON file along with the values, so the rule
     * travels with the file.
     */
    public String description = "A run pays bpPerFloor for each floor cleared, plus the bonus of every milestone floor cleared (key = floors cleared).";
    public int bpPerFloor;
    public Map<Integer, Integer> milestoneBonuses;

    protected BPRewardRules(int bpPerFloor, Map<Integer, Integer> milestoneBonuses) {
        this.bpPerFloor = bpPerFloor;
        this.milestoneBonuses = milestoneBonuses;
    }

    public int calculateRunBP(int floorsCleared) {
        if (floorsCleared <= 0) {
            return 0;
        }
        // A negative per-floor value counts as 0, so the floor part never lowers the total; with
        // bpPerFloor 5 and 4 floors cleared it adds 20.
        int total = floorsCleared * Math.max(0, bpPerFloor);
        if (milestoneBonuses != null) {
            for (Map.Entry<Integer, Integer> milestone : milestoneBonuses.entrySet()) {
                // Each milestone reached pays once, whatever order the map holds them in; entries
                // with a null key or value are skipped.
                if (milestone.getKey() != null && milestone.getValue() != null && milestone.getKey() <= floorsCleared) {
                    total += Math.max(0, milestone.getValue());
                }
            }
        }
        return total;
    }
}

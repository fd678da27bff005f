/*
 * Holds the task definitions in a volatile field. reloadFromServer replaces the whole field with
 * an immutable, validated list, so callers of getTasks see either the old list or the new one,
 * never a half-built one. The file is read through JsonConfigFiles with defaults() as the fallback
 * contents. validate then drops bad entries, normalizes triggers and fills in missing fields.
 * Until the first successful reload the list is empty.
 */
package battle.tower.tasks;

import battle.tower.BattleTower;
import battle.tower.config.BattleTowerConfig;
import battle.tower.config.JsonConfigFiles;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.server.MinecraftServer;

/**
 * The task definitions, read from config/cobblemon_battle_tower/tasks.json (written with defaults
 * when missing).
 */
public final class BattleTowerTaskRegistry {
    private static final String FILE_NAME = "tasks.json";
    /**
     * Always holds an immutable list; it starts empty.
     */
    private static volatile List<BattleTowerTaskDefinition> tasks = List.of();

    private BattleTowerTaskRegistry() {
    }

    /**
     * Mirrors the file's layout: a single tasks list.
     */
    private static class TaskFile {
        List<BattleTowerTaskDefinition> tasks = new ArrayList<>();
    }

    public static List<BattleTowerTaskDefinition> getTasks() {
        return tasks;
    }

    /**
     * Rereads the file. A file that cannot be read keeps the current tasks; invalid entries are
     * skipped with a warning.
     */
    public static void reloadFromServer(MinecraftServer server) {
        try {
            TaskFile file = JsonConfigFiles.readOrWriteDefaults(
                    BattleTowerConfig.getConfigDir(server).resolve(FILE_NAME), TaskFile.class, BattleTowerTaskRegistry::defaults);
            // List.copyOf makes the published list immutable before the field is swapped.
            tasks = List.copyOf(validate(file.tasks));
            BattleTower.LOGGER.info("Loaded {} battle tower tasks", tasks.size());
        } catch (IOException e) {
            BattleTower.LOGGER.error("Failed to read {}, keeping the current tasks: {}", FILE_NAME, e.getMessage());
        }
    }

    private static List<BattleTowerTaskDefinition> validate(List<BattleTowerTaskDefinition> read) {
        List<BattleTowerTaskDefinition> valid = new ArrayList<>();
        Set<String> ids = new HashSet<>();
        // A file whose tasks list is null is treated as empty, which gives zero tasks.
        for (BattleTowerTaskDefinition task : read == null ? List.<BattleTowerTaskDefinition>of() : read) {
            // The checks run in order: id, then trigger, then duplicate. A task skipped for a bad
            // trigger never reserves its id. Example: entry "a" with no trigger followed by a
            // valid "a" keeps the second one.
            if (task == null || task.getId() == null || task.getId().isBlank()) {
                BattleTower.LOGGER.warn("Skipping a task without an id");
                continue;
            }
            if (task.getTrigger() == null || task.getTrigger().getType() == null) {
                BattleTower.LOGGER.warn("Skipping task '{}': missing or unknown trigger type", task.getId());
                continue;
            }
            // The first valid entry with an id wins; later entries with the same id are skipped.
            if (!ids.add(task.getId())) {
                BattleTower.LOGGER.warn("Skipping task '{}': duplicate id", task.getId());
                continue;
            }
            // normalize changes the trigger in place, and that same trigger object goes into the
            // new definition.
            task.getTrigger().normalize();
            // The missing-field defaults: the title falls back to the id, the description to "",
            // and the reward to 0 BP with no items or commands.
            valid.add(new BattleTowerTaskDefinition(
                    task.getId(),
                    task.getTitle() == null ? task.getId() : task.getTitle(),
                    task.getDescription() == null ? "" : task.getDescription(),
                    task.getTrigger(),
                    task.getReward() == null ? new BattleTowerTaskReward(0, List.of(), List.of()) : task.getReward()));
        }
        return valid;
    }

    /**
     * Nine starter tasks. Most use task() for a reward of BP only. win_battles and boss_win are
     * built in full, to show a trigger item id, an item reward and a command reward.
     */
    private static TaskFile defaults() {
        TaskFile file = new TaskFile();
        file.tasks.add(task("first_lock_in", "Ready Up", "Lock in a team at the tower.",
                BattleTowerTaskTriggerType.LOCK_IN_TEAM, null, 1, 5));
        file.tasks.add(task("start_runs", "Step Inside", "Start 3 tower runs.",
                BattleTowerTaskTriggerType.START_RUN, null, 3, 10));
        file.tasks.add(new BattleTowerTaskDefinition("win_battles", "Tower Regular", "Win 10 tower battles.",
                new BattleTowerTaskTrigger(BattleTowerTaskTriggerType.WIN_BATTLE, null, 10, "minecraft:iron_ingot"),
                new BattleTowerTaskReward(25, List.of(new BattleTowerTaskReward.ItemReward("minecraft:diamond", 1)), List.of())));
        file.tasks.add(task("doubles_wins", "Double Trouble", "Win 5 battles in Doubles.",
                BattleTowerTaskTriggerType.WIN_BATTLE, "BATTLE_MODE:DOUBLES", 5, 20));
        file.tasks.add(new BattleTowerTaskDefinition("boss_win", "Boss Slayer", "Beat a tower boss.",
                new BattleTowerTaskTrigger(BattleTowerTaskTriggerType.WIN_BATTLE, "BOSS", 1, null),
                new BattleTowerTaskReward(25, List.of(), List.of("say {player} beat a tower boss!"))));
        file.tasks.add(task("complete_runs", "Run It Back", "Finish 5 runs, lost or forfeited.",
                BattleTowerTaskTriggerType.COMPLETE_RUN, null, 5, 15));
        file.tasks.add(task("forfeit_run", "Live to Fight Again", "Forfeit a run.",
                BattleTowerTaskTriggerType.FORFEIT_RUN, null, 1, 2));
        file.tasks.add(task("reach_floor_10", "Climber", "Reach floor 10 in one run.",
                BattleTowerTaskTriggerType.REACH_FLOOR, null, 10, 30));
        file.tasks.add(task("level_50_streak", "Level 50 Streak", "Win 5 battles in a row in Level 50 mode.",
                BattleTowerTaskTriggerType.REACH_STREAK, "LEVEL_MODE:LEVEL_50", 5, 20));
        return file;
    }

    /**
     * Shorthand for a task with no trigger item id and a reward of battlePoints BP only.
     */
    private static BattleTowerTaskDefinition task(String id, String title, String description,
            BattleTowerTaskTriggerType type, String target, int amount, int battlePoints) {
        return new BattleTowerTaskDefinition(id, title, description,
                new BattleTowerTaskTrigger(type, target, amount, null),
                new BattleTowerTaskReward(battlePoints, List.of(), List.of()));
    }
}

/*
 * Tracks each player's tower task progress, advances it from gameplay events and pays out task
 * rewards. The event hooks load the player's stored data and add one to every task whose trigger
 * type and target match the battle settings; a won battle also raises floor and streak milestones
 * from the current floor and streak. refreshDerivedProgress adds any missing progress entries,
 * recomputes floor and streak tasks from an active run and saves when something changed.
 * getSortedProgress and claimReward call it first so they act on current state. Claiming grants
 * battle points, items and commands before marking the task claimed, and resetCompletedTasks turns
 * claimed tasks back into fresh ones.
 */
package battle.tower.tasks;

import battle.tower.BattleTower;
import battle.tower.data.BattleSettings;
import battle.tower.data.PlayerTowerData;
import battle.tower.data.TowerDataManager;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

public final class BattleTowerTaskHandler {
    /**
     * Matched case-insensitively at the start of a reward command once any leading slash is
     * removed: "[player]" runs the command from the player's own source, "[server]" from the
     * server's source.
     */
    private static final String COMMAND_PREFIX_PLAYER = "[player]";
    private static final String COMMAND_PREFIX_SERVER = "[server]";
    /**
     * Stored task data below this version is cleared by ensureTasksInitialized, so raising it
     * wipes every player's task progress the next time that data is touched.
     */
    private static final int TASK_DATA_VERSION = 2;

    private BattleTowerTaskHandler() {
    }

    public static List<BattleTowerTaskDefinition> getDefinitions() {
        return BattleTowerTaskRegistry.getTasks();
    }

    /**
     * Because false sorts before true, unclaimed tasks come first, then incomplete before
     * completed within each group, then by id. For example, an unclaimed completed task sorts
     * after an unclaimed incomplete one but before any claimed task.
     */
    public static List<BattleTowerTaskProgress> getSortedProgress(ServerPlayer player) {
        PlayerTowerData data = TowerDataManager.getPlayerData(player.getUUID());
        refreshDerivedProgress(data);
        List<BattleTowerTaskProgress> progress = new ArrayList<>(data.getTaskProgress().values());
        progress.sort(Comparator
                .comparing(BattleTowerTaskProgress::isRewardClaimed)
                .thenComparing(BattleTowerTaskProgress::isCompleted)
                .thenComparing(BattleTowerTaskProgress::getTaskId));
        return progress;
    }

    /**
     * None of the event hooks call savePlayerData themselves; the changes stay in the data object
     * returned by TowerDataManager.
     */
    public static void onTeamLockedIn(ServerPlayer player, BattleSettings settings) {
        if (player == null) {
            return;
        }
        PlayerTowerData data = TowerDataManager.getPlayerData(player.getUUID());
        incrementMatching(data, BattleTowerTaskTriggerType.LOCK_IN_TEAM, settings, 1);
    }

    public static void onRunStarted(ServerPlayer player, BattleSettings settings) {
        if (player == null) {
            return;
        }
        PlayerTowerData data = TowerDataManager.getPlayerData(player.getUUID());
        incrementMatching(data, BattleTowerTaskTriggerType.START_RUN, settings, 1);
    }

    public static void onBattleWon(ServerPlayer player) {
        if (player == null) {
            return;
        }

        PlayerTowerData data = TowerDataManager.getPlayerData(player.getUUID());
        // Settings come from the stored run data, not from a parameter, so both win tasks and
        // milestones are matched against the run's recorded settings.
        BattleSettings settings = data.getBattleSettings();
        incrementMatching(data, BattleTowerTaskTriggerType.WIN_BATTLE, settings, 1);
        updateMilestones(data, settings);
    }

    public static void onRunCompleted(ServerPlayer player, BattleSettings settings) {
        if (player == null) {
            return;
        }
        PlayerTowerData data = TowerDataManager.getPlayerData(player.getUUID());
        incrementMatching(data, BattleTowerTaskTriggerType.COMPLETE_RUN, settings, 1);
    }

    public static void onRunForfeited(ServerPlayer player, BattleSettings settings) {
        if (player == null) {
            return;
        }
        PlayerTowerData data = TowerDataManager.getPlayerData(player.getUUID());
        incrementMatching(data, BattleTowerTaskTriggerType.FORFEIT_RUN, settings, 1);
    }

    /**
     * Progress here only ever rises and is clamped to the trigger amount. Example: for a floor
     * task with amount 20 and current floor 25, progress becomes 20 and the task completes. With
     * no active run the derived value is 0, so stored progress is kept.
     */
    public static void refreshDerivedProgress(PlayerTowerData data) {
        boolean changed = ensureTasksInitialized(data);

        for (BattleTowerTaskDefinition definition : BattleTowerTaskRegistry.getTasks()) {
            BattleTowerTaskProgress progress = data.getTaskProgress().get(definition.getId());
            if (progress == null || progress.isCompleted()) {
                continue;
            }

            BattleTowerTaskTrigger trigger = definition.getTrigger();
            // Only floor and streak tasks are derived. Any other type yields its own current
            // progress, so the raise below never fires for it and only the completion check
            // applies.
            int derived = switch (trigger.getType()) {
                case REACH_FLOOR -> deriveFloorProgress(data, trigger.getTarget());
                case REACH_STREAK -> deriveStreakProgress(data, trigger.getTarget());
                default -> progress.getProgress();
            };

            if (derived > progress.getProgress()) {
                progress.setProgress(Math.min(trigger.getAmount(), derived));
                changed = true;
            }

            if (progress.getProgress() >= trigger.getAmount()) {
                progress.markCompleted();
                changed = true;
            }
        }

        // Writes only when initialization or progress actually changed, so repeated calls from
        // getSortedProgress and claimReward do not save every time.
        if (changed) {
            TowerDataManager.savePlayerData(data.getPlayerUUID());
        }
    }

    /**
     * The refresh runs first so a milestone reached just now can be claimed. A progress entry
     * whose id no longer has a registered definition returns false and grants nothing.
     */
    public static boolean claimReward(ServerPlayer player, String taskId) {
        if (player == null || taskId == null || taskId.isBlank()) {
            return false;
        }

        PlayerTowerData data = TowerDataManager.getPlayerData(player.getUUID());
        refreshDerivedProgress(data);

        BattleTowerTaskProgress progress = data.getTaskProgress().get(taskId);
        if (progress == null || !progress.canClaimReward()) {
            return false;
        }

        BattleTowerTaskDefinition definition = BattleTowerTaskRegistry.getTasks().stream()
                .filter(task -> task.getId().equals(taskId))
                .findFirst()
                .orElse(null);
        if (definition == null) {
            return false;
        }

        BattleTowerTaskReward reward = definition.getReward();
        if (reward.hasBattlePoints()) {
            data.addBP(reward.getBattlePoints());
        }

        if (reward.hasItemRewards()) {
            for (BattleTowerTaskReward.ItemReward itemReward : reward.getItemRewards()) {
                Item item = resolveItem(itemReward.getItemId());
                // Unparsable or unregistered item ids resolve to air and are skipped, while the
                // reward's other items are still given.
                if (item == Items.AIR) {
                    continue;
                }
                giveOrDrop(player, new ItemStack(item, itemReward.getCount()));
            }
        }

        if (reward.hasCommandRewards()) {
            for (String command : reward.getCommandRewards()) {
                executeRewardCommand(player, command);
            }
        }

        // The task is marked claimed only after every grant has run. A failing command is logged
        // inside executeRewardCommand and does not stop the claim.
        progress.markRewardClaimed();
        TowerDataManager.savePlayerData(player.getUUID());
        return true;
    }

    /**
     * Only claimed tasks are reset; completed but unclaimed ones are kept. Each reset entry is
     * replaced by a fresh progress object built from just its id. The return value is the number
     * of tasks reset.
     */
    public static int resetCompletedTasks(PlayerTowerData data) {
        if (data == null) {
            return 0;
        }

        ensureTasksInitialized(data);
        int resetCount = 0;
        for (Map.Entry<String, BattleTowerTaskProgress> entry : data.getTaskProgress().entrySet()) {
            BattleTowerTaskProgress progress = entry.getValue();
            if (progress == null || !progress.isRewardClaimed()) {
                continue;
            }

            entry.setValue(new BattleTowerTaskProgress(entry.getKey()));
            resetCount++;
        }

        if (resetCount > 0) {
            // Re-deriving right away means a floor or streak task can complete again at once if an
            // active run is already past its amount.
            refreshDerivedProgress(data);
            TowerDataManager.savePlayerData(data.getPlayerUUID());
        }
        return resetCount;
    }

    /**
     * Adds amount to each incomplete task of the given type whose target matches. Example: with
     * trigger amount 3 and progress 2, adding 1 reaches 3 and completes the task, and later events
     * skip it.
     */
    private static void incrementMatching(PlayerTowerData data, BattleTowerTaskTriggerType triggerType,
            BattleSettings settings, int amount) {
        ensureTasksInitialized(data);

        for (BattleTowerTaskDefinition definition : BattleTowerTaskRegistry.getTasks()) {
            BattleTowerTaskTrigger trigger = definition.getTrigger();
            if (trigger.getType() != triggerType) {
                continue;
            }
            if (!matchesTarget(settings, trigger.getTarget())) {
                continue;
            }

            BattleTowerTaskProgress progress = data.getTaskProgress().get(definition.getId());
            if (progress == null || progress.isCompleted()) {
                continue;
            }

            progress.incrementProgress(amount);
            if (progress.getProgress() >= trigger.getAmount()) {
                progress.setProgress(trigger.getAmount());
                progress.markCompleted();
            }
        }
    }

    /**
     * Only floor and streak tasks are touched here. Unlike the derive helpers, this does not check
     * isRunActive and reads the floor and streak values directly.
     */
    private static void updateMilestones(PlayerTowerData data, BattleSettings settings) {
        ensureTasksInitialized(data);

        for (BattleTowerTaskDefinition definition : BattleTowerTaskRegistry.getTasks()) {
            BattleTowerTaskProgress progress = data.getTaskProgress().get(definition.getId());
            if (progress == null || progress.isCompleted()) {
                continue;
            }

            BattleTowerTaskTrigger trigger = definition.getTrigger();
            int value;
            if (trigger.getType() == BattleTowerTaskTriggerType.REACH_FLOOR) {
                if (!matchesTarget(settings, trigger.getTarget())) {
                    continue;
                }
                value = data.getCurrentFloor();
            } else if (trigger.getType() == BattleTowerTaskTriggerType.REACH_STREAK) {
                if (!matchesTarget(settings, trigger.getTarget())) {
                    continue;
                }
                value = data.getCurrentStreak();
            } else {
                continue;
            }

            if (value > progress.getProgress()) {
                progress.setProgress(Math.min(value, trigger.getAmount()));
            }

            if (progress.getProgress() >= trigger.getAmount()) {
                progress.markCompleted();
            }
        }
    }

    /**
     * Returns 0 when no run is active or the target does not match. The caller only ever raises
     * progress, so a 0 never lowers what is stored.
     */
    private static int deriveFloorProgress(PlayerTowerData data, String target) {
        if (!data.isRunActive()) {
            return 0;
        }
        return matchesTarget(data.getBattleSettings(), target) ? data.getCurrentFloor() : 0;
    }

    private static int deriveStreakProgress(PlayerTowerData data, String target) {
        if (!data.isRunActive()) {
            return 0;
        }
        return matchesTarget(data.getBattleSettings(), target) ? data.getCurrentStreak() : 0;
    }

    /**
     * Returns true if stored progress was cleared or a missing entry was added. Entries whose ids
     * are no longer registered stay in the map.
     */
    private static boolean ensureTasksInitialized(PlayerTowerData data) {
        boolean changed = false;
        Map<String, BattleTowerTaskProgress> progressMap = data.getTaskProgress();

        // Progress stored under an older task data version is discarded
        if (data.getTaskDataVersion() < TASK_DATA_VERSION) {
            progressMap.clear();
            data.setTaskDataVersion(TASK_DATA_VERSION);
            changed = true;
        }

        for (BattleTowerTaskDefinition definition : BattleTowerTaskRegistry.getTasks()) {
            if (!progressMap.containsKey(definition.getId())) {
                progressMap.put(definition.getId(), new BattleTowerTaskProgress(definition.getId()));
                changed = true;
            }
        }
        return changed;
    }

    /**
     * A blank target matches any settings, even null. Otherwise the target is normalized and
     * compared key by key. For example, "legendaries:enabled" becomes "LEGENDARIES:ENABLED" and
     * matches only when legendaries are allowed, and "boss players:2" matches a boss player count
     * of 2. An unknown key never matches.
     */
    private static boolean matchesTarget(BattleSettings settings, String rawTarget) {
        if (rawTarget == null || rawTarget.isBlank()) {
            return true;
        }
        if (settings == null) {
            return false;
        }

        // A target without a key is compared against the battle mode
        String target = normalizeToken(rawTarget);
        if (target.indexOf(':') < 0) {
            return target.equals(normalizeToken(settings.getBattleMode().name()));
        }

        // When the target has more than one colon, the limit of 2 keeps everything after the first
        // colon in the value. Enum names cannot contain a colon, so such a target matches none of
        // the name-based keys.
        String[] parts = target.split(":", 2);
        if (parts.length != 2) {
            return false;
        }

        String key = parts[0];
        String value = parts[1];
        return switch (key) {
            case "BATTLE_MODE" -> normalizeToken(settings.getBattleMode().name()).equals(value);
            case "TEAM_MODE" -> normalizeToken(settings.getTeamMode().name()).equals(value);
            case "LEVEL_MODE" -> normalizeToken(settings.getLevelMode().name()).equals(value);
            case "LEGENDARIES" -> {
                boolean enabled = settings.isAllowLegendaries();
                yield (enabled && value.equals("ENABLED")) || (!enabled && value.equals("DISABLED"));
            }
            case "BOSS_PLAYERS" -> Integer.toString(settings.getBossPlayerCount()).equals(value);
            default -> false;
        };
    }

    /**
     * Trims the input, turns spaces into underscores and upper-cases it with Locale.ROOT, so
     * comparisons ignore case and spacing style. A null input becomes the empty string.
     */
    private static String normalizeToken(String input) {
        String trimmed = Objects.requireNonNullElse(input, "").trim();
        int firstColon = trimmed.indexOf(':');
        int lastColon = trimmed.lastIndexOf(':');

        if (firstColon < 0 || firstColon != lastColon) {
            return trimmed.replace(' ', '_').toUpperCase(Locale.ROOT);
        }

        String key = trimmed.substring(0, firstColon).replace(' ', '_').toUpperCase(Locale.ROOT);
        String value = trimmed.substring(firstColon + 1).replace(' ', '_').toUpperCase(Locale.ROOT);
        return key + ":" + value;
    }

    /**
     * tryParse returns null for malformed ids, and a missing registry entry also falls back to
     * air, which callers treat as "not found".
     */
    public static Item resolveItem(String itemId) {
        ResourceLocation id = ResourceLocation.tryParse(itemId);
        if (id == null) {
            return Items.AIR;
        }
        return BuiltInRegistries.ITEM.getOptional(id).orElse(Items.AIR);
    }

    /**
     * The stack is copied so the caller's stack is left untouched. Inventory.add shrinks the copy
     * by what fits, and whatever remains, or the whole copy if adding failed, is dropped at the
     * player.
     */
    public static void giveOrDrop(ServerPlayer player, ItemStack stack) {
        if (stack.isEmpty()) {
            return;
        }

        ItemStack copy = stack.copy();
        boolean added = player.getInventory().add(copy);
        if (!added || !copy.isEmpty()) {
            player.drop(copy, false);
        }
    }

    /**
     * Strips one leading slash and an optional context prefix, fills in placeholders, then runs
     * the command at permission level 4 with output suppressed. For example, "/[player] say
     * {player}" runs "say <name>" from the player's own source.
     */
    public static void executeRewardCommand(ServerPlayer player, String rawCommand) {
        if (player == null || player.getServer() == null || rawCommand == null || rawCommand.isBlank()) {
            return;
        }

        String command = rawCommand.trim();
        if (command.startsWith("/")) {
            command = command.substring(1).trim();
        }
        if (command.isEmpty()) {
            return;
        }

        // An optional prefix selects whether the command runs as the player or as the server
        boolean forcePlayerContext = false;
        boolean forceServerContext = false;
        String lowerCommand = command.toLowerCase(Locale.ROOT);
        if (lowerCommand.startsWith(COMMAND_PREFIX_PLAYER)) {
            command = command.substring(COMMAND_PREFIX_PLAYER.length()).trim();
            forcePlayerContext = true;
        } else if (lowerCommand.startsWith(COMMAND_PREFIX_SERVER)) {
            command = command.substring(COMMAND_PREFIX_SERVER.length()).trim();
            forceServerContext = true;
        }
        if (command.isEmpty()) {
            return;
        }

        // Replacing "{player}" first cannot damage "{player_uuid}", because that token does not
        // contain the closing brace right after "player".
        command = command
                .replace("{player}", player.getName().getString())
                .replace("{player_uuid}", player.getUUID().toString());

        try {
            CommandSourceStack source;
            // A player source runs the command as and at the player, while a server source runs it
            // from the server. Both are raised to level 4.
            if (forcePlayerContext) {
                source = player.createCommandSourceStack()
                        .withPermission(4)
                        .withSuppressedOutput();
            } else {
                source = player.getServer().createCommandSourceStack()
                        .withPermission(4)
                        .withSuppressedOutput();
            }
            if (forceServerContext) {
                source = player.getServer().createCommandSourceStack()
                        .withPermission(4)
                        .withSuppressedOutput();
            }
            player.getServer().getCommands().performPrefixedCommand(source, command);
        } catch (Exception e) {
            BattleTower.LOGGER.error("BATTLE TOWER TASKS: Failed to execute reward command '{}' for player {}",
                    rawCommand, player.getName().getString(), e);
        }
    }
}

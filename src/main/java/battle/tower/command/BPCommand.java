/*
 * Registers operator commands under /bt and /bp that reload the configs, show or set the run
 * cooldown, give or take Battle Points and reset completed tasks. Each Brigadier branch reads its
 * arguments and hands off to a private handler. The BP and task handlers fetch the player's
 * PlayerTowerData from TowerDataManager, change it and resend data to that player's client through
 * NetworkHelper so the open UI matches. Handlers return the Brigadier result: 1 or the number of
 * affected players on success, 0 on failure. /bp repeats the give and reload branches of /bt.
 */
package battle.tower.command;

import battle.tower.config.BPRewardsConfig;
import battle.tower.config.BattleTowerConfig;
import battle.tower.config.BossModeBPRewardsConfig;
import battle.tower.config.ItemUsageConfig;
import battle.tower.data.PlayerTowerData;
import battle.tower.data.ShopConfig;
import battle.tower.data.TowerDataManager;
import battle.tower.platform.NetworkHelper;
import battle.tower.tasks.BattleTowerTaskHandler;
import battle.tower.tasks.BattleTowerTaskRegistry;
import battle.tower.util.TranslationHelper;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.context.CommandContext;

import java.util.Collection;
import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.server.level.ServerPlayer;

/**
 * Command for managing Battle Points and config.
 * Available to ops (level 2+).
 */
public class BPCommand {

    /**
     * The bt root has no permission check of its own; each subcommand requires level 2.
     * runcooldown without an argument shows the value, with a non-negative argument sets it. give
     * accepts any integer, so a negative amount removes BP.
     */
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(
            Commands.literal("bt")
                .then(Commands.literal("reload")
                    .requires(source -> source.hasPermission(2))
                    .executes(BPCommand::reloadConfig))
                .then(Commands.literal("runcooldown")
                    .requires(source -> source.hasPermission(2))
                    .executes(context -> showCooldown(context))
                    .then(Commands.argument("seconds", IntegerArgumentType.integer(0))
                        .executes(context -> setCooldown(context, IntegerArgumentType.getInteger(context, "seconds")))))
                .then(Commands.literal("give")
                    .requires(source -> source.hasPermission(2))
                    .then(Commands.argument("amount", IntegerArgumentType.integer())
                        .executes(context -> giveBPToSelf(context, IntegerArgumentType.getInteger(context, "amount")))
                        .then(Commands.argument("player", EntityArgument.players())
                            .executes(context -> giveBPToPlayers(context, IntegerArgumentType.getInteger(context, "amount"))))))
                .then(Commands.literal("tasks")
                    .requires(source -> source.hasPermission(2))
                    .then(Commands.literal("reset")
                        .executes(BPCommand::resetTasksForSelf)
                        .then(Commands.argument("player", EntityArgument.players())
                            .executes(BPCommand::resetTasksForPlayers)))));

        // Here the level 2 check sits on the root, covering every branch below it.
        dispatcher.register(
            Commands.literal("bp")
                .requires(source -> source.hasPermission(2))
                .then(Commands.literal("reload")
                    .executes(BPCommand::reloadConfig))
                .then(Commands.argument("amount", IntegerArgumentType.integer())
                    .executes(context -> giveBPToSelf(
                        context,
                        IntegerArgumentType.getInteger(context, "amount")
                    ))
                    .then(Commands.argument("player", EntityArgument.players())
                        .executes(context -> giveBPToPlayers(
                            context,
                            IntegerArgumentType.getInteger(context, "amount")
                        )))));
    }

    private static int reloadConfig(CommandContext<CommandSourceStack> context) {
        // The configs load in this order, then the task registry, then every online player is
        // resynced; the first exception skips the remaining steps and reports its message.
        try {
            BattleTowerConfig.load(context.getSource().getServer(), true);
            ItemUsageConfig.load(context.getSource().getServer(), true);
            BPRewardsConfig.load(context.getSource().getServer(), true);
            BossModeBPRewardsConfig.load(context.getSource().getServer(), true);
            ShopConfig.load(context.getSource().getServer());
            BattleTowerTaskRegistry.reloadFromServer(context.getSource().getServer());
            for (ServerPlayer player : context.getSource().getServer().getPlayerList().getPlayers()) {
                NetworkHelper.sendDataToClient(player);
            }
            context.getSource().sendSuccess(
                () -> TranslationHelper.translate("command.reload.success"),
                true
            );
            return 1;
        } catch (Exception e) {
            context.getSource().sendFailure(
                TranslationHelper.translate("command.reload.failed", e.getMessage())
            );
            return 0;
        }
    }

    private static int showCooldown(CommandContext<CommandSourceStack> context) {
        int currentCooldown = BattleTowerConfig.get().runCooldownSeconds;
        // A cooldown of 0 is reported as disabled.
        if (currentCooldown == 0) {
            context.getSource().sendSuccess(
                () -> TranslationHelper.translate("command.runcooldown.disabled"),
                false
            );
        } else {
            // Splits seconds for display: 125 gives "2 minutes 5 seconds", 120 gives "2 minutes 0
            // seconds", 45 gives "45 seconds".
            int minutes = currentCooldown / 60;
            int seconds = currentCooldown % 60;
            String timeStr = minutes > 0 ? minutes + " minutes " + seconds + " seconds" : seconds + " seconds";
            context.getSource().sendSuccess(
                () -> TranslationHelper.translate("command.runcooldown.current", timeStr, currentCooldown),
                false
            );
        }
        return 1;
    }

    private static int setCooldown(CommandContext<CommandSourceStack> context, int seconds) {
        BattleTowerConfig config = BattleTowerConfig.get();
        // Changes the live config object, then saves it to disk so the value survives a restart.
        config.runCooldownSeconds = seconds;
        BattleTowerConfig.save(context.getSource().getServer());

        if (seconds == 0) {
            context.getSource().sendSuccess(
                () -> TranslationHelper.translate("command.runcooldown.set_disabled"),
                true
            );
        } else {
            int minutes = seconds / 60;
            int secs = seconds % 60;
            String timeStr = minutes > 0 ? minutes + " minutes " + secs + " seconds" : secs + " seconds";
            context.getSource().sendSuccess(
                () -> TranslationHelper.translate("command.runcooldown.set", timeStr, seconds),
                true
            );
        }
        return 1;
    }

    private static int giveBPToSelf(CommandContext<CommandSourceStack> context, int amount) {
        // Fails for a source with no player entity, such as the server console or a command block.
        if (!(context.getSource().getEntity() instanceof ServerPlayer player)) {
            context.getSource().sendFailure(TranslationHelper.translate("command.bp.player_only"));
            return 0;
        }

        giveBP(player, amount, context.getSource());
        return 1;
    }

    private static int giveBPToPlayers(CommandContext<CommandSourceStack> context, int amount) {
        try {
            // Resolving the selector can throw, for example when it matches no players; the catch
            // reports the message and returns 0.
            Collection<ServerPlayer> players = EntityArgument.getPlayers(context, "player");

            for (ServerPlayer player : players) {
                giveBP(player, amount, context.getSource());
            }

            // Returns the number of targeted players, e.g. 3 for a selector matching three
            // players.
            return players.size();
        } catch (Exception e) {
            context.getSource().sendFailure(
                TranslationHelper.translate("command.bp.failed", e.getMessage())
            );
            return 0;
        }
    }

    /**
     * Applies the change, reads the balance back, saves before syncing the client, then messages
     * the player. An amount of 0 is still saved and synced but sends no message.
     */
    private static void giveBP(ServerPlayer player, int amount, CommandSourceStack source) {
        PlayerTowerData data = TowerDataManager.getPlayerData(player.getUUID());
        data.addBP(amount);
        int newBalance = data.getBpBalance();

        TowerDataManager.savePlayerData(player.getUUID());
        NetworkHelper.sendDataToClient(player);

        if (amount > 0) {
            player.sendSystemMessage(
                TranslationHelper.translate("command.bp.added", amount, newBalance)
            );

            // The sender is told separately only when the target is someone else, so giving to
            // yourself produces one message.
            if (!player.equals(source.getEntity())) {
                String playerName = player.getName().getString();
                source.sendSuccess(
                    () -> TranslationHelper.translate("command.bp.gave", amount, playerName),
                    true
                );
            }
        } else if (amount < 0) {
            // The removed amount is negated for display, so an amount of -50 reads as 50 removed.
            player.sendSystemMessage(
                TranslationHelper.translate("command.bp.removed", -amount, newBalance)
            );

            if (!player.equals(source.getEntity())) {
                String playerName = player.getName().getString();
                source.sendSuccess(
                    () -> TranslationHelper.translate("command.bp.took", -amount, playerName),
                    true
                );
            }
        }
    }

    private static int resetTasksForSelf(CommandContext<CommandSourceStack> context) {
        if (!(context.getSource().getEntity() instanceof ServerPlayer player)) {
            context.getSource().sendFailure(TranslationHelper.translate("command.tasks.reset.player_required"));
            return 0;
        }

        // explicitTargets is false, so no per-target line is sent back, only the single self
        // message.
        return resetTasks(context.getSource(), List.of(player), false);
    }

    private static int resetTasksForPlayers(CommandContext<CommandSourceStack> context) {
        try {
            Collection<ServerPlayer> players = EntityArgument.getPlayers(context, "player");
            return resetTasks(context.getSource(), players, true);
        } catch (Exception e) {
            context.getSource().sendFailure(
                TranslationHelper.translate("command.tasks.reset.failed", e.getMessage())
            );
            return 0;
        }
    }

    /**
     * Resets each player's completed tasks. Players with nothing to reset are skipped: no sync and
     * no message.
     */
    private static int resetTasks(CommandSourceStack source, Collection<ServerPlayer> players, boolean explicitTargets) {
        int affectedPlayers = 0;

        for (ServerPlayer player : players) {
            PlayerTowerData data = TowerDataManager.getPlayerData(player.getUUID());
            int resetCount = BattleTowerTaskHandler.resetCompletedTasks(data);
            if (resetCount <= 0) {
                continue;
            }

            affectedPlayers++;
            NetworkHelper.sendDataToClient(player);
            player.sendSystemMessage(
                TranslationHelper.translate("command.tasks.reset.player", resetCount)
            );

            // With a target selector, the sender gets one line per affected player with that
            // player's name and reset count.
            if (explicitTargets) {
                String playerName = player.getName().getString();
                source.sendSuccess(
                    () -> TranslationHelper.translate("command.tasks.reset.target", playerName, resetCount),
                    true
                );
            }
        }

        // Fails when no player had any completed task to reset.
        if (affectedPlayers == 0) {
            source.sendFailure(TranslationHelper.translate("command.tasks.reset.none"));
            return 0;
        }

        if (!explicitTargets) {
            source.sendSuccess(
                () -> TranslationHelper.translate("command.tasks.reset.self"),
                true
            );
        }

        // Returns how many players had tasks reset, e.g. 2 when three players were targeted and
        // one had none.
        return affectedPlayers;
    }
}

/*
 * Runs the server's side of each client request for the player who sent it. The game rules are
 * left to BattleTowerManager, BattleTowerTaskHandler, ShopConfig and Leaderboard. Handlers differ
 * in when they resync: startBattle and claimTaskReward always do, lockInTeam and unlockTeam only
 * when the manager reports success, forfeitRun only for a pending lock-in, and purchase only after
 * a completed buy. Every refusal is reported to the player as a red chat message.
 */
package battle.tower.platform;

import battle.tower.battle.BattleTowerManager;
import battle.tower.data.BattleSettings;
import battle.tower.data.Leaderboard;
import battle.tower.data.PlayerTowerData;
import battle.tower.data.ShopConfig;
import battle.tower.data.TowerDataManager;
import battle.tower.network.BattleTowerNetwork;
import battle.tower.tasks.BattleTowerTaskHandler;
import battle.tower.util.TranslationHelper;

import net.minecraft.ChatFormatting;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * What the server does with each payload the client sends; run on the server thread. Each answers
 * with a resync where the player's data changed.
 */
final class ServerPayloadHandlers {

    private ServerPayloadHandlers() {
    }

    /**
     * A start can begin a run, or drop a pending one, before it is refused, so the player is
     * always resynced.
     */
    static void startBattle(ServerPlayer player, BattleTowerNetwork.StartBattlePayload payload) {
        BattleTowerManager.startBattle(player, payload.blockPos());
        NetworkHelper.sendDataToClient(player);
    }

    /**
     * Buys payload.quantity() of the shop item: the cost and the items given (or the command
     * runs, as a task reward's command does) are multiplied by it. Nothing is taken when the
     * purchase is refused.
     */
    static void purchase(ServerPlayer player, BattleTowerNetwork.PurchasePayload payload) {
        BattleTowerNetwork.ShopItemEntry item = ShopConfig.getShopItem(payload.itemId());
        // An entry with an empty itemId resolves to no item and is treated as a command purchase.
        // Otherwise the id is resolved, and an id that resolves to air counts as an unknown item.
        Item givenItem = item == null || item.itemId().isEmpty() ? null : BattleTowerTaskHandler.resolveItem(item.itemId());
        // The checks run in order: unknown item, then quantity, then balance. Each refusal returns
        // before any data is changed.
        if (item == null || givenItem == Items.AIR) {
            player.sendSystemMessage(TranslationHelper.translate("shop.unknown_item", payload.itemId())
                    .withStyle(ChatFormatting.RED));
            return;
        }
        if (payload.quantity() < 1) {
            player.sendSystemMessage(TranslationHelper.translate("shop.invalid_quantity", payload.quantity())
                    .withStyle(ChatFormatting.RED));
            return;
        }

        PlayerTowerData data = TowerDataManager.getPlayerData(player.getUUID());
        // Multiplied as a long so that bpCost times quantity cannot overflow int before the
        // comparison. Example: 50 BP times 3 costs 150, which is refused against a balance of 120.
        long cost = (long) item.bpCost() * payload.quantity();
        if (cost > data.getBpBalance()) {
            player.sendSystemMessage(TranslationHelper.translate("shop.not_enough_bp", cost, item.displayName(), data.getBpBalance())
                    .withStyle(ChatFormatting.RED));
            return;
        }

        // The balance is reduced before the items are given or the commands run.
        data.addBP((int) -cost);
        if (givenItem != null) {
            // The count scales with both quantities: an entry giving 4 items, bought 3 times,
            // becomes one stack of 12 handed to giveOrDrop.
            BattleTowerTaskHandler.giveOrDrop(player, new ItemStack(givenItem, item.quantity() * payload.quantity()));
        } else {
            // The command runs once for each unit bought.
            for (int i = 0; i < payload.quantity(); i++) {
                BattleTowerTaskHandler.executeRewardCommand(player, item.command());
            }
        }
        // Saved after both the deduction and the reward, before the confirmation message goes out.
        TowerDataManager.savePlayerData(player.getUUID());

        player.sendSystemMessage(TranslationHelper.translate("shop.purchased", item.displayName(), cost)
                .withStyle(ChatFormatting.GREEN));
        NetworkHelper.sendDataToClient(player);
    }

    static void lockInTeam(ServerPlayer player, BattleTowerNetwork.LockInTeamPayload payload) {
        BattleSettings settings;
        try {
            // The client's strings are parsed here. An IllegalArgumentException is shown to the
            // player with its message, and nothing is locked in.
            settings = BattleSettings.fromStrings(payload.levelMode(), payload.allowLegendaries(),
                    payload.battleMode(), payload.teamMode(), payload.bossPlayerCount());
        } catch (IllegalArgumentException e) {
            player.sendSystemMessage(TranslationHelper.translate("team.invalid_settings", e.getMessage())
                    .withStyle(ChatFormatting.RED));
            return;
        }
        if (BattleTowerManager.lockInTeam(player, settings)) {
            NetworkHelper.sendDataToClient(player);
        }
    }

    /**
     * forfeitRun resyncs an ended run itself, but not a dropped lock-in.
     */
    static void forfeitRun(ServerPlayer player, BattleTowerNetwork.ForfeitRunPayload payload) {
        PlayerTowerData data = TowerDataManager.getPlayerData(player.getUUID());
        // Must be read before forfeitRun changes the data. It marks a team that is locked in while
        // no run has started.
        boolean pendingOnly = !data.isRunActive() && data.isPartyLockedIn();
        BattleTowerManager.forfeitRun(player);
        if (pendingOnly) {
            NetworkHelper.sendDataToClient(player);
        }
    }

    static void unlockTeam(ServerPlayer player, BattleTowerNetwork.UnlockTeamPayload payload) {
        if (BattleTowerManager.unlockTeam(player)) {
            NetworkHelper.sendDataToClient(player);
        }
    }

    static void requestLeaderboard(ServerPlayer player, BattleTowerNetwork.RequestLeaderboardPayload payload) {
        // The reply goes only to the requester, as the payload Leaderboard.build returns; the
        // player's data is not resynced.
        NetworkHelper.sendToPlayer(player, Leaderboard.build(payload.battleMode(), player.getUUID()));
    }

    /**
     * A refused claim still resyncs: the claim check refreshes (and may save) the task progress.
     */
    static void claimTaskReward(ServerPlayer player, BattleTowerNetwork.ClaimTaskRewardPayload payload) {
        BattleTowerTaskHandler.claimReward(player, payload.taskId());
        NetworkHelper.sendDataToClient(player);
    }
}

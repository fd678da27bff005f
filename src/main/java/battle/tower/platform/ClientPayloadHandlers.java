/*
 * Applies each client-bound payload on the client's main thread, where NetworkHelper queues it.
 * Sync payloads first store their data in a client-side cache. They then push the same values into
 * the matching screen if that screen is open. Boss payloads drive the camera shake and the boss
 * music no matter which screen is showing. Nothing is sent back to the server from here.
 */
package battle.tower.platform;

import battle.tower.battle.BossBattleTeams;
import battle.tower.client.BattleTowerClient;
import battle.tower.client.BattleTowerScreen;
import battle.tower.client.LeaderboardScreen;
import battle.tower.client.TipsScreen;
import battle.tower.client.effect.BossCameraShake;
import battle.tower.client.effect.BossMusicPlayer;
import battle.tower.data.ShopConfig;
import battle.tower.network.BattleTowerNetwork.BossPhaseMusicPayload;
import battle.tower.network.BattleTowerNetwork.BossScreenShakePayload;
import battle.tower.network.BattleTowerNetwork.BossStopMusicPayload;
import battle.tower.network.BattleTowerNetwork.GiratinaPhase1Payload;
import battle.tower.network.BattleTowerNetwork.GiratinaPhase2Payload;
import battle.tower.network.BattleTowerNetwork.GiratinaStopMusicPayload;
import battle.tower.network.BattleTowerNetwork.OpenScreenPayload;
import battle.tower.network.BattleTowerNetwork.SyncActivePlayersPayload;
import battle.tower.network.BattleTowerNetwork.SyncDataPayload;
import battle.tower.network.BattleTowerNetwork.SyncLeaderboardPayload;
import battle.tower.network.BattleTowerNetwork.SyncPartyPayload;
import battle.tower.network.BattleTowerNetwork.SyncShopItemsPayload;
import battle.tower.network.BattleTowerNetwork.SyncSnapshotPayload;
import battle.tower.network.BattleTowerNetwork.SyncTasksPayload;
import battle.tower.network.BattleTowerNetwork.SyncTipsPayload;

import net.minecraft.client.Minecraft;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
 * Client side of the client-bound payloads: the BattleTowerClient cache, the open screen, the
 * camera shake and the boss music. Loaded only on the client.
 */
final class ClientPayloadHandlers {

    private ClientPayloadHandlers() {
    }

    /**
     * Dispatches on the payload's record type with a pattern switch; a type with no case falls
     * into the empty default and is ignored.
     */
    static void handle(CustomPacketPayload payload) {
        // Read once before the switch. When another screen, or none, is open, the instanceof
        // checks below fail and only the cache is updated.
        Object screen = Minecraft.getInstance().screen;
        switch (payload) {
            case OpenScreenPayload p -> BattleTowerClient.openBattleTowerScreen(p.blockPos());
            // The cache is written before the screen check, so it holds the latest values even
            // when no tower screen is open.
            case SyncDataPayload p -> {
                BattleTowerClient.cachePlayerData(p);
                if (screen instanceof BattleTowerScreen s) {
                    s.updatePlayerData(p.currentFloor(), p.highestFloor(), p.currentStreak(), p.bpBalance());
                }
            }
            case SyncPartyPayload p -> {
                BattleTowerClient.cachePartyData(p);
                if (screen instanceof BattleTowerScreen s) {
                    s.updatePartyData(p.entries());
                }
            }
            case SyncSnapshotPayload p -> {
                BattleTowerClient.cacheRunState(p);
                if (screen instanceof BattleTowerScreen s) {
                    s.updateRunState(p.partyLockedIn(), p.runActive(), p.levelMode(), p.allowLegendaries(),
                            p.battleMode(), p.teamMode(), p.bossPlayerCount(), p.randomTeamModeAllowed());
                }
            }
            // Shop items go to ShopConfig's client list rather than to BattleTowerClient. The
            // screen is only told to refresh, with no items passed to it.
            case SyncShopItemsPayload p -> {
                ShopConfig.setClientItems(p.items());
                if (screen instanceof BattleTowerScreen s) {
                    s.refreshShopItems();
                }
            }
            case SyncActivePlayersPayload p -> {
                BattleTowerClient.cacheActivePlayers(p);
                if (screen instanceof BattleTowerScreen s) {
                    s.updateActivePlayers(p.activePlayers());
                }
            }
            case SyncTasksPayload p -> {
                BattleTowerClient.cacheTasks(p);
                if (screen instanceof BattleTowerScreen s) {
                    s.updateTasks(p.definitions(), p.tasks());
                }
            }
            // Tips update a TipsScreen, not the tower screen.
            case SyncTipsPayload p -> {
                BattleTowerClient.cacheTips(p);
                if (screen instanceof TipsScreen s) {
                    s.updateTipsData(p.sections());
                }
            }
            // Leaderboard data is not cached: it reaches a LeaderboardScreen only if one is open,
            // and is otherwise dropped.
            case SyncLeaderboardPayload p -> {
                if (screen instanceof LeaderboardScreen s) {
                    s.updateLeaderboard(p);
                }
            }
            case BossScreenShakePayload p -> BossCameraShake.start(p.durationTicks(), p.yawDegrees(), p.pitchDegrees());
            case BossPhaseMusicPayload p -> BossMusicPlayer.play(p.soundEventId());
            // The two Giratina phase payloads carry no data. The boolean picks the music event id:
            // false for phase 1, true for phase 2.
            case GiratinaPhase1Payload p -> BossMusicPlayer.play(BossBattleTeams.getGiratinaPhaseMusicEventId(false));
            case GiratinaPhase2Payload p -> BossMusicPlayer.play(BossBattleTeams.getGiratinaPhaseMusicEventId(true));
            // Both stop payloads do the same thing: they stop the boss music currently playing.
            case BossStopMusicPayload p -> BossMusicPlayer.stop();
            case GiratinaStopMusicPayload p -> BossMusicPlayer.stop();
            default -> {
            }
        }
    }
}

/*
 * Round-trips every payload of BattleTowerNetwork that has fields through its stream codec and
 * compares the decoded record with the one written. The helper encodes into a fresh unpooled
 * buffer with an empty registry access and decodes from that same buffer. It then requires the
 * buffer to be fully consumed, so a codec that reads fewer bytes than it wrote fails even when the
 * values match. The test values cover negative and large block coordinates, empty strings, empty
 * lists, null optional task fields and negative floats.
 */
package battle.tower.network;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import battle.tower.network.BattleTowerNetwork.ActivePlayerData;
import battle.tower.network.BattleTowerNetwork.BossPhaseMusicPayload;
import battle.tower.network.BattleTowerNetwork.BossScreenShakePayload;
import battle.tower.network.BattleTowerNetwork.ClaimTaskRewardPayload;
import battle.tower.network.BattleTowerNetwork.LeaderboardEntryData;
import battle.tower.network.BattleTowerNetwork.LockInTeamPayload;
import battle.tower.network.BattleTowerNetwork.OpenScreenPayload;
import battle.tower.network.BattleTowerNetwork.PartyEntry;
import battle.tower.network.BattleTowerNetwork.PurchasePayload;
import battle.tower.network.BattleTowerNetwork.RequestLeaderboardPayload;
import battle.tower.network.BattleTowerNetwork.ShopItemEntry;
import battle.tower.network.BattleTowerNetwork.StartBattlePayload;
import battle.tower.network.BattleTowerNetwork.SyncActivePlayersPayload;
import battle.tower.network.BattleTowerNetwork.SyncDataPayload;
import battle.tower.network.BattleTowerNetwork.SyncLeaderboardPayload;
import battle.tower.network.BattleTowerNetwork.SyncPartyPayload;
import battle.tower.network.BattleTowerNetwork.SyncShopItemsPayload;
import battle.tower.network.BattleTowerNetwork.SyncSnapshotPayload;
import battle.tower.network.BattleTowerNetwork.SyncTasksPayload;
import battle.tower.network.BattleTowerNetwork.SyncTipsPayload;
import battle.tower.network.BattleTowerNetwork.TaskDefinitionData;
import battle.tower.network.BattleTowerNetwork.TaskProgressData;
import battle.tower.network.BattleTowerNetwork.TaskRewardItemEntry;
import battle.tower.network.BattleTowerNetwork.TipSectionData;

import io.netty.buffer.Unpooled;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;

import org.junit.jupiter.api.Test;

/**
 * Each codec of a payload with fields gives back what it wrote, and reads exactly what it wrote.
 */
class PayloadCodecsTest {

    private static <T> void roundTrip(StreamCodec<RegistryFriendlyByteBuf, T> codec, T value) {
        // The buffer starts empty, so everything decode reads must have come from encode.
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(Unpooled.buffer(), RegistryAccess.EMPTY);
        codec.encode(buf, value);
        // Record equality compares every component, including list contents, so one field lost or
        // altered fails here.
        assertEquals(value, codec.decode(buf));
        // Leftover bytes mean decode stopped short of what encode wrote; the failure message is
        // only built when that happens.
        assertFalse(buf.isReadable(), () -> value + " left bytes unread");
    }

    @Test
    void everyCodecWithFieldsGivesBackWhatItWrote() {
        // The two party entries differ in every field, one with an empty string where the other
        // has an item id, so a dropped or swapped field cannot go unnoticed.
        PartyEntry pikachu = new PartyEntry(0, "Pikachu", "cobblemon:pikachu", 50, true, "minecraft:name_tag", "cobblemon:poke_ball");
        PartyEntry snorlax = new PartyEntry(3, "Snorlax", "cobblemon:snorlax", 100, false, "", "cobblemon:ultra_ball");
        LeaderboardEntryData ann = new LeaderboardEntryData("Ann", 12, 1, false, true);
        LeaderboardEntryData you = new LeaderboardEntryData("You", 4, 7, true, false);

        // Negative coordinates and a z of 1200 check that the block position keeps both sign and
        // range.
        roundTrip(BattleTowerNetwork.START_BATTLE_CODEC, new StartBattlePayload(3, new BlockPos(-5, 64, 1200)));
        roundTrip(BattleTowerNetwork.OPEN_SCREEN_CODEC, new OpenScreenPayload(new BlockPos(7, -60, -3)));
        roundTrip(BattleTowerNetwork.SYNC_DATA_CODEC, new SyncDataPayload(4, 9, 3, 250));
        roundTrip(BattleTowerNetwork.SYNC_PARTY_CODEC, new SyncPartyPayload(List.of(pikachu, snorlax)));
        roundTrip(BattleTowerNetwork.PURCHASE_CODEC, new PurchasePayload("diamonds", 2));
        roundTrip(BattleTowerNetwork.LOCK_IN_TEAM_CODEC, new LockInTeamPayload("LEVEL_100", true, "BOSS", "RANDOM", 3));
        roundTrip(BattleTowerNetwork.SYNC_SNAPSHOT_CODEC,
                new SyncSnapshotPayload(List.of(snorlax), true, false, "OPEN", true, "DOUBLES", "NORMAL", 1, false));
        // One shop entry has an item and no command, the other a command and an empty item id,
        // covering both kinds of entry.
        roundTrip(BattleTowerNetwork.SYNC_SHOP_ITEMS_CODEC, new SyncShopItemsPayload(List.of(
                new ShopItemEntry("diamonds", "Diamond x3", 25, "minecraft:diamond", 3, ""),
                new ShopItemEntry("bonus", "Bonus", 5, "", 1, "bt give 7 {player}"))));
        roundTrip(BattleTowerNetwork.REQUEST_LEADERBOARD_CODEC, new RequestLeaderboardPayload("COOP_DOUBLES"));
        roundTrip(BattleTowerNetwork.SYNC_LEADERBOARD_CODEC,
                new SyncLeaderboardPayload("SINGLES", List.of(ann, you), List.of(ann), you, you));
        roundTrip(BattleTowerNetwork.SYNC_ACTIVE_PLAYERS_CODEC,
                new SyncActivePlayersPayload(List.of(new ActivePlayerData("Ann", 6, "SINGLES"), new ActivePlayerData("Ben", 2, "BOSS"))));
        // The first task has null in two optional fields and the second fills them, so each field
        // is encoded both present and absent. The second task also has empty reward lists.
        roundTrip(BattleTowerNetwork.SYNC_TASKS_CODEC, new SyncTasksPayload(
                List.of(new TaskDefinitionData("wins", "Wins", "Win 3.", "WIN_BATTLE", null, 3, null, 10,
                                List.of(new TaskRewardItemEntry("minecraft:diamond", 2)), List.of("say hi")),
                        new TaskDefinitionData("floor", "Floor", "", "REACH_FLOOR", "DOUBLES", 5, "minecraft:emerald", 0,
                                List.of(), List.of())),
                List.of(new TaskProgressData("wins", 2, false, false), new TaskProgressData("floor", 5, true, true))));
        roundTrip(BattleTowerNetwork.CLAIM_TASK_REWARD_CODEC, new ClaimTaskRewardPayload("wins"));
        roundTrip(BattleTowerNetwork.SYNC_TIPS_CODEC, new SyncTipsPayload(
                List.of(new TipSectionData("translate:gui.tab.tasks", List.of("a", "b")), new TipSectionData("Empty", List.of()))));
        // Negative and fractional float values check that the shake fields keep sign and fraction.
        roundTrip(BattleTowerNetwork.BOSS_SCREEN_SHAKE_CODEC, new BossScreenShakePayload(12, 3.5F, -1.25F));
        roundTrip(BattleTowerNetwork.BOSS_PHASE_MUSIC_CODEC, new BossPhaseMusicPayload("minecraft:music.dragon"));
    }
}

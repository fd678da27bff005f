/*
 * Defines the mod's custom network protocol: an identifier, a payload Type, a record and a
 * StreamCodec for every message exchanged between the Battle Tower client and server. A payload's
 * type() links the record to its identifier, and its codec turns the record's fields into bytes
 * and back in a fixed order that both sides must share. Client code calls the send helpers at the
 * bottom, which build the record and pass it to NetworkHelper.sendToServer. Server code uses
 * sendToPlayer for the sync and effect payloads. init and initClient hand registration to
 * NetworkHelper, so they should run before any send helper is used.
 */
package battle.tower.network;

import battle.tower.BattleTower;
import battle.tower.platform.NetworkHelper;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;

/**
 * Holds only static members and nested records, so nothing here keeps per-instance state. Codec
 * fields that reuse another codec in their initializer must stay below it, because Java does not
 * allow a static initializer to refer to a field declared after it.
 */
public class BattleTowerNetwork {

    // Packet identifiers
    public static final ResourceLocation START_BATTLE_ID = ResourceLocation.fromNamespaceAndPath("cobblemon_battle_tower", "start_battle");
    /**
     * Every identifier uses the same namespace and differs only in its path. Each path must be
     * unique within that namespace, because the identifier is what ties an incoming packet to its
     * record and codec.
     */
    public static final ResourceLocation REQUEST_SYNC_ID = ResourceLocation.fromNamespaceAndPath("cobblemon_battle_tower", "request_sync");
    public static final ResourceLocation OPEN_SCREEN_ID = ResourceLocation.fromNamespaceAndPath("cobblemon_battle_tower", "open_screen");
    public static final ResourceLocation SYNC_DATA_ID = ResourceLocation.fromNamespaceAndPath("cobblemon_battle_tower", "sync_data");
    public static final ResourceLocation SYNC_PARTY_ID = ResourceLocation.fromNamespaceAndPath("cobblemon_battle_tower", "sync_party");
    /**
     * Sent by the client through sendPurchaseRequest, with the item id and quantity chosen in the
     * client screen.
     */
    public static final ResourceLocation PURCHASE_ID = ResourceLocation.fromNamespaceAndPath("cobblemon_battle_tower", "purchase");
    public static final ResourceLocation LOCK_IN_TEAM_ID = ResourceLocation.fromNamespaceAndPath("cobblemon_battle_tower", "lock_in_team");
    public static final ResourceLocation FORFEIT_RUN_ID = ResourceLocation.fromNamespaceAndPath("cobblemon_battle_tower", "forfeit_run");
    public static final ResourceLocation UNLOCK_TEAM_ID = ResourceLocation.fromNamespaceAndPath("cobblemon_battle_tower", "unlock_team");
    public static final ResourceLocation SYNC_SNAPSHOT_ID = ResourceLocation.fromNamespaceAndPath("cobblemon_battle_tower", "sync_snapshot");
    public static final ResourceLocation SYNC_SHOP_ITEMS_ID = ResourceLocation.fromNamespaceAndPath("cobblemon_battle_tower", "sync_shop_items");
    public static final ResourceLocation REQUEST_LEADERBOARD_ID = ResourceLocation.fromNamespaceAndPath("cobblemon_battle_tower", "request_leaderboard");
    public static final ResourceLocation SYNC_LEADERBOARD_ID = ResourceLocation.fromNamespaceAndPath("cobblemon_battle_tower", "sync_leaderboard");
    public static final ResourceLocation SYNC_ACTIVE_PLAYERS_ID = ResourceLocation.fromNamespaceAndPath("cobblemon_battle_tower", "sync_active_players");
    public static final ResourceLocation SYNC_TASKS_ID = ResourceLocation.fromNamespaceAndPath("cobblemon_battle_tower", "sync_tasks");
    public static final ResourceLocation CLAIM_TASK_REWARD_ID = ResourceLocation.fromNamespaceAndPath("cobblemon_battle_tower", "claim_task_reward");
    public static final ResourceLocation SYNC_TIPS_ID = ResourceLocation.fromNamespaceAndPath("cobblemon_battle_tower", "sync_tips");
    /**
     * The boss and Giratina identifiers have no client-side send helper in this class. They carry
     * effects that the server pushes to one player through sendToPlayer.
     */
    public static final ResourceLocation BOSS_SCREEN_SHAKE_ID = ResourceLocation.fromNamespaceAndPath("cobblemon_battle_tower", "boss_screen_shake");
    public static final ResourceLocation BOSS_PHASE_MUSIC_ID = ResourceLocation.fromNamespaceAndPath("cobblemon_battle_tower", "boss_phase_music");
    public static final ResourceLocation BOSS_STOP_MUSIC_ID = ResourceLocation.fromNamespaceAndPath("cobblemon_battle_tower", "boss_stop_music");
    public static final ResourceLocation GIRATINA_PHASE2_ID = ResourceLocation.fromNamespaceAndPath("cobblemon_battle_tower", "giratina_phase2");
    public static final ResourceLocation GIRATINA_PHASE1_ID = ResourceLocation.fromNamespaceAndPath("cobblemon_battle_tower", "giratina_phase1");
    public static final ResourceLocation GIRATINA_STOP_MUSIC_ID = ResourceLocation.fromNamespaceAndPath("cobblemon_battle_tower", "giratina_stop_music");

    // Packet types
    public static final CustomPacketPayload.Type<StartBattlePayload> START_BATTLE_TYPE = new CustomPacketPayload.Type<>(START_BATTLE_ID);
    /**
     * Each Type wraps exactly one identifier, one to one. The generic parameter fixes which record
     * the Type stands for, so the compiler rejects a record that returns another record's Type.
     */
    public static final CustomPacketPayload.Type<RequestSyncPayload> REQUEST_SYNC_TYPE = new CustomPacketPayload.Type<>(REQUEST_SYNC_ID);
    public static final CustomPacketPayload.Type<OpenScreenPayload> OPEN_SCREEN_TYPE = new CustomPacketPayload.Type<>(OPEN_SCREEN_ID);
    public static final CustomPacketPayload.Type<SyncDataPayload> SYNC_DATA_TYPE = new CustomPacketPayload.Type<>(SYNC_DATA_ID);
    public static final CustomPacketPayload.Type<SyncPartyPayload> SYNC_PARTY_TYPE = new CustomPacketPayload.Type<>(SYNC_PARTY_ID);
    public static final CustomPacketPayload.Type<PurchasePayload> PURCHASE_TYPE = new CustomPacketPayload.Type<>(PURCHASE_ID);
    public static final CustomPacketPayload.Type<LockInTeamPayload> LOCK_IN_TEAM_TYPE = new CustomPacketPayload.Type<>(LOCK_IN_TEAM_ID);
    public static final CustomPacketPayload.Type<ForfeitRunPayload> FORFEIT_RUN_TYPE = new CustomPacketPayload.Type<>(FORFEIT_RUN_ID);
    public static final CustomPacketPayload.Type<UnlockTeamPayload> UNLOCK_TEAM_TYPE = new CustomPacketPayload.Type<>(UNLOCK_TEAM_ID);
    public static final CustomPacketPayload.Type<SyncSnapshotPayload> SYNC_SNAPSHOT_TYPE = new CustomPacketPayload.Type<>(SYNC_SNAPSHOT_ID);
    public static final CustomPacketPayload.Type<SyncShopItemsPayload> SYNC_SHOP_ITEMS_TYPE = new CustomPacketPayload.Type<>(SYNC_SHOP_ITEMS_ID);
    public static final CustomPacketPayload.Type<RequestLeaderboardPayload> REQUEST_LEADERBOARD_TYPE = new CustomPacketPayload.Type<>(REQUEST_LEADERBOARD_ID);
    public static final CustomPacketPayload.Type<SyncLeaderboardPayload> SYNC_LEADERBOARD_TYPE = new CustomPacketPayload.Type<>(SYNC_LEADERBOARD_ID);
    public static final CustomPacketPayload.Type<SyncActivePlayersPayload> SYNC_ACTIVE_PLAYERS_TYPE = new CustomPacketPayload.Type<>(SYNC_ACTIVE_PLAYERS_ID);
    public static final CustomPacketPayload.Type<SyncTasksPayload> SYNC_TASKS_TYPE = new CustomPacketPayload.Type<>(SYNC_TASKS_ID);
    public static final CustomPacketPayload.Type<ClaimTaskRewardPayload> CLAIM_TASK_REWARD_TYPE = new CustomPacketPayload.Type<>(CLAIM_TASK_REWARD_ID);
    public static final CustomPacketPayload.Type<SyncTipsPayload> SYNC_TIPS_TYPE = new CustomPacketPayload.Type<>(SYNC_TIPS_ID);
    public static final CustomPacketPayload.Type<BossScreenShakePayload> BOSS_SCREEN_SHAKE_TYPE = new CustomPacketPayload.Type<>(BOSS_SCREEN_SHAKE_ID);
    public static final CustomPacketPayload.Type<BossPhaseMusicPayload> BOSS_PHASE_MUSIC_TYPE = new CustomPacketPayload.Type<>(BOSS_PHASE_MUSIC_ID);
    public static final CustomPacketPayload.Type<BossStopMusicPayload> BOSS_STOP_MUSIC_TYPE = new CustomPacketPayload.Type<>(BOSS_STOP_MUSIC_ID);
    public static final CustomPacketPayload.Type<GiratinaPhase2Payload> GIRATINA_PHASE2_TYPE = new CustomPacketPayload.Type<>(GIRATINA_PHASE2_ID);
    public static final CustomPacketPayload.Type<GiratinaPhase1Payload> GIRATINA_PHASE1_TYPE = new CustomPacketPayload.Type<>(GIRATINA_PHASE1_ID);
    public static final CustomPacketPayload.Type<GiratinaStopMusicPayload> GIRATINA_STOP_MUSIC_TYPE = new CustomPacketPayload.Type<>(GIRATINA_STOP_MUSIC_ID);

    // Payload records
    public record StartBattlePayload(int floor, BlockPos blockPos) implements CustomPacketPayload {
        /**
         * Returning the Type built from the record's own identifier is what sends this record
         * under the start_battle path. The floor and block position then go through
         * START_BATTLE_CODEC as an int followed by the position.
         */
        @Override
        public Type<? extends CustomPacketPayload> type() {
            return START_BATTLE_TYPE;
        }
    }

    /**
     * The dummy component exists only so the payload has a field to encode. REQUEST_SYNC_CODEC
     * writes it as four bytes, and nothing in this class reads it after decoding.
     */
    public record RequestSyncPayload(int dummy) implements CustomPacketPayload {
        // Carries only a placeholder value - just requests sync
        public RequestSyncPayload() {
            // Lets callers such as requestDataSync create the payload without an argument. The
            // placeholder is always 0 when built this way.
            this(0);
        }

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return REQUEST_SYNC_TYPE;
        }
    }

    /**
     * Holds only a block position and has no send helper here, so it reaches a player through
     * sendToPlayer.
     */
    public record OpenScreenPayload(BlockPos blockPos) implements CustomPacketPayload {
        @Override
        public Type<? extends CustomPacketPayload> type() {
            return OPEN_SCREEN_TYPE;
        }
    }

    /**
     * The component order is also the wire order in SYNC_DATA_CODEC: currentFloor, highestFloor,
     * currentStreak, then bpBalance, each as a four-byte int.
     */
    public record SyncDataPayload(int currentFloor, int highestFloor, int currentStreak, int bpBalance) implements CustomPacketPayload {
        @Override
        public Type<? extends CustomPacketPayload> type() {
            return SYNC_DATA_TYPE;
        }
    }

    /**
     * Party entry data for client-side display
     */
    public record PartyEntry(int slot, String speciesName, String speciesId, int level, boolean shiny, String heldItem, String caughtBall) {}

    /**
     * Sync party data from server to client
     */
    public record SyncPartyPayload(List<PartyEntry> entries) implements CustomPacketPayload {
        /**
         * SYNC_PARTY_CODEC writes the list as a count followed by each PartyEntry through
         * PARTY_ENTRY_CODEC. An empty party is valid and travels as a count of zero with no
         * entries.
         */
        @Override
        public Type<? extends CustomPacketPayload> type() {
            return SYNC_PARTY_TYPE;
        }
    }

    /**
     * Purchase request from client to server
     */
    public record PurchasePayload(String itemId, int quantity) implements CustomPacketPayload {
        /**
         * itemId travels as a length-prefixed UTF-8 string and quantity as a four-byte int. The
         * value is encoded exactly as the caller passed it, with no range applied here.
         */
        @Override
        public Type<? extends CustomPacketPayload> type() {
            return PURCHASE_TYPE;
        }
    }

    /**
     * Lock in team from client to server
     */
    public record LockInTeamPayload(String levelMode, boolean allowLegendaries, String battleMode, String teamMode, int bossPlayerCount) implements CustomPacketPayload {
        /**
         * These five settings match five fields of SyncSnapshotPayload, which lets the server
         * report back the settings a team was locked in with. Their wire order in
         * LOCK_IN_TEAM_CODEC follows the component order.
         */
        @Override
        public Type<? extends CustomPacketPayload> type() {
            return LOCK_IN_TEAM_TYPE;
        }
    }

    /**
     * Forfeit the current run
     */
    public record ForfeitRunPayload(int dummy) implements CustomPacketPayload {
        /**
         * Built the same way as RequestSyncPayload: the no-argument form always sends 0, which
         * FORFEIT_RUN_CODEC writes as a four-byte int.
         */
        public ForfeitRunPayload() {
            this(0);
        }

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return FORFEIT_RUN_TYPE;
        }
    }

    /**
     * Request to unlock team for editing again
     */
    public record UnlockTeamPayload(int dummy) implements CustomPacketPayload {
        /**
         * Same placeholder pattern as ForfeitRunPayload. The request needs no data, but its codec
         * still encodes one int.
         */
        public UnlockTeamPayload() {
            this(0);
        }

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return UNLOCK_TEAM_TYPE;
        }
    }

    /**
     * Sync snapshot data from server to client
     */
    public record SyncSnapshotPayload(
        List<PartyEntry> snapshotTeam,
        boolean partyLockedIn,
        boolean runActive,
        String levelMode,
        boolean allowLegendaries,
        String battleMode,
        String teamMode,
        int bossPlayerCount,
        boolean randomTeamModeAllowed
    ) implements CustomPacketPayload {
        /**
         * Has nine components, and SYNC_SNAPSHOT_CODEC encodes them by hand rather than through a
         * composite codec. Any new component must be added to both its encode and decode methods
         * at the same position.
         */
        @Override
        public Type<? extends CustomPacketPayload> type() {
            return SYNC_SNAPSHOT_TYPE;
        }
    }

    /**
     * Shop item data for client display (includes commands)
     */
    public record ShopItemEntry(String id, String displayName, int bpCost, String itemId, int quantity, String command) {}

    /**
     * Sync shop items from server to client
     */
    public record SyncShopItemsPayload(List<ShopItemEntry> items) implements CustomPacketPayload {
        /**
         * Each ShopItemEntry travels as six fields in component order: id, displayName, bpCost,
         * itemId, quantity and command. All of them, the command string included, reach the
         * client.
         */
        @Override
        public Type<? extends CustomPacketPayload> type() {
            return SYNC_SHOP_ITEMS_TYPE;
        }
    }

    /**
     * Request leaderboard data from client to server
     */
    public record RequestLeaderboardPayload(String battleMode) implements CustomPacketPayload {
        /**
         * The battleMode string is sent unchanged. SyncLeaderboardPayload carries a battleMode
         * first, so the reply can name the board it describes.
         */
        @Override
        public Type<? extends CustomPacketPayload> type() {
            return REQUEST_LEADERBOARD_TYPE;
        }
    }

    /**
     * Leaderboard entry data for client display
     */
    public record LeaderboardEntryData(String playerName, int value, int rank, boolean isCurrentPlayer, boolean usedLegendaries) {}

    /**
     * Sync leaderboard data from server to client
     */
    public record SyncLeaderboardPayload(
        String battleMode,
        List<LeaderboardEntryData> floorEntries,
        List<LeaderboardEntryData> streakEntries,
        LeaderboardEntryData playerFloorRank,
        LeaderboardEntryData playerStreakRank
    ) implements CustomPacketPayload {
        /**
         * The two list codecs write a count before each list. playerFloorRank and playerStreakRank
         * use LEADERBOARD_ENTRY_CODEC directly, with no absence marker, so the sender must always
         * supply an entry for both.
         */
        @Override
        public Type<? extends CustomPacketPayload> type() {
            return SYNC_LEADERBOARD_TYPE;
        }
    }

    /**
     * Active player data for client display
     */
    public record ActivePlayerData(String playerName, int floor, String battleMode) {}

    /**
     * Sync active players list from server to client
     */
    public record SyncActivePlayersPayload(List<ActivePlayerData> activePlayers) implements CustomPacketPayload {
        /**
         * Each ActivePlayerData travels as name, floor, then battleMode. An empty list sends only
         * a count of zero.
         */
        @Override
        public Type<? extends CustomPacketPayload> type() {
            return SYNC_ACTIVE_PLAYERS_TYPE;
        }
    }

    // ==================== Task/Quest Packets ====================

    /**
     * Claim a task reward from client to server
     */
    public record ClaimTaskRewardPayload(String taskId) implements CustomPacketPayload {
        /**
         * Carries only the task's id string. The server decides which task this refers to, and
         * whether the reward can be claimed, from that id alone.
         */
        @Override
        public Type<? extends CustomPacketPayload> type() {
            return CLAIM_TASK_REWARD_TYPE;
        }
    }

    /**
     * Item entry for task rewards
     */
    public record TaskRewardItemEntry(String itemId, int count) {}

    /**
     * Task definition data for client display
     */
    public record TaskDefinitionData(
        String id,
        String title,
        String description,
        String triggerType,
        String triggerTarget,
        int triggerAmount,
        String triggerItemId,
        int battlePoints,
        List<TaskRewardItemEntry> itemRewards,
        List<String> commandRewards
    ) {}

    /**
     * Task progress data for client display
     */
    public record TaskProgressData(
        String taskId,
        int progress,
        boolean completed,
        boolean rewardClaimed
    ) {}

    /**
     * Sync task data from server to client
     */
    public record SyncTasksPayload(
        List<TaskDefinitionData> definitions,
        List<TaskProgressData> tasks
    ) implements CustomPacketPayload {
        /**
         * SYNC_TASKS_CODEC encodes definitions and progress as two independent lists, each with
         * its own count. Nothing here requires the two lists to have the same length or order; a
         * progress entry names its task through taskId.
         */
        @Override
        public Type<? extends CustomPacketPayload> type() {
            return SYNC_TASKS_TYPE;
        }
    }

    // ==================== Tips Packets ====================

    /**
     * Tip section for client display
     */
    public record TipSectionData(
        String title,
        List<String> lines
    ) {}

    /**
     * Sync tips data from server to client
     */
    public record SyncTipsPayload(
        List<TipSectionData> sections
    ) implements CustomPacketPayload {
        /**
         * Each section is written as its title followed by a counted list of lines, and the
         * sections themselves sit inside an outer counted list. An example is two sections of
         * three lines each.
         */
        @Override
        public Type<? extends CustomPacketPayload> type() {
            return SYNC_TIPS_TYPE;
        }
    }

    /**
     * Boss screen shake effect
     */
    public record BossScreenShakePayload(int durationTicks, float yawDegrees, float pitchDegrees) implements CustomPacketPayload {
        /**
         * The duration travels as a four-byte int, and the yaw and pitch as four-byte floats, in
         * that order.
         */
        @Override
        public Type<? extends CustomPacketPayload> type() {
            return BOSS_SCREEN_SHAKE_TYPE;
        }
    }

    /**
     * Play boss phase music for client
     */
    public record BossPhaseMusicPayload(String soundEventId) implements CustomPacketPayload {
        /**
         * The sound is named by a plain string, not a registry reference, so the codec itself does
         * not check that the sound exists.
         */
        @Override
        public Type<? extends CustomPacketPayload> type() {
            return BOSS_PHASE_MUSIC_TYPE;
        }
    }

    /**
     * Stop boss music for client
     */
    public record BossStopMusicPayload() implements CustomPacketPayload {
        /**
         * Has no components, so BOSS_STOP_MUSIC_CODEC is a unit codec that writes no bytes.
         * Because records with no components are equal to each other, the single shared instance
         * matches every one sent.
         */
        @Override
        public Type<? extends CustomPacketPayload> type() {
            return BOSS_STOP_MUSIC_TYPE;
        }
    }

    /**
     * Trigger Giratina Phase 2 music
     */
    public record GiratinaPhase2Payload() implements CustomPacketPayload {
        /**
         * Carries no data; its identifier alone is the signal. Like the other Giratina payloads,
         * it is encoded with a unit codec that writes nothing.
         */
        @Override
        public Type<? extends CustomPacketPayload> type() {
            return GIRATINA_PHASE2_TYPE;
        }
    }

    /**
     * Trigger Giratina Phase 1 music
     */
    public record GiratinaPhase1Payload() implements CustomPacketPayload {
        /**
         * Same no-field pattern as GiratinaPhase2Payload, under its own identifier.
         */
        @Override
        public Type<? extends CustomPacketPayload> type() {
            return GIRATINA_PHASE1_TYPE;
        }
    }

    /**
     * Stop Giratina music
     */
    public record GiratinaStopMusicPayload() implements CustomPacketPayload {
        /**
         * Same no-field pattern, used to signal that the music should stop.
         */
        @Override
        public Type<? extends CustomPacketPayload> type() {
            return GIRATINA_STOP_MUSIC_TYPE;
        }
    }

    // ==================== Codecs ====================

    // StartBattle codec
    public static final StreamCodec<RegistryFriendlyByteBuf, StartBattlePayload> START_BATTLE_CODEC = StreamCodec.composite(
        ByteBufCodecs.INT,
        StartBattlePayload::floor,
        BlockPos.STREAM_CODEC,
        StartBattlePayload::blockPos,
        StartBattlePayload::new
    );

    // RequestSync codec (only a placeholder int, but needs to be a payload)
    public static final StreamCodec<RegistryFriendlyByteBuf, RequestSyncPayload> REQUEST_SYNC_CODEC = StreamCodec.composite(
        ByteBufCodecs.INT,
        RequestSyncPayload::dummy,
        RequestSyncPayload::new
    );

    // OpenScreen codec
    public static final StreamCodec<RegistryFriendlyByteBuf, OpenScreenPayload> OPEN_SCREEN_CODEC = StreamCodec.composite(
        BlockPos.STREAM_CODEC,
        OpenScreenPayload::blockPos,
        OpenScreenPayload::new
    );

    // SyncData codec
    public static final StreamCodec<RegistryFriendlyByteBuf, SyncDataPayload> SYNC_DATA_CODEC = StreamCodec.composite(
        ByteBufCodecs.INT,
        SyncDataPayload::currentFloor,
        ByteBufCodecs.INT,
        SyncDataPayload::highestFloor,
        ByteBufCodecs.INT,
        SyncDataPayload::currentStreak,
        ByteBufCodecs.INT,
        SyncDataPayload::bpBalance,
        SyncDataPayload::new
    );

    // PartyEntry codec (custom implementation to handle 7 fields)
    public static final StreamCodec<RegistryFriendlyByteBuf, PartyEntry> PARTY_ENTRY_CODEC = new StreamCodec<>() {
        // Must read the fields in exactly the order encode writes them: slot, speciesName,
        // speciesId, level, shiny, heldItem, caughtBall. Reading an int where a string was written
        // would misread every byte after it.
        @Override
        public PartyEntry decode(RegistryFriendlyByteBuf buf) {
            // slot and level use fixed four-byte ints, so a value such as 5 always takes four
            // bytes.
            int slot = buf.readInt();
            String speciesName = buf.readUtf();
            String speciesId = buf.readUtf();
            int level = buf.readInt();
            // The shiny flag takes a single byte, between level and heldItem.
            boolean shiny = buf.readBoolean();
            String heldItem = buf.readUtf();
            String caughtBall = buf.readUtf();
            return new PartyEntry(slot, speciesName, speciesId, level, shiny, heldItem, caughtBall);
        }

        // Uses raw buffer calls rather than ByteBufCodecs, so the decode above must use the
        // matching raw reads in the same order.
        @Override
        public void encode(RegistryFriendlyByteBuf buf, PartyEntry entry) {
            buf.writeInt(entry.slot());
            buf.writeUtf(entry.speciesName());
            buf.writeUtf(entry.speciesId());
            buf.writeInt(entry.level());
            buf.writeBoolean(entry.shiny());
            // heldItem and caughtBall are written with no presence flag, unlike the optional
            // fields in TASK_DEFINITION_CODEC. Each PartyEntry must therefore carry a string value
            // in both of them.
            buf.writeUtf(entry.heldItem());
            buf.writeUtf(entry.caughtBall());
        }
    };

    // SyncParty codec
    public static final StreamCodec<RegistryFriendlyByteBuf, SyncPartyPayload> SYNC_PARTY_CODEC = StreamCodec.composite(
        PARTY_ENTRY_CODEC.apply(ByteBufCodecs.list()),
        SyncPartyPayload::entries,
        SyncPartyPayload::new
    );

    // Purchase codec
    public static final StreamCodec<RegistryFriendlyByteBuf, PurchasePayload> PURCHASE_CODEC = StreamCodec.composite(
        ByteBufCodecs.STRING_UTF8,
        PurchasePayload::itemId,
        ByteBufCodecs.INT,
        PurchasePayload::quantity,
        PurchasePayload::new
    );

    // LockInTeam codec
    public static final StreamCodec<RegistryFriendlyByteBuf, LockInTeamPayload> LOCK_IN_TEAM_CODEC = StreamCodec.composite(
        ByteBufCodecs.STRING_UTF8,
        LockInTeamPayload::levelMode,
        ByteBufCodecs.BOOL,
        LockInTeamPayload::allowLegendaries,
        ByteBufCodecs.STRING_UTF8,
        LockInTeamPayload::battleMode,
        ByteBufCodecs.STRING_UTF8,
        LockInTeamPayload::teamMode,
        ByteBufCodecs.INT,
        LockInTeamPayload::bossPlayerCount,
        LockInTeamPayload::new
    );

    // ForfeitRun codec
    public static final StreamCodec<RegistryFriendlyByteBuf, ForfeitRunPayload> FORFEIT_RUN_CODEC = StreamCodec.composite(
        ByteBufCodecs.INT,
        ForfeitRunPayload::dummy,
        ForfeitRunPayload::new
    );

    // UnlockTeam codec
    public static final StreamCodec<RegistryFriendlyByteBuf, UnlockTeamPayload> UNLOCK_TEAM_CODEC = StreamCodec.composite(
        ByteBufCodecs.INT,
        UnlockTeamPayload::dummy,
        UnlockTeamPayload::new
    );

    // SyncSnapshot codec (custom implementation to handle all fields)
    public static final StreamCodec<RegistryFriendlyByteBuf, SyncSnapshotPayload> SYNC_SNAPSHOT_CODEC = new StreamCodec<>() {
        // The read order here must match the write order in encode below exactly: team list, two
        // booleans, levelMode, allowLegendaries, battleMode, teamMode, bossPlayerCount, then
        // randomTeamModeAllowed.
        @Override
        public SyncSnapshotPayload decode(RegistryFriendlyByteBuf buf) {
            // Builds a list codec around PARTY_ENTRY_CODEC on each call. It reads the entry count
            // first, then that many seven-field party entries.
            List<PartyEntry> snapshotTeam = PARTY_ENTRY_CODEC.apply(ByteBufCodecs.list()).decode(buf);
            boolean partyLockedIn = ByteBufCodecs.BOOL.decode(buf);
            boolean runActive = ByteBufCodecs.BOOL.decode(buf);
            String levelMode = ByteBufCodecs.STRING_UTF8.decode(buf);
            boolean allowLegendaries = ByteBufCodecs.BOOL.decode(buf);
            String battleMode = ByteBufCodecs.STRING_UTF8.decode(buf);
            String teamMode = ByteBufCodecs.STRING_UTF8.decode(buf);
            // bossPlayerCount is a fixed four-byte int, the same encoding LOCK_IN_TEAM_CODEC uses
            // for the value the client chose.
            int bossPlayerCount = ByteBufCodecs.INT.decode(buf);
            // randomTeamModeAllowed is the last field on the wire. A field appended after it must
            // be read here and written in encode at the same final position.
            boolean randomTeamModeAllowed = ByteBufCodecs.BOOL.decode(buf);
            return new SyncSnapshotPayload(snapshotTeam, partyLockedIn, runActive, levelMode, allowLegendaries, battleMode, teamMode, bossPlayerCount, randomTeamModeAllowed);
        }

        // Writes the fields through ByteBufCodecs primitives, the same ones decode reads with.
        // Using the same primitive on both sides keeps each field's byte layout identical.
        @Override
        public void encode(RegistryFriendlyByteBuf buf, SyncSnapshotPayload payload) {
            // For a two-member team, this writes a count of 2 followed by two full PartyEntry
            // blocks. The booleans and strings that follow start right after the second block.
            PARTY_ENTRY_CODEC.apply(ByteBufCodecs.list()).encode(buf, payload.snapshotTeam());
            ByteBufCodecs.BOOL.encode(buf, payload.partyLockedIn());
            ByteBufCodecs.BOOL.encode(buf, payload.runActive());
            ByteBufCodecs.STRING_UTF8.encode(buf, payload.levelMode());
            ByteBufCodecs.BOOL.encode(buf, payload.allowLegendaries());
            ByteBufCodecs.STRING_UTF8.encode(buf, payload.battleMode());
            ByteBufCodecs.STRING_UTF8.encode(buf, payload.teamMode());
            ByteBufCodecs.INT.encode(buf, payload.bossPlayerCount());
            ByteBufCodecs.BOOL.encode(buf, payload.randomTeamModeAllowed());
        }
    };

    // Shop Item Entry codec (with command string)
    public static final StreamCodec<RegistryFriendlyByteBuf, ShopItemEntry> SHOP_ITEM_ENTRY_CODEC = StreamCodec.composite(
        ByteBufCodecs.STRING_UTF8,
        ShopItemEntry::id,
        ByteBufCodecs.STRING_UTF8,
        ShopItemEntry::displayName,
        ByteBufCodecs.INT,
        ShopItemEntry::bpCost,
        ByteBufCodecs.STRING_UTF8,
        ShopItemEntry::itemId,
        ByteBufCodecs.INT,
        ShopItemEntry::quantity,
        ByteBufCodecs.STRING_UTF8,
        ShopItemEntry::command,
        ShopItemEntry::new
    );

    // SyncShopItems codec
    public static final StreamCodec<RegistryFriendlyByteBuf, SyncShopItemsPayload> SYNC_SHOP_ITEMS_CODEC = StreamCodec.composite(
        SHOP_ITEM_ENTRY_CODEC.apply(ByteBufCodecs.list()),
        SyncShopItemsPayload::items,
        SyncShopItemsPayload::new
    );

    // RequestLeaderboard codec
    public static final StreamCodec<RegistryFriendlyByteBuf, RequestLeaderboardPayload> REQUEST_LEADERBOARD_CODEC = StreamCodec.composite(
        ByteBufCodecs.STRING_UTF8,
        RequestLeaderboardPayload::battleMode,
        RequestLeaderboardPayload::new
    );

    // LeaderboardEntryData codec
    public static final StreamCodec<RegistryFriendlyByteBuf, LeaderboardEntryData> LEADERBOARD_ENTRY_CODEC = StreamCodec.composite(
        ByteBufCodecs.STRING_UTF8,
        LeaderboardEntryData::playerName,
        ByteBufCodecs.INT,
        LeaderboardEntryData::value,
        ByteBufCodecs.INT,
        LeaderboardEntryData::rank,
        ByteBufCodecs.BOOL,
        LeaderboardEntryData::isCurrentPlayer,
        ByteBufCodecs.BOOL,
        LeaderboardEntryData::usedLegendaries,
        LeaderboardEntryData::new
    );

    // SyncLeaderboard codec
    public static final StreamCodec<RegistryFriendlyByteBuf, SyncLeaderboardPayload> SYNC_LEADERBOARD_CODEC = StreamCodec.composite(
        ByteBufCodecs.STRING_UTF8,
        SyncLeaderboardPayload::battleMode,
        LEADERBOARD_ENTRY_CODEC.apply(ByteBufCodecs.list()),
        SyncLeaderboardPayload::floorEntries,
        LEADERBOARD_ENTRY_CODEC.apply(ByteBufCodecs.list()),
        SyncLeaderboardPayload::streakEntries,
        LEADERBOARD_ENTRY_CODEC,
        SyncLeaderboardPayload::playerFloorRank,
        LEADERBOARD_ENTRY_CODEC,
        SyncLeaderboardPayload::playerStreakRank,
        SyncLeaderboardPayload::new
    );

    // ActivePlayerData codec
    public static final StreamCodec<RegistryFriendlyByteBuf, ActivePlayerData> ACTIVE_PLAYER_DATA_CODEC = StreamCodec.composite(
        ByteBufCodecs.STRING_UTF8,
        ActivePlayerData::playerName,
        ByteBufCodecs.INT,
        ActivePlayerData::floor,
        ByteBufCodecs.STRING_UTF8,
        ActivePlayerData::battleMode,
        ActivePlayerData::new
    );

    // SyncActivePlayers codec
    public static final StreamCodec<RegistryFriendlyByteBuf, SyncActivePlayersPayload> SYNC_ACTIVE_PLAYERS_CODEC = StreamCodec.composite(
        ACTIVE_PLAYER_DATA_CODEC.apply(ByteBufCodecs.list()),
        SyncActivePlayersPayload::activePlayers,
        SyncActivePlayersPayload::new
    );

    // TaskRewardItemEntry codec
    public static final StreamCodec<RegistryFriendlyByteBuf, TaskRewardItemEntry> TASK_REWARD_ITEM_CODEC = StreamCodec.composite(
        ByteBufCodecs.STRING_UTF8,
        TaskRewardItemEntry::itemId,
        ByteBufCodecs.INT,
        TaskRewardItemEntry::count,
        TaskRewardItemEntry::new
    );

    // TaskDefinitionData codec
    public static final StreamCodec<RegistryFriendlyByteBuf, TaskDefinitionData> TASK_DEFINITION_CODEC = new StreamCodec<>() {
        // Decoding depends on the presence flags written by encode. Each optional string is
        // preceded by a boolean that says whether the string follows.
        @Override
        public TaskDefinitionData decode(RegistryFriendlyByteBuf buf) {
            String id = buf.readUtf();
            String title = buf.readUtf();
            String description = buf.readUtf();
            String triggerType = buf.readUtf();
            // If the flag is false, no string is read and triggerTarget becomes null. Skipping
            // this read or doing it unconditionally would shift every later field.
            String triggerTarget = buf.readBoolean() ? buf.readUtf() : null;
            int triggerAmount = buf.readInt();
            // triggerItemId uses the same flag-then-string pattern. It comes after triggerAmount,
            // so the int read above must happen between the two optional fields.
            String triggerItemId = buf.readBoolean() ? buf.readUtf() : null;
            int battlePoints = buf.readInt();
            // The two reward lists come last, in this order: item entries, each an itemId and
            // count, then command strings, each list preceded by its own count.
            List<TaskRewardItemEntry> itemRewards = TASK_REWARD_ITEM_CODEC.apply(ByteBufCodecs.list()).decode(buf);
            List<String> commandRewards = ByteBufCodecs.STRING_UTF8.apply(ByteBufCodecs.list()).decode(buf);
            return new TaskDefinitionData(id, title, description, triggerType, triggerTarget, triggerAmount, triggerItemId, battlePoints, itemRewards, commandRewards);
        }

        // Only triggerTarget and triggerItemId can be null on the wire; every other string here is
        // written without a flag.
        @Override
        public void encode(RegistryFriendlyByteBuf buf, TaskDefinitionData data) {
            buf.writeUtf(data.id());
            buf.writeUtf(data.title());
            buf.writeUtf(data.description());
            buf.writeUtf(data.triggerType());
            // Example: for a task with triggerTarget null and triggerItemId set, this writes false
            // and no target string, then triggerAmount, then true followed by the item id string.
            buf.writeBoolean(data.triggerTarget() != null);
            if (data.triggerTarget() != null) {
                buf.writeUtf(data.triggerTarget());
            }
            buf.writeInt(data.triggerAmount());
            buf.writeBoolean(data.triggerItemId() != null);
            if (data.triggerItemId() != null) {
                buf.writeUtf(data.triggerItemId());
            }
            buf.writeInt(data.battlePoints());
            TASK_REWARD_ITEM_CODEC.apply(ByteBufCodecs.list()).encode(buf, data.itemRewards());
            // commandRewards are plain strings sent to the client with the rest of the definition.
            // An empty list sends only a count of zero.
            ByteBufCodecs.STRING_UTF8.apply(ByteBufCodecs.list()).encode(buf, data.commandRewards());
        }
    };

    // TaskProgressData codec
    public static final StreamCodec<RegistryFriendlyByteBuf, TaskProgressData> TASK_PROGRESS_CODEC = StreamCodec.composite(
        ByteBufCodecs.STRING_UTF8,
        TaskProgressData::taskId,
        ByteBufCodecs.INT,
        TaskProgressData::progress,
        ByteBufCodecs.BOOL,
        TaskProgressData::completed,
        ByteBufCodecs.BOOL,
        TaskProgressData::rewardClaimed,
        TaskProgressData::new
    );

    // SyncTasks codec
    public static final StreamCodec<RegistryFriendlyByteBuf, SyncTasksPayload> SYNC_TASKS_CODEC = StreamCodec.composite(
        TASK_DEFINITION_CODEC.apply(ByteBufCodecs.list()),
        SyncTasksPayload::definitions,
        TASK_PROGRESS_CODEC.apply(ByteBufCodecs.list()),
        SyncTasksPayload::tasks,
        SyncTasksPayload::new
    );

    // ClaimTaskReward codec
    public static final StreamCodec<RegistryFriendlyByteBuf, ClaimTaskRewardPayload> CLAIM_TASK_REWARD_CODEC = StreamCodec.composite(
        ByteBufCodecs.STRING_UTF8,
        ClaimTaskRewardPayload::taskId,
        ClaimTaskRewardPayload::new
    );

    // TipSectionData codec
    public static final StreamCodec<RegistryFriendlyByteBuf, TipSectionData> TIP_SECTION_CODEC = StreamCodec.composite(
        ByteBufCodecs.STRING_UTF8,
        TipSectionData::title,
        ByteBufCodecs.STRING_UTF8.apply(ByteBufCodecs.list()),
        TipSectionData::lines,
        TipSectionData::new
    );

    // SyncTips codec
    public static final StreamCodec<RegistryFriendlyByteBuf, SyncTipsPayload> SYNC_TIPS_CODEC = StreamCodec.composite(
        TIP_SECTION_CODEC.apply(ByteBufCodecs.list()),
        SyncTipsPayload::sections,
        SyncTipsPayload::new
    );

    // BossScreenShake codec
    public static final StreamCodec<RegistryFriendlyByteBuf, BossScreenShakePayload> BOSS_SCREEN_SHAKE_CODEC = StreamCodec.composite(
        ByteBufCodecs.INT,
        BossScreenShakePayload::durationTicks,
        ByteBufCodecs.FLOAT,
        BossScreenShakePayload::yawDegrees,
        ByteBufCodecs.FLOAT,
        BossScreenShakePayload::pitchDegrees,
        BossScreenShakePayload::new
    );

    // BossPhaseMusic codec
    public static final StreamCodec<RegistryFriendlyByteBuf, BossPhaseMusicPayload> BOSS_PHASE_MUSIC_CODEC = StreamCodec.composite(
        ByteBufCodecs.STRING_UTF8,
        BossPhaseMusicPayload::soundEventId,
        BossPhaseMusicPayload::new
    );

    // BossStopMusic codec (unit codec - no fields)
    public static final StreamCodec<RegistryFriendlyByteBuf, BossStopMusicPayload> BOSS_STOP_MUSIC_CODEC = StreamCodec.unit(new BossStopMusicPayload());

    // GiratinaPhase2 codec (unit codec - no fields)
    public static final StreamCodec<RegistryFriendlyByteBuf, GiratinaPhase2Payload> GIRATINA_PHASE2_CODEC = StreamCodec.unit(new GiratinaPhase2Payload());

    // GiratinaPhase1 codec (unit codec - no fields)
    public static final StreamCodec<RegistryFriendlyByteBuf, GiratinaPhase1Payload> GIRATINA_PHASE1_CODEC = StreamCodec.unit(new GiratinaPhase1Payload());

    // GiratinaStopMusic codec (unit codec - no fields)
    public static final StreamCodec<RegistryFriendlyByteBuf, GiratinaStopMusicPayload> GIRATINA_STOP_MUSIC_CODEC = StreamCodec.unit(new GiratinaStopMusicPayload());

    // ==================== Registration ====================

    /**
     * Register all packet handlers
     */
    public static void init() {
        // All registration is left to the platform-specific NetworkHelper. This class only
        // supplies the identifiers, types and codecs it uses.
        NetworkHelper.registerPackets();
        // Logged only after registerPackets returns, so the message appears only if registration
        // finished without throwing.
        BattleTower.LOGGER.info("Battle Tower network initialized");
    }

    /**
     * Register client-side packet handlers
     */
    public static void initClient() {
        // Kept separate from init so that client-only handler registration runs only where
        // initClient is called, and it logs nothing.
        NetworkHelper.registerClientPackets();
    }

    // ==================== Network Helpers ====================

    /**
     * Send start battle request to server
     */
    public static void sendStartBattleRequest(int floor, BlockPos blockPos) {
        // Builds the payload on the calling side and passes it straight to
        // NetworkHelper.sendToServer. floor and blockPos are sent unchanged.
        NetworkHelper.sendToServer(new StartBattlePayload(floor, blockPos));
    }

    /**
     * Request data sync from server
     */
    public static void requestDataSync() {
        // Uses the no-argument constructor, so the request always carries the placeholder 0.
        NetworkHelper.sendToServer(new RequestSyncPayload());
    }

    /**
     * Send purchase request to server
     */
    public static void sendPurchaseRequest(String itemId, int quantity) {
        // itemId and quantity are passed through unchanged; any limit on them comes from the
        // server's handling of PurchasePayload.
        NetworkHelper.sendToServer(new PurchasePayload(itemId, quantity));
    }

    /**
     * Send lock in team request to server
     */
    public static void sendLockInTeam(String levelMode, boolean allowLegendaries, String battleMode, String teamMode, int bossPlayerCount) {
        // The argument order matches LockInTeamPayload's components, which is also the order
        // LOCK_IN_TEAM_CODEC writes them.
        NetworkHelper.sendToServer(new LockInTeamPayload(levelMode, allowLegendaries, battleMode, teamMode, bossPlayerCount));
    }

    /**
     * Send forfeit run request to server
     */
    public static void sendForfeitRun() {
        // Sends the fixed placeholder 0 through the no-argument constructor; the request carries
        // no other data.
        NetworkHelper.sendToServer(new ForfeitRunPayload());
    }

    /**
     * Send unlock team request to server
     */
    public static void sendUnlockTeam() {
        // Like sendForfeitRun, the request is identified only by its payload type, and its single
        // int is always 0.
        NetworkHelper.sendToServer(new UnlockTeamPayload());
    }

    /**
     * Request leaderboard data from server
     */
    public static void requestLeaderboard(String battleMode) {
        // The battleMode string is sent as given, and the reply arrives as a
        // SyncLeaderboardPayload carrying a battleMode field.
        NetworkHelper.sendToServer(new RequestLeaderboardPayload(battleMode));
    }

    /**
     * Send claim task reward request to server
     */
    public static void sendClaimTaskReward(String taskId) {
        // Sends only the task id; no progress or completion state goes with the claim.
        NetworkHelper.sendToServer(new ClaimTaskRewardPayload(taskId));
    }

    /**
     * Send packet to player (for server use)
     * Delegates to platform-specific implementation
     */
    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload) {
        // Accepts any payload, so the server can use this one method for every sync and effect
        // record above. The platform implementation writes the payload through its type and
        // registered codec.
        NetworkHelper.sendToPlayer(player, payload);
    }
}

/*
 * Registers every BattleTowerNetwork payload with NeoForge's registrar and sends server state to
 * players. register must run before registerPackets, because toServer and toClient both use the
 * registrar it stores. Server-bound payloads run their ServerPayloadHandlers method on the server
 * thread for the sending ServerPlayer. Client-bound payloads are passed to ClientPayloadHandlers
 * only after registerClientPackets has set the flag. sendDataToClient builds the full set of sync
 * payloads from the player's tower data, their Cobblemon party, the shop, task and tips configs,
 * and the active-player tracker.
 */
package battle.tower.platform;

import battle.tower.BattleTower;
import battle.tower.config.BattleTowerConfig;
import battle.tower.data.ActivePlayerTracker;
import battle.tower.data.BattleSettings;
import battle.tower.data.PlayerTowerData;
import battle.tower.data.ShopConfig;
import battle.tower.data.TipsConfig;
import battle.tower.data.TowerDataManager;
import battle.tower.network.BattleTowerNetwork;
import battle.tower.network.BattleTowerNetwork.PartyEntry;
import battle.tower.network.BattleTowerNetwork.SyncActivePlayersPayload;
import battle.tower.network.BattleTowerNetwork.SyncDataPayload;
import battle.tower.network.BattleTowerNetwork.SyncPartyPayload;
import battle.tower.network.BattleTowerNetwork.SyncShopItemsPayload;
import battle.tower.network.BattleTowerNetwork.SyncSnapshotPayload;
import battle.tower.network.BattleTowerNetwork.SyncTasksPayload;
import battle.tower.network.BattleTowerNetwork.SyncTipsPayload;
import battle.tower.network.BattleTowerNetwork.TaskDefinitionData;
import battle.tower.network.BattleTowerNetwork.TaskProgressData;
import battle.tower.network.BattleTowerNetwork.TaskRewardItemEntry;
import battle.tower.tasks.BattleTowerTaskDefinition;
import battle.tower.tasks.BattleTowerTaskHandler;
import battle.tower.tasks.BattleTowerTaskProgress;
import battle.tower.tasks.BattleTowerTaskReward;

import com.cobblemon.mod.common.Cobblemon;
import com.cobblemon.mod.common.api.storage.party.PlayerPartyStore;
import com.cobblemon.mod.common.pokeball.PokeBall;
import com.cobblemon.mod.common.pokemon.Pokemon;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.BiConsumer;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/**
 * BattleTowerNetwork's payloads on NeoForge's networking. Both sides register every payload;
 * client-bound ones reach ClientPayloadHandlers once registerClientPackets has run, so the order of
 * the common and the client start does not matter.
 */
public final class NetworkHelper {
    /**
     * Version string given to the registrar; NeoForge compares payload versions between client and
     * server when they connect.
     */
    private static final String PROTOCOL_VERSION = "1";

    /**
     * Set by register. Calling registerPackets before it ends in a NullPointerException in
     * toServer or toClient.
     */
    private static PayloadRegistrar registrar;
    /**
     * Volatile because client setup writes it while the payload callbacks in toClient read it,
     * possibly on another thread.
     */
    private static volatile boolean clientHandlersReady = false;

    private NetworkHelper() {
    }

    /**
     * Mod-bus listener for the payload registration.
     */
    public static void register(RegisterPayloadHandlersEvent event) {
        // Stored before BattleTowerNetwork.init runs, so registerPackets finds a registrar if init
        // leads to it.
        registrar = event.registrar(PROTOCOL_VERSION);
        BattleTowerNetwork.init();
    }

    public static void registerPackets() {
        toServer(BattleTowerNetwork.START_BATTLE_TYPE, BattleTowerNetwork.START_BATTLE_CODEC, ServerPayloadHandlers::startBattle);
        // A sync request has no handler of its own and is answered with a full resync.
        toServer(BattleTowerNetwork.REQUEST_SYNC_TYPE, BattleTowerNetwork.REQUEST_SYNC_CODEC, (player, payload) -> sendDataToClient(player));
        toServer(BattleTowerNetwork.PURCHASE_TYPE, BattleTowerNetwork.PURCHASE_CODEC, ServerPayloadHandlers::purchase);
        toServer(BattleTowerNetwork.LOCK_IN_TEAM_TYPE, BattleTowerNetwork.LOCK_IN_TEAM_CODEC, ServerPayloadHandlers::lockInTeam);
        toServer(BattleTowerNetwork.FORFEIT_RUN_TYPE, BattleTowerNetwork.FORFEIT_RUN_CODEC, ServerPayloadHandlers::forfeitRun);
        toServer(BattleTowerNetwork.UNLOCK_TEAM_TYPE, BattleTowerNetwork.UNLOCK_TEAM_CODEC, ServerPayloadHandlers::unlockTeam);
        toServer(BattleTowerNetwork.REQUEST_LEADERBOARD_TYPE, BattleTowerNetwork.REQUEST_LEADERBOARD_CODEC, ServerPayloadHandlers::requestLeaderboard);
        toServer(BattleTowerNetwork.CLAIM_TASK_REWARD_TYPE, BattleTowerNetwork.CLAIM_TASK_REWARD_CODEC, ServerPayloadHandlers::claimTaskReward);

        // Client-bound payloads are registered on both sides with the same registrar; their
        // handling is set up in toClient.
        toClient(BattleTowerNetwork.OPEN_SCREEN_TYPE, BattleTowerNetwork.OPEN_SCREEN_CODEC);
        toClient(BattleTowerNetwork.SYNC_DATA_TYPE, BattleTowerNetwork.SYNC_DATA_CODEC);
        toClient(BattleTowerNetwork.SYNC_PARTY_TYPE, BattleTowerNetwork.SYNC_PARTY_CODEC);
        toClient(BattleTowerNetwork.SYNC_SNAPSHOT_TYPE, BattleTowerNetwork.SYNC_SNAPSHOT_CODEC);
        toClient(BattleTowerNetwork.SYNC_SHOP_ITEMS_TYPE, BattleTowerNetwork.SYNC_SHOP_ITEMS_CODEC);
        toClient(BattleTowerNetwork.SYNC_LEADERBOARD_TYPE, BattleTowerNetwork.SYNC_LEADERBOARD_CODEC);
        toClient(BattleTowerNetwork.SYNC_ACTIVE_PLAYERS_TYPE, BattleTowerNetwork.SYNC_ACTIVE_PLAYERS_CODEC);
        toClient(BattleTowerNetwork.SYNC_TASKS_TYPE, BattleTowerNetwork.SYNC_TASKS_CODEC);
        toClient(BattleTowerNetwork.SYNC_TIPS_TYPE, BattleTowerNetwork.SYNC_TIPS_CODEC);
        toClient(BattleTowerNetwork.BOSS_SCREEN_SHAKE_TYPE, BattleTowerNetwork.BOSS_SCREEN_SHAKE_CODEC);
        toClient(BattleTowerNetwork.BOSS_PHASE_MUSIC_TYPE, BattleTowerNetwork.BOSS_PHASE_MUSIC_CODEC);
        toClient(BattleTowerNetwork.BOSS_STOP_MUSIC_TYPE, BattleTowerNetwork.BOSS_STOP_MUSIC_CODEC);
        toClient(BattleTowerNetwork.GIRATINA_PHASE2_TYPE, BattleTowerNetwork.GIRATINA_PHASE2_CODEC);
        toClient(BattleTowerNetwork.GIRATINA_PHASE1_TYPE, BattleTowerNetwork.GIRATINA_PHASE1_CODEC);
        toClient(BattleTowerNetwork.GIRATINA_STOP_MUSIC_TYPE, BattleTowerNetwork.GIRATINA_STOP_MUSIC_CODEC);
    }

    /**
     * Turns on the client-side handling of the client-bound payloads.
     */
    public static void registerClientPackets() {
        clientHandlersReady = true;
    }

    private static <T extends CustomPacketPayload> void toServer(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, BiConsumer<ServerPlayer, T> handler) {
        // The callback only queues the work, so the handler runs later on the main server thread.
        // A context whose player is not a ServerPlayer is dropped without a message.
        registrar.playToServer(type, codec, (payload, context) -> context.enqueueWork(() -> {
            if (context.player() instanceof ServerPlayer player) {
                handler.accept(player, payload);
            }
        }));
    }

    private static <T extends CustomPacketPayload> void toClient(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec) {
        registrar.playToClient(type, codec, (payload, context) -> {
            // Before the client start there is nothing to update (and on a server, nothing to load).
            if (clientHandlersReady) {
                context.enqueueWork(() -> ClientPayloadHandlers.handle(payload));
            }
        });
    }

    public static void sendToServer(CustomPacketPayload payload) {
        PacketDistributor.sendToServer(payload);
    }

    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload) {
        PacketDistributor.sendToPlayer(player, payload);
    }

    /**
     * Sends the player everything the tower screens show.
     */
    public static void sendDataToClient(ServerPlayer player) {
        // Every payload below is built from this one PlayerTowerData read. They go out as separate
        // packets in this order, starting with SyncDataPayload.
        PlayerTowerData data = TowerDataManager.getPlayerData(player.getUUID());
        sendToPlayer(player, new SyncDataPayload(data.getCurrentFloor(), data.getHighestFloor(),
                data.getCurrentStreak(), data.getBpBalance()));
        sendToPlayer(player, new SyncPartyPayload(partyEntries(player)));
        sendToPlayer(player, snapshotPayload(data));
        sendToPlayer(player, new SyncShopItemsPayload(ShopConfig.getAllShopItems()));
        // Reuses the public method, so a full resync and a standalone update build the
        // active-player list the same way.
        sendActivePlayersToClient(player);
        sendToPlayer(player, tasksPayload(player));
        sendToPlayer(player, new SyncTipsPayload(TipsConfig.getSections()));
    }

    public static void sendActivePlayersToClient(ServerPlayer player) {
        sendToPlayer(player, new SyncActivePlayersPayload(ActivePlayerTracker.getActivePlayers()));
    }

    /**
     * Reads the live party slot by slot, keeping nulls for empty slots so that toEntries numbers
     * the slots by position. If reading the store throws, the error is logged and whatever slots
     * were already read are still sent, possibly none.
     */
    private static List<PartyEntry> partyEntries(ServerPlayer player) {
        List<Pokemon> party = new ArrayList<>();
        try {
            PlayerPartyStore store = Cobblemon.INSTANCE.getStorage().getParty(player);
            for (int i = 0; i < store.size(); i++) {
                party.add(store.get(i));
            }
        } catch (Exception e) {
            // Only the exception's message is logged, not its stack trace.
            BattleTower.LOGGER.error("Failed to read the party of {}: {}", player.getName().getString(), e.getMessage());
        }
        return toEntries(party);
    }

    /**
     * One entry per Pokémon, its slot being its index; empty slots are left out.
     */
    private static List<PartyEntry> toEntries(List<Pokemon> pokemon) {
        // Example: a party of [Pikachu, null, Eevee] gives two entries, with slots 0 and 2.
        List<PartyEntry> entries = new ArrayList<>();
        for (int slot = 0; slot < pokemon.size(); slot++) {
            Pokemon p = pokemon.get(slot);
            if (p == null) {
                continue;
            }
            ItemStack held = p.heldItem();
            // An absent or empty held item is sent as ""; otherwise the item's registry id is sent
            // as a namespace:path string.
            String heldItem = held == null || held.isEmpty() ? "" : BuiltInRegistries.ITEM.getKey(held.getItem()).toString();
            // A Pokémon with no caught ball recorded is sent with an empty ball name.
            PokeBall ball = p.getCaughtBall();
            entries.add(new PartyEntry(slot, p.getSpecies().getName(), p.getSpecies().getResourceIdentifier().toString(),
                    p.getLevel(), p.getShiny(), heldItem, ball == null ? "" : ball.getName().toString()));
        }
        return entries;
    }

    private static SyncSnapshotPayload snapshotPayload(PlayerTowerData data) {
        // With no team snapshot the team is an empty list; otherwise it is the snapshot's original
        // team, numbered by position like a live party.
        List<PartyEntry> team = data.getTeamSnapshot() == null ? List.of() : toEntries(data.getTeamSnapshot().getOriginalTeam());
        BattleSettings settings = data.getBattleSettings();
        // The enum settings travel as their name() strings. randomTeamModeAllowed comes from the
        // server config, not from the player's data.
        return new SyncSnapshotPayload(team, data.isPartyLockedIn(), data.isRunActive(),
                settings.getLevelMode().name(), settings.isAllowLegendaries(), settings.getBattleMode().name(),
                settings.getTeamMode().name(), settings.getBossPlayerCount(), BattleTowerConfig.get().randomTeamModeAllowed);
    }

    /**
     * Sends every task definition, not only those the player has progress on, plus the player's
     * progress in the order getSortedProgress returns.
     */
    private static SyncTasksPayload tasksPayload(ServerPlayer player) {
        List<TaskDefinitionData> definitions = new ArrayList<>();
        for (BattleTowerTaskDefinition definition : BattleTowerTaskHandler.getDefinitions()) {
            BattleTowerTaskReward reward = definition.getReward();
            List<TaskRewardItemEntry> items = new ArrayList<>();
            for (BattleTowerTaskReward.ItemReward item : reward.getItemRewards()) {
                // A null item id becomes "", so no null reaches the payload.
                items.add(new TaskRewardItemEntry(Objects.requireNonNullElse(item.getItemId(), ""), item.getCount()));
            }
            // The trigger is flattened into separate fields, with its type sent as an enum name.
            // The command rewards are copied with List.copyOf, which throws a NullPointerException
            // if any command is null.
            definitions.add(new TaskDefinitionData(definition.getId(), definition.getTitle(), definition.getDescription(),
                    definition.getTrigger().getType().name(), definition.getTrigger().getTarget(),
                    definition.getTrigger().getAmount(), definition.getTrigger().getItemId(),
                    reward.getBattlePoints(), items, List.copyOf(reward.getCommandRewards())));
        }
        List<TaskProgressData> progress = new ArrayList<>();
        for (BattleTowerTaskProgress entry : BattleTowerTaskHandler.getSortedProgress(player)) {
            progress.add(new TaskProgressData(entry.getTaskId(), entry.getProgress(), entry.isCompleted(), entry.isRewardClaimed()));
        }
        return new SyncTasksPayload(definitions, progress);
    }
}

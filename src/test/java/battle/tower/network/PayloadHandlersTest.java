/*
 * Exercises the server's packet handlers end to end. Each test starts a host server in its own
 * temporary directory, joins one player holding Pikachu and Snorlax, and connects that player's
 * in-JVM client. It then calls a BattleTowerNetwork send helper, whose request is only handled
 * when the test runs the server's pending tasks. Assertions read back four things: the player's
 * tower data, the inventory, the chat messages sent (compared with TestHost.t) and the ordered
 * list of payloads the transport recorded for the player.
 */
package battle.tower.network;

import static battle.tower.TestHost.t;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import battle.tower.TestHost;
import battle.tower.config.BattleTowerConfig;
import battle.tower.data.PlayerTowerData;
import battle.tower.data.ShopConfig;
import battle.tower.data.TipsConfig;
import battle.tower.data.TowerDataManager;
import battle.tower.network.BattleTowerNetwork.PartyEntry;
import battle.tower.network.BattleTowerNetwork.ShopItemEntry;
import battle.tower.network.BattleTowerNetwork.SyncActivePlayersPayload;
import battle.tower.network.BattleTowerNetwork.SyncDataPayload;
import battle.tower.network.BattleTowerNetwork.SyncPartyPayload;
import battle.tower.network.BattleTowerNetwork.SyncShopItemsPayload;
import battle.tower.network.BattleTowerNetwork.SyncSnapshotPayload;
import battle.tower.network.BattleTowerNetwork.SyncTasksPayload;
import battle.tower.network.BattleTowerNetwork.SyncTipsPayload;
import battle.tower.tasks.BattleTowerTaskRegistry;

import com.cobblemon.mod.common.Cobblemon;
import com.cobblemon.mod.common.pokemon.Pokemon;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.neoforge.network.PacketDistributor;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The server's answers to what a player's client sends through BattleTowerNetwork's send helpers,
 * carried by the in-JVM transport with the registered codecs.
 */
class PayloadHandlersTest {
    /**
     * JUnit gives each test a fresh directory, so shop files, configs and saved player data never
     * carry over from one test to the next.
     */
    @TempDir
    Path serverDir;
    MinecraftServer server;
    ServerPlayer player;

    /**
     * Must run first in every test, because it creates both the server and the player that the
     * other helpers read.
     */
    private void join(String name) {
        server = TestHost.startServer(serverDir);
        player = TestHost.join(server, name, "Pikachu", "Snorlax");
        PacketDistributor.connectClient(player);
        // Runs whatever the connection queued on the server, so the clearing below also drops that
        // traffic and each test sees only the replies to its own requests.
        server.runPendingTasks();
        player.getReceivedPayloads().clear();
        player.getReceivedMessages().clear();
    }

    private PlayerTowerData data() {
        return TowerDataManager.getPlayerData(player.getUUID());
    }

    private <T extends CustomPacketPayload> T last(Class<T> type) {
        return TestHost.lastPayload(player, type);
    }

    /**
     * Uses settings the server accepts, as the first test shows. Handlers are queued, so the
     * pending tasks run here to make the lock-in finished when this returns.
     */
    private void lockIn() {
        BattleTowerNetwork.sendLockInTeam("LEVEL_50", false, "SINGLES", "NORMAL", 2);
        server.runPendingTasks();
    }

    @Test
    void aLockInIsAnsweredWithEverythingTheScreensShow() {
        join("SyncAl");
        Pokemon pikachu = Cobblemon.INSTANCE.getStorage().getParty(player).get(0);
        // The held item is swapped in before the lock-in so the party entry can be checked for
        // "minecraft:name_tag".
        pikachu.swapHeldItem(new ItemStack(Items.NAME_TAG), false, false);
        lockIn();

        // Compares classes in order, so the answer must be exactly these seven payloads, none
        // missing, duplicated or reordered.
        assertEquals(List.of(SyncDataPayload.class, SyncPartyPayload.class, SyncSnapshotPayload.class,
                SyncShopItemsPayload.class, SyncActivePlayersPayload.class, SyncTasksPayload.class, SyncTipsPayload.class),
                player.getReceivedPayloads().stream().map(Object::getClass).toList());
        PartyEntry entry = last(SyncPartyPayload.class).entries().get(0);
        assertEquals(new PartyEntry(0, "Pikachu", pikachu.getSpecies().getResourceIdentifier().toString(), 50, false,
                "minecraft:name_tag", pikachu.getCaughtBall().getName().toString()), entry);
        SyncSnapshotPayload snapshot = last(SyncSnapshotPayload.class);
        assertTrue(snapshot.partyLockedIn());
        // Locked in, but no run has started yet.
        assertFalse(snapshot.runActive());
        assertEquals(List.of("Pikachu", "Snorlax"), snapshot.snapshotTeam().stream().map(PartyEntry::speciesName).toList());
        assertEquals(BattleTowerConfig.get().randomTeamModeAllowed, snapshot.randomTeamModeAllowed());
        assertEquals(ShopConfig.getAllShopItems(), last(SyncShopItemsPayload.class).items());
        SyncTasksPayload tasks = last(SyncTasksPayload.class);
        assertEquals(BattleTowerTaskRegistry.getTasks().size(), tasks.definitions().size());
        // The lock-in itself completes "first_lock_in", and the tasks payload sent afterwards
        // already reports it as completed.
        assertTrue(tasks.tasks().stream().anyMatch(p -> p.taskId().equals("first_lock_in") && p.completed()));
        assertEquals(TipsConfig.getSections(), last(SyncTipsPayload.class).sections());
    }

    @Test
    void aLockInWithUnknownSettingsIsRefused() {
        join("SyncBo");
        // "LEVEL_7" is not a level mode, so the server answers with one message carrying the parse
        // error, leaves the party unlocked and sends no sync payloads.
        BattleTowerNetwork.sendLockInTeam("LEVEL_7", false, "SINGLES", "NORMAL", 2);
        server.runPendingTasks();

        assertFalse(data().isPartyLockedIn());
        assertEquals(List.of(t("team.invalid_settings", "Unknown LevelMode: LEVEL_7")), player.getReceivedMessages());
        assertTrue(player.getReceivedPayloads().isEmpty());
    }

    @Test
    void aForfeitBeforeTheRunStartsDropsTheLockInAndResyncs() {
        join("SyncCy");
        lockIn();
        // The forfeit comes before any run starts. last() picks the newest snapshot, which follows
        // the lock-in's own snapshot (where partyLockedIn was true).
        BattleTowerNetwork.sendForfeitRun();
        server.runPendingTasks();

        assertFalse(data().isPartyLockedIn());
        assertFalse(last(SyncSnapshotPayload.class).partyLockedIn());
    }

    @Test
    void aPurchaseTakesTheCostTimesTheQuantityAndGivesTheItemsTimesTheQuantity() {
        join("ShopDi");
        data().addBP(100);
        ShopItemEntry diamonds = ShopConfig.getShopItem("diamonds");
        // Quantity multiplies both sides: with 100 BP, a bpCost of 10 and an item quantity of 1,
        // two purchases would leave 80 BP and give 2 diamonds.
        BattleTowerNetwork.sendPurchaseRequest("diamonds", 2);
        server.runPendingTasks();

        int cost = diamonds.bpCost() * 2;
        assertEquals(100 - cost, data().getBpBalance());
        assertEquals(diamonds.quantity() * 2, player.getInventory().countItem(Items.DIAMOND));
        assertEquals(List.of(t("shop.purchased", diamonds.displayName(), cost)), player.getReceivedMessages());
        // The data sync sent after the purchase already carries the reduced balance.
        assertEquals(100 - cost, last(SyncDataPayload.class).bpBalance());
    }

    @Test
    void aCommandItemRunsItsCommandAsTheServerForTheBuyer() throws Exception {
        join("ShopEd");
        // Replaces the shop with one entry whose itemId is empty, so the only effect of buying it
        // is the command, with {player} standing for the buyer.
        Files.writeString(BattleTowerConfig.getConfigDir(server).resolve("shop.json"), """
                {"items": [{"id": "bonus", "displayName": "Bonus", "bpCost": 5, "itemId": "", "quantity": 1,
                            "command": "/bt give 7 {player}"}]}""");
        // The shop file is read at load, so without this reload the written entry would be
        // unknown.
        ShopConfig.load(server);
        data().addBP(10);
        BattleTowerNetwork.sendPurchaseRequest("bonus", 1);
        server.runPendingTasks();
        // 10 - 5 + 7 = 12 shows both that the 5 BP cost was taken and that the command credited 7
        // BP to this same player.
        assertEquals(10 - 5 + 7, data().getBpBalance());
    }

    @Test
    void aPurchaseIsRefusedWhenBPIsShortTheIdUnknownOrTheQuantityNone() {
        join("ShopFa");
        ShopItemEntry diamonds = ShopConfig.getShopItem("diamonds");
        // One BP short of a single unit's cost.
        data().addBP(diamonds.bpCost() - 1);
        BattleTowerNetwork.sendPurchaseRequest("diamonds", 1);
        BattleTowerNetwork.sendPurchaseRequest("no_such_item", 1);
        BattleTowerNetwork.sendPurchaseRequest("diamonds", 0);
        // All three requests are handled in the order sent during this one run, which is why the
        // messages are expected in that order.
        server.runPendingTasks();

        assertEquals(List.of(
                t("shop.not_enough_bp", diamonds.bpCost(), diamonds.displayName(), diamonds.bpCost() - 1),
                t("shop.unknown_item", "no_such_item"),
                t("shop.invalid_quantity", 0)), player.getReceivedMessages());
        assertEquals(diamonds.bpCost() - 1, data().getBpBalance());
        assertEquals(0, player.getInventory().countItem(Items.DIAMOND));
        // A refused purchase changes neither balance nor inventory and sends no sync payload.
        assertTrue(player.getReceivedPayloads().isEmpty());
    }
}

/*
 * Keeps a client-side copy of the Battle Tower state that the server syncs, and opens the tower
 * screens already filled from that copy. Each cache method takes one sync payload and overwrites
 * the matching static fields. The open methods build a screen and, for BattleTowerScreen, push the
 * cached values in through applyCachedState before showing it. Flags such as hasPlayerData stop
 * defaults from being pushed before the first sync of that kind. init sets up the client network
 * side, loads custom skins and registers the tower and trainer renderers.
 */
package battle.tower.client;

import battle.tower.BattleTower;
import battle.tower.BattleTowerBlocks;
import battle.tower.BattleTowerEntities;
import battle.tower.data.ShopConfig;
import battle.tower.data.SkinManager;
import battle.tower.network.BattleTowerNetwork;
import battle.tower.platform.ClientHelper;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;

public class BattleTowerClient {

    public static final ResourceLocation TOWER_MODEL_LOCATION = ResourceLocation.fromNamespaceAndPath("cobblemon_battle_tower", "block/tower");

    /**
     * Progress fields reach BattleTowerScreen only after cachePlayerData sets hasPlayerData, but
     * bpBalance is handed to TipsScreen regardless, so it shows 0 before the first sync.
     */
    private static int currentFloor = 1;
    private static int highestFloor = 1;
    private static int currentStreak = 0;
    private static int bpBalance = 0;
    private static boolean hasPlayerData = false;
    private static List<BattleTowerNetwork.PartyEntry> partyEntries = List.of();
    private static boolean hasPartyData = false;
    private static boolean partyLockedIn = false;
    private static boolean runActive = false;
    /**
     * Run settings defaults; applyCachedState holds them back from the screen until cacheRunState
     * has set hasRunState.
     */
    private static String levelMode = "LEVEL_50";
    private static boolean allowLegendaries = false;
    private static String battleMode = "SINGLES";
    private static String teamMode = "NORMAL";
    private static int bossPlayerCount = 2;
    private static boolean randomTeamModeAllowed = true;
    private static boolean hasRunState = false;
    /**
     * These lists have no matching flag, so the screen always receives them, as empty lists until
     * a sync fills them.
     */
    private static List<BattleTowerNetwork.ActivePlayerData> activePlayers = List.of();
    private static List<BattleTowerNetwork.TaskDefinitionData> taskDefinitions = List.of();
    private static List<BattleTowerNetwork.TaskProgressData> taskProgress = List.of();
    private static List<BattleTowerNetwork.TipSectionData> tipSections = List.of();

    public static void init() {
        BattleTowerNetwork.initClient();

        // Load custom skins
        try {
            SkinManager.loadSkins();
        } catch (Exception e) {
            BattleTower.LOGGER.error("Failed to load custom skins: {}", e.getMessage());
        }

        ClientHelper.registerBlockEntityRenderer(BattleTowerBlocks.HOLO_BATTLE_TOWER_BLOCK_ENTITY, HoloBattleTowerRenderer::new);
        ClientHelper.registerEntityRenderer(BattleTowerEntities.BATTLE_TOWER_TRAINER, BattleTowerTrainerRenderer::new);

        BattleTower.LOGGER.info("Battle Tower client initialized");
    }

    public static void openBattleTowerScreen(BlockPos pos) {
        Minecraft mc = Minecraft.getInstance();
        // Does nothing when no world or player is loaded, since the screen needs both.
        if (mc.level == null || mc.player == null) return;

        BattleTowerScreen screen = new BattleTowerScreen(pos);
        applyCachedState(screen);
        mc.setScreen(screen);
    }

    public static void openBattleTowerTasksScreen(BlockPos pos) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || mc.player == null) return;

        BattleTowerScreen screen = new BattleTowerScreen(pos);
        applyCachedState(screen);
        // The tasks tab is selected after the cached data is applied and before the screen is
        // shown.
        screen.openTasksTab();
        mc.setScreen(screen);
    }

    public static void openBattleTowerTipsScreen(BlockPos pos) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || mc.player == null) return;

        // The tips screen takes only the balance and tip sections, not the rest of the cached
        // state.
        TipsScreen screen = new TipsScreen(pos, bpBalance);
        screen.updateTipsData(tipSections);
        mc.setScreen(screen);
    }

    public static void cachePlayerData(BattleTowerNetwork.SyncDataPayload payload) {
        currentFloor = payload.currentFloor();
        highestFloor = payload.highestFloor();
        currentStreak = payload.currentStreak();
        bpBalance = payload.bpBalance();
        hasPlayerData = true;
    }

    public static void cachePartyData(BattleTowerNetwork.SyncPartyPayload payload) {
        // List.copyOf gives an unmodifiable copy, so later changes to the payload's list do not
        // reach the cache; it throws on a null list or null elements.
        partyEntries = List.copyOf(payload.entries());
        hasPartyData = true;
    }

    public static void cacheRunState(BattleTowerNetwork.SyncSnapshotPayload payload) {
        partyLockedIn = payload.partyLockedIn();
        runActive = payload.runActive();
        levelMode = payload.levelMode();
        allowLegendaries = payload.allowLegendaries();
        battleMode = payload.battleMode();
        teamMode = payload.teamMode();
        bossPlayerCount = payload.bossPlayerCount();
        randomTeamModeAllowed = payload.randomTeamModeAllowed();
        hasRunState = true;
    }

    public static void cacheActivePlayers(BattleTowerNetwork.SyncActivePlayersPayload payload) {
        activePlayers = List.copyOf(payload.activePlayers());
    }

    public static void cacheTasks(BattleTowerNetwork.SyncTasksPayload payload) {
        // Definitions and progress are replaced together so the screen never pairs one sync's
        // definitions with another's progress.
        taskDefinitions = List.copyOf(payload.definitions());
        taskProgress = List.copyOf(payload.tasks());
    }

    public static void cacheTips(BattleTowerNetwork.SyncTipsPayload payload) {
        tipSections = List.copyOf(payload.sections());
    }

    private static void applyCachedState(BattleTowerScreen screen) {
        if (hasPlayerData) {
            screen.updatePlayerData(currentFloor, highestFloor, currentStreak, bpBalance);
        }
        if (hasRunState) {
            screen.updateRunState(partyLockedIn, runActive, levelMode, allowLegendaries, battleMode, teamMode, bossPlayerCount, randomTeamModeAllowed);
        }
        if (hasPartyData) {
            screen.updatePartyData(partyEntries);
        }
        screen.updateActivePlayers(activePlayers);
        screen.updateTasks(taskDefinitions, taskProgress);
        // The shop list is refreshed only when ShopConfig holds at least one item.
        if (!ShopConfig.getAllShopItems().isEmpty()) {
            screen.refreshShopItems();
        }
    }
}

/*
 * Drives the tower screens as a client would. Each test starts a server, joins a player with a
 * three-Pokémon party, connects the client and opens the tower screen at one terminal. A Frame
 * subclass of GuiGraphics records every text drawn and where, so a test can click at the spot a
 * label appeared. A click sent to the server takes effect only after runPendingTasks, which also
 * delivers the server's resync back to the open screen. Tests then check both the player's stored
 * tower data and what the next render shows.
 */
package battle.tower.client;

import static battle.tower.TestHost.t;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import battle.tower.TestHost;
import battle.tower.data.BattleSettings;
import battle.tower.data.PlayerTowerData;
import battle.tower.data.ShopConfig;
import battle.tower.data.TowerDataManager;
import battle.tower.network.BattleTowerNetwork;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The tower screens as a player's client uses them: opened through BattleTowerClient, clicked
 * where their buttons are drawn, with the requests handled by the mod's server and its answers
 * synced back.
 */
class BattleTowerScreensTest {
    /**
     * Every screen is opened for this terminal, so battles started from it are fought here.
     */
    private static final BlockPos TERMINAL = new BlockPos(4, 64, 4);

    @TempDir
    Path serverDir;
    MinecraftServer server;
    ServerPlayer player;

    /**
     * Records where each text is drawn; a button's label is centred on it.
     */
    private static final class Frame extends GuiGraphics {
        private record Text(String text, int x, int y) {}

        /**
         * Filled in draw order during one render; findTab depends on that order to find
         * consecutive letters.
         */
        private final List<Text> texts = new ArrayList<>();

        @Override
        public int drawString(Font font, String text, int x, int y, int color, boolean dropShadow) {
            // Plain strings are stored with their starting x and centred ones below with their
            // centre x; a click aimed at either point lands on the drawn text.
            texts.add(new Text(text, x, y));
            return super.drawString(font, text, x, y, color, dropShadow);
        }

        @Override
        public void drawCenteredString(Font font, String text, int centerX, int y, int color) {
            texts.add(new Text(text, centerX, y));
            super.drawCenteredString(font, text, centerX, y, color);
        }

        boolean shows(String text) {
            return texts.stream().anyMatch(t -> t.text().equals(text));
        }

        Text find(String text) {
            // Returns the first match or null, and clickAt turns null into an assertion failure
            // naming the missing label.
            return texts.stream().filter(t -> t.text().equals(text)).findFirst().orElse(null);
        }

        /**
         * A label drawn on the same row as another text.
         */
        Text findOnRowOf(String text, String rowText) {
            // Throws if rowText was not drawn, because find then returns null. Only an exact y
            // match counts, so both texts must be drawn at the same height.
            int y = find(rowText).y();
            return texts.stream().filter(t -> t.text().equals(text) && t.y() == y).findFirst().orElse(null);
        }

        /**
         * Tab labels are drawn a letter at a time; this is their first letter.
         */
        Text findTab(String label) {
            // Slides a window over consecutive recorded texts, each of which must be exactly one
            // character of the label. For a five-letter label, the last window checked starts at
            // size minus five.
            for (int i = 0; i + label.length() <= texts.size(); i++) {
                boolean match = true;
                for (int j = 0; j < label.length() && match; j++) {
                    match = texts.get(i + j).text().equals(String.valueOf(label.charAt(j)));
                }
                if (match) {
                    return texts.get(i);
                }
            }
            return null;
        }
    }

    private void start(String name) {
        // The server and player are created per test here rather than in a BeforeEach, so each
        // test can name its own player.
        server = TestHost.startServer(serverDir);
        player = TestHost.join(server, name, "Pikachu", "Snorlax", "Garchomp");
        PacketDistributor.connectClient(player);
        // The request sent on opening is answered when runPendingTasks runs, so the first render
        // already shows synced data.
        BattleTowerClient.openBattleTowerScreen(TERMINAL);
        server.runPendingTasks();
    }

    private static Screen screen() {
        return Minecraft.getInstance().screen;
    }

    private static Frame render() {
        Frame frame = new Frame();
        screen().render(frame, 0, 0, 0.0F);
        return frame;
    }

    /**
     * As in the game, the frame under the pointer is drawn before the click lands.
     */
    private static boolean clicks(Frame.Text at, String what) {
        assertNotNull(at, what + " is not drawn");
        // Aiming two pixels below the text's top y keeps the point inside its row rather than on
        // the edge.
        screen().render(new Frame(), at.x(), at.y() + 2, 0.0F);
        // Returns whether the screen consumed the click, so a control that ignores clicks reads as
        // false.
        return screen().mouseClicked(at.x(), at.y() + 2, 0);
    }

    private static void clickAt(Frame.Text at, String what) {
        assertTrue(clicks(at, what), what + " did not take the click");
    }

    private static void click(String label) {
        clickAt(render().find(label), label);
    }

    private static void clickTab(String label) {
        clickAt(render().findTab(label), label);
    }

    private PlayerTowerData data() {
        return TowerDataManager.getPlayerData(player.getUUID());
    }

    /**
     * Locks in, starts and wins floor 1 from the screen, then reopens it.
     */
    private void winFirstFloor() {
        click(t("gui.button.lock_in"));
        server.runPendingTasks();
        click(t("gui.button.start_battle"));
        // Starting closes the screen at once, before the server has handled the request.
        assertNull(screen(), "starting a battle closes the screen");
        server.runPendingTasks();
        TestHost.finishBattle(player, true);
        // Reopened without running pending tasks, so the caller sees what the client cached from
        // the syncs sent during the win.
        BattleTowerClient.openBattleTowerScreen(TERMINAL);
    }

    @Test
    void lockInSendsTheChosenSettingsAndUnlockReleasesTheTeam() {
        start("ScreenAda");
        // Each option button shows the current value and clicking it moves to the next one.
        // Clicking Level 50, Off, Singles and Normal therefore selects level 100, legendaries
        // allowed, doubles and random, as checked below.
        click(t("gui.level_mode.level_50"));
        click(t("gui.settings.off"));
        click(t("gui.battle_mode.singles"));
        click(t("gui.team_mode.normal"));
        click(t("gui.button.lock_in"));
        server.runPendingTasks();

        assertTrue(data().isPartyLockedIn());
        BattleSettings settings = data().getBattleSettings();
        assertEquals(BattleSettings.LevelMode.LEVEL_100, settings.getLevelMode());
        assertTrue(settings.isAllowLegendaries());
        assertEquals(BattleSettings.BattleMode.DOUBLES, settings.getBattleMode());
        assertEquals(BattleSettings.TeamMode.RANDOM, settings.getTeamMode());

        // The resync swaps Lock In for Unlock and freezes the settings.
        Frame frame = render();
        assertFalse(frame.shows(t("gui.button.lock_in")));
        // While the team is locked in, the settings buttons no longer take clicks.
        assertFalse(clicks(frame.find(t("gui.battle_mode.doubles")), "the battle mode"));
        click(t("gui.button.unlock"));
        server.runPendingTasks();
        assertFalse(data().isPartyLockedIn());
        assertTrue(render().shows(t("gui.button.lock_in")));
    }

    @Test
    void startBattleBeginsTheRunAtTheTerminalAndForfeitEndsIt() {
        start("ScreenBo");
        click(t("gui.button.lock_in"));
        server.runPendingTasks();
        click(t("gui.button.start_battle"));
        server.runPendingTasks();
        assertTrue(data().isRunActive());
        assertNotNull(TestHost.battleOf(player));

        // Reopening shows the running run, where the forfeit button is drawn.
        BattleTowerClient.openBattleTowerScreen(TERMINAL);
        server.runPendingTasks();
        click(t("gui.button.forfeit"));
        server.runPendingTasks();
        assertFalse(data().isRunActive());
        assertFalse(data().isPartyLockedIn());
        assertNull(TestHost.battleOf(player));
        // A forfeit pays as a loss on the same floor: no floor cleared, no BP.
        assertTrue(player.getReceivedMessages().containsAll(List.of(t("run.forfeited", 0), t("result.bp_earned", 0))));
    }

    @Test
    void theShownRunFollowsTheServersSyncs() {
        start("ScrCy");
        Frame frame = render();
        assertTrue(frame.shows(t("gui.stats.floor") + " 1"));
        // The party list shows the first member at level 50, taken from the synced party.
        assertTrue(frame.shows(t("gui.party.entry", 50, "Pikachu")));

        winFirstFloor();
        // Reopened before the server answers: the synced run is shown from the client's cache.
        frame = render();
        assertTrue(frame.shows(t("gui.stats.floor") + " 2"));
        assertTrue(frame.shows(t("gui.stats.highest") + " 2"));
        assertTrue(frame.shows(t("gui.stats.streak") + " 1"));
        // The active players list includes this player on floor 2 in singles.
        assertTrue(frame.shows(t("gui.active_players.entry", "ScrCy", 2, t("gui.battle_mode.singles"))));
        assertTrue(frame.shows(t("gui.button.unlock")));

        // BP granted by console command shows on the very next render, with no pending tasks run
        // in between.
        TestHost.console(server, "bt give 30 ScrCy");
        assertTrue(render().shows("30 BP"));
    }

    @Test
    void buyPurchasesThatRowsItemWithBP() {
        start("ScreenDee");
        TestHost.console(server, "bt give 30 ScreenDee");
        BattleTowerNetwork.ShopItemEntry diamonds = ShopConfig.getShopItem("diamonds");
        Frame frame = render();
        // Every shop row draws its own Buy label, so the click is aimed at the one on the diamonds
        // row.
        clickAt(frame.findOnRowOf(t("gui.button.buy"), diamonds.displayName()), "Buy " + diamonds.displayName());
        server.runPendingTasks();

        // The balance drops from the 30 granted by exactly that item's cost.
        assertEquals(30 - diamonds.bpCost(), data().getBpBalance());
    }

    @Test
    void aCompletedTaskIsClaimedFromTheTasksTab() {
        start("ScreenEve");
        // Locking in finishes the first_lock_in task, which makes it claimable.
        click(t("gui.button.lock_in"));
        server.runPendingTasks();
        clickTab(t("gui.tab.tasks"));

        // Finished tasks are listed after the unfinished ones; the wheel scrolls down to them.
        for (int i = 0; i < 10 && !render().shows(t("gui.button.claim")); i++) {
            // A negative vertical delta scrolls down. The ten-step limit ends the loop if Claim
            // never appears, and the click below then fails.
            screen().mouseScrolled(60, 100, 0, -1);
        }
        click(t("gui.button.claim"));
        server.runPendingTasks();

        assertTrue(data().getTaskProgress().get("first_lock_in").isRewardClaimed());
        Frame frame = render();
        assertTrue(frame.shows(t("gui.tasks.claimed")));
        assertFalse(frame.shows(t("gui.button.claim")));
    }

    @Test
    void theLeaderboardTabShowsTheChosenModesBoard() {
        start("ScreenFox");
        winFirstFloor();
        // Lets the server handle the requests left over from the win before the tab changes.
        server.runPendingTasks();
        clickTab(t("gui.tab.leaderboard"));
        assertInstanceOf(LeaderboardScreen.class, screen());
        // The leaderboard screen's request for its board is answered here before the render.
        server.runPendingTasks();

        Frame frame = render();
        assertTrue(frame.shows("#1 ScreenFox"));
        assertTrue(frame.shows(t("gui.leaderboard.your_rank", 1, 2)));
        assertTrue(frame.shows(t("gui.leaderboard.your_rank", 1, 1)));

        // Clicking the mode button moves the board from singles to doubles, where this player has
        // no rank.
        click(t("gui.battle_mode.singles"));
        server.runPendingTasks();
        frame = render();
        assertTrue(frame.shows(t("gui.battle_mode.doubles")));
        assertFalse(frame.shows("#1 ScreenFox"));
        assertTrue(frame.shows(t("gui.leaderboard.unranked")));

        // The tab strip is drawn on each screen, so tabs work from the leaderboard and tips
        // screens too.
        clickTab(t("gui.tab.tips"));
        assertInstanceOf(TipsScreen.class, screen());
        clickTab(t("gui.tab.tower"));
        assertInstanceOf(BattleTowerScreen.class, screen());
    }
}

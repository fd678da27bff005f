/*
 * Leaderboard tab drawn inside the shared tab frame: two boards side by side, best floor and best
 * streak, for the chosen battle mode. init and switchMode send a request for the current mode, and
 * switchMode also clears the old board. updateLeaderboard stores the reply, and drawContent shows
 * a loading line until one arrives.
 */
package battle.tower.client;

import battle.tower.client.gui.BattleTowerTabScreen;
import battle.tower.network.BattleTowerNetwork;

import java.util.Arrays;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;

/**
 * The Leaderboard tab: the best floors and streaks of one battle mode, asked of the server on open
 * and whenever the mode is switched.
 */
public class LeaderboardScreen extends BattleTowerTabScreen {

    /**
     * Rows are 10 pixels apart, starting 16 below the board's top, so 14 rows end well above the
     * own-rank line that sits 12 pixels from the bottom of the 184-pixel board.
     */
    private static final int MAX_ROWS = 14;

    /**
     * Starts at the first mode on every open; the choice is not kept between screens.
     */
    private String battleMode = BattleTowerScreen.BATTLE_MODES[0];
    /**
     * Null while waiting for the server; both boards then show the loading text.
     */
    private BattleTowerNetwork.SyncLeaderboardPayload board;

    public LeaderboardScreen(BlockPos pos, int bpBalance) {
        super(Component.translatable("screen.cobblemon_battle_tower.leaderboard"), pos, bpBalance);
    }

    @Override
    protected void init() {
        super.init();
        BattleTowerNetwork.requestLeaderboard(battleMode);
    }

    /**
     * A board for another mode than the one now chosen (an answer to an earlier switch) is
     * ignored.
     */
    public void updateLeaderboard(BattleTowerNetwork.SyncLeaderboardPayload payload) {
        if (payload.battleMode().equals(battleMode)) {
            this.board = payload;
        }
    }

    @Override
    protected int activeTab() {
        return TAB_LEADERBOARD;
    }

    private void switchMode() {
        String[] modes = BattleTowerScreen.BATTLE_MODES;
        // indexOf gives -1 when the mode is not in the list, and the +1 turns that into index 0.
        // The last mode also wraps to 0.
        int index = Arrays.asList(modes).indexOf(battleMode);
        battleMode = modes[(index + 1) % modes.length];
        // Cleared at once, so the old mode's rows never show under the new mode's name.
        board = null;
        BattleTowerNetwork.requestLeaderboard(battleMode);
    }

    @Override
    protected void drawContent(GuiGraphics graphics, int mouseX, int mouseY) {
        int x = guiLeft + CONTENT_X;
        int y = guiTop + CONTENT_Y;
        graphics.drawString(font, tr("gui.leaderboard.mode"), x + 2, y + 4, TEXT_SECONDARY, false);
        drawButton(graphics, x + 50, y, 100, 16,
                tr("gui.battle_mode." + BattleTowerScreen.lower(battleMode)), mouseX, mouseY, true, this::switchMode);

        int listY = y + 20;
        // CONTENT_H is 194, so each board is 184 pixels tall and ends where the close button's row
        // starts. The two boards, each 176 wide with an 8-pixel gap, fill the 360-pixel CONTENT_W.
        int listH = CONTENT_H - 10;
        drawBoard(graphics, x, listY, 176, listH, tr("gui.leaderboard.floor"),
                board == null ? null : board.floorEntries(), board == null ? null : board.playerFloorRank());
        drawBoard(graphics, x + 184, listY, 176, listH, tr("gui.leaderboard.streak"),
                board == null ? null : board.streakEntries(), board == null ? null : board.playerStreakRank());
    }

    private void drawBoard(GuiGraphics graphics, int x, int y, int w, int h, String title,
            List<BattleTowerNetwork.LeaderboardEntryData> entries, BattleTowerNetwork.LeaderboardEntryData own) {
        drawSection(graphics, x, y, w, h, title);
        if (entries == null) {
            graphics.drawString(font, tr("gui.leaderboard.loading"), x + 6, y + 16, TEXT_DIM, false);
            return;
        }
        // An empty list still falls through to draw the own-rank line.
        if (entries.isEmpty()) {
            graphics.drawString(font, tr("gui.leaderboard.empty"), x + 6, y + 16, TEXT_DIM, false);
        }
        for (int i = 0; i < Math.min(MAX_ROWS, entries.size()); i++) {
            BattleTowerNetwork.LeaderboardEntryData entry = entries.get(i);
            int rowY = y + 16 + i * 10;
            // The player's own row is green even inside the top three; the other top-three rows
            // are gold.
            int color = entry.isCurrentPlayer() ? ACCENT_GREEN : (entry.rank() <= 3 ? ACCENT_GOLD : TEXT_PRIMARY);
            String value = String.valueOf(entry.value());
            String name = "#" + entry.rank() + " " + entry.playerName()
                    + (entry.usedLegendaries() ? " " + tr("gui.leaderboard.legendaries") : "");
            // The name gets the width left over after the right-aligned value and 20 pixels of
            // padding, and fit cuts it before it can overlap the number.
            graphics.drawString(font, fit(name, w - 20 - font.width(value)), x + 6, rowY, color, false);
            graphics.drawString(font, value, x + w - 6 - font.width(value), rowY, color, false);
        }
        int ownY = y + h - 12;
        graphics.fill(x + 1, ownY - 2, x + w - 1, y + h - 1, color(24, 32, 50, 255));
        // A missing entry and a rank of zero or below both read as unranked.
        String ownText = own == null || own.rank() <= 0 ? tr("gui.leaderboard.unranked")
                : tr("gui.leaderboard.your_rank", own.rank(), own.value());
        graphics.drawString(font, fit(ownText, w - 12), x + 6, ownY, ACCENT_CYAN, false);
    }
}

/*
 * Draws the Tower and Tasks tabs from state that the sync handlers push in through the update
 * methods. The server is asked for fresh data each time the screen initialises. Setting changes
 * stay local until Lock In sends them, and the lock, forfeit, start, buy and claim buttons send
 * their requests through BattleTowerNetwork. The shop and the task list scroll through fixed
 * windows of six rows.
 */
package battle.tower.client;

import battle.tower.client.gui.BattleTowerTabScreen;
import battle.tower.data.BattleSettings;
import battle.tower.data.ShopConfig;
import battle.tower.network.BattleTowerNetwork;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;

/**
 * The Tower and Tasks tabs: run state, party, run settings, shop, active players and tasks.
 * BattleTowerClient fills it from its cache before it is shown, and the sync handlers update it
 * while it is open.
 */
public class BattleTowerScreen extends BattleTowerTabScreen {

    /**
     * Enum names in declaration order give the order in which the setting buttons cycle.
     */
    static final String[] LEVEL_MODES = names(BattleSettings.LevelMode.values());
    static final String[] BATTLE_MODES = names(BattleSettings.BattleMode.values());
    /**
     * Boss player counts cycle from 1 to this value.
     */
    private static final int MAX_BOSS_PLAYERS = 3;
    private static final int SHOP_ROWS = 6;
    private static final int ACTIVE_PLAYER_ROWS = 6;
    private static final int TASK_ROWS = 6;
    /**
     * Each task row is drawn 28 pixels high, leaving a 3-pixel gap before the next.
     */
    private static final int TASK_ROW_HEIGHT = 31;

    private record TaskRow(BattleTowerNetwork.TaskDefinitionData definition, BattleTowerNetwork.TaskProgressData progress) {}

    private boolean tasksTab = false;

    /**
     * These defaults show only until the first sync arrives.
     */
    private int currentFloor = 1;
    private int highestFloor = 1;
    private int currentStreak = 0;
    private List<BattleTowerNetwork.PartyEntry> party = List.of();

    private boolean partyLockedIn = false;
    private boolean runActive = false;
    private String levelMode = "LEVEL_50";
    private boolean allowLegendaries = false;
    private String battleMode = "SINGLES";
    private String teamMode = "NORMAL";
    private int bossPlayerCount = 2;
    private boolean randomTeamModeAllowed = true;

    private List<BattleTowerNetwork.ShopItemEntry> shopItems = List.of();
    private List<BattleTowerNetwork.ActivePlayerData> activePlayers = List.of();
    private List<TaskRow> tasks = List.of();
    private int shopScroll = 0;
    private int taskScroll = 0;

    public BattleTowerScreen(BlockPos pos) {
        super(Component.translatable("screen.cobblemon_battle_tower.tower"), pos, 0);
    }

    @Override
    protected void init() {
        super.init();
        // Minecraft calls init again on resize, so a resize also asks for a fresh sync.
        BattleTowerNetwork.requestDataSync();
    }

    public void openTasksTab() {
        this.tasksTab = true;
    }

    public void updatePlayerData(int floor, int highest, int streak, int bp) {
        this.currentFloor = floor;
        this.highestFloor = highest;
        this.currentStreak = streak;
        // The balance is kept in the base class field, which the shop reads to enable the buy
        // buttons.
        this.bpBalance = bp;
    }

    public void updateRunState(boolean lockedIn, boolean runActive, String levelMode, boolean legendaries,
            String battleMode, String teamMode, int bossPlayerCount, boolean randomAllowed) {
        this.partyLockedIn = lockedIn;
        this.runActive = runActive;
        this.levelMode = levelMode;
        this.allowLegendaries = legendaries;
        this.battleMode = battleMode;
        // Random is offered only while the server allows it; an unlocked choice falls back to Normal.
        this.teamMode = !randomAllowed && !lockedIn ? "NORMAL" : teamMode;
        this.bossPlayerCount = bossPlayerCount;
        this.randomTeamModeAllowed = randomAllowed;
    }

    public void updatePartyData(List<BattleTowerNetwork.PartyEntry> entries) {
        // The list is copied so that later changes to the caller's list do not alter what is
        // drawn.
        this.party = List.copyOf(entries);
    }

    public void updateActivePlayers(List<BattleTowerNetwork.ActivePlayerData> players) {
        this.activePlayers = List.copyOf(players);
    }

    /**
     * Tasks are listed in the server's progress order; a definition without progress follows at 0.
     */
    public void updateTasks(List<BattleTowerNetwork.TaskDefinitionData> definitions,
            List<BattleTowerNetwork.TaskProgressData> progress) {
        // Definitions are indexed by id; a repeated id keeps the last definition.
        Map<String, BattleTowerNetwork.TaskDefinitionData> byId = new HashMap<>();
        for (BattleTowerNetwork.TaskDefinitionData definition : definitions)
            byId.put(definition.id(), definition);
        List<TaskRow> rows = new ArrayList<>();
        for (BattleTowerNetwork.TaskProgressData entry : progress) {
            // Removing the match means a repeated progress entry adds no second row, and whatever
            // is left in the map afterwards is exactly the definitions that have no progress.
            BattleTowerNetwork.TaskDefinitionData definition = byId.remove(entry.taskId());
            if (definition != null)
                rows.add(new TaskRow(definition, entry));
        }
        // For example, with definitions A, B and C and progress for C then A, the rows are C, A,
        // then B at 0.
        for (BattleTowerNetwork.TaskDefinitionData definition : definitions) {
            if (byId.containsKey(definition.id()))
                rows.add(new TaskRow(definition, new BattleTowerNetwork.TaskProgressData(definition.id(), 0, false, false)));
        }
        this.tasks = rows;
        // Keeps the scroll inside the new list; with 10 rows the maximum is 4, and if the list
        // shrinks to 3 the scroll becomes 0.
        this.taskScroll = Math.min(taskScroll, Math.max(0, rows.size() - TASK_ROWS));
    }

    public void refreshShopItems() {
        // The shop list is read from the shared ShopConfig and not from a packet, so it must be
        // called again after the config changes.
        this.shopItems = List.copyOf(ShopConfig.getAllShopItems());
        this.shopScroll = Math.min(shopScroll, Math.max(0, shopItems.size() - SHOP_ROWS));
    }

    @Override
    protected int activeTab() {
        // The screen only ever reports one of its two tabs as active.
        return tasksTab ? TAB_TASKS : TAB_TOWER;
    }

    @Override
    protected void selectTab(int tab) {
        // Tower and Tasks only switch the view here; any other tab is handled by the base class.
        if (tab == TAB_TOWER || tab == TAB_TASKS) {
            tasksTab = tab == TAB_TASKS;
        } else {
            super.selectTab(tab);
        }
    }

    @Override
    protected void drawContent(GuiGraphics graphics, int mouseX, int mouseY) {
        if (tasksTab) {
            drawTasks(graphics, mouseX, mouseY);
        } else {
            drawStats(graphics);
            drawParty(graphics);
            drawSettings(graphics, mouseX, mouseY);
            drawShop(graphics, mouseX, mouseY);
            drawActivePlayers(graphics);
        }
    }

    private void drawStats(GuiGraphics graphics) {
        int x = guiLeft + CONTENT_X;
        int y = guiTop + CONTENT_Y;
        graphics.fill(x, y, x + CONTENT_W, y + 16, SECTION_BG);
        graphics.renderOutline(x, y, CONTENT_W, 16, BORDER_COLOR);
        graphics.drawString(font, tr("gui.stats.floor") + " " + currentFloor, x + 6, y + 4, ACCENT_CYAN, false);
        graphics.drawString(font, tr("gui.stats.highest") + " " + highestFloor, x + 126, y + 4, ACCENT_GOLD, false);
        graphics.drawString(font, tr("gui.stats.streak") + " " + currentStreak, x + 246, y + 4, ACCENT_RED, false);
    }

    private void drawParty(GuiGraphics graphics) {
        int x = guiLeft + CONTENT_X;
        int y = guiTop + 50;
        drawSection(graphics, x, y, 176, 48, tr("gui.section.party"));
        if (party.isEmpty()) {
            graphics.drawString(font, tr("gui.party.empty"), x + 6, y + 16, TEXT_DIM, false);
            return;
        }
        // At most six entries in two columns: i % 2 picks the column and i / 2 the row, so entry 3
        // goes to column 1, row 1.
        for (int i = 0; i < Math.min(6, party.size()); i++) {
            BattleTowerNetwork.PartyEntry entry = party.get(i);
            String text = tr("gui.party.entry", entry.level(), entry.speciesName()) + (entry.shiny() ? " \u2605" : "");
            graphics.drawString(font, fit(text, 82), x + 6 + (i % 2) * 86, y + 16 + (i / 2) * 10,
                    entry.shiny() ? ACCENT_GOLD : TEXT_PRIMARY, false);
        }
    }

    private void drawSettings(GuiGraphics graphics, int mouseX, int mouseY) {
        int x = guiLeft + CONTENT_X;
        int y = guiTop + 102;
        drawSection(graphics, x, y, 176, 132, tr("gui.section.settings"));
        // Settings can be changed only while the party is unlocked and no run is active.
        boolean editable = !partyLockedIn && !runActive;

        drawSettingRow(graphics, x, y + 16, "gui.settings.level_mode", tr("gui.level_mode." + lower(levelMode)),
                mouseX, mouseY, editable, () -> levelMode = next(LEVEL_MODES, levelMode));
        drawSettingRow(graphics, x, y + 32, "gui.settings.legendaries",
                tr(allowLegendaries ? "gui.settings.on" : "gui.settings.off"),
                mouseX, mouseY, editable, () -> allowLegendaries = !allowLegendaries);
        drawSettingRow(graphics, x, y + 48, "gui.settings.battle_mode", tr("gui.battle_mode." + lower(battleMode)),
                mouseX, mouseY, editable, () -> battleMode = next(BATTLE_MODES, battleMode));
        drawSettingRow(graphics, x, y + 64, "gui.settings.team_mode", tr("gui.team_mode." + lower(teamMode)),
                mouseX, mouseY, editable && randomTeamModeAllowed,
                () -> teamMode = "RANDOM".equals(teamMode) ? "NORMAL" : "RANDOM");
        if ("BOSS".equals(battleMode)) {
            // Cycles 1 → 2 → 3 → 1.
            drawSettingRow(graphics, x, y + 80, "gui.settings.boss_players", String.valueOf(bossPlayerCount),
                    mouseX, mouseY, editable, () -> bossPlayerCount = bossPlayerCount % MAX_BOSS_PLAYERS + 1);
        }

        // During a run both lock buttons are drawn but disabled.
        if (partyLockedIn) {
            drawButton(graphics, x + 6, y + 98, 80, 14, tr("gui.button.unlock"), mouseX, mouseY, !runActive,
                    BattleTowerNetwork::sendUnlockTeam);
        } else {
            drawButton(graphics, x + 6, y + 98, 80, 14, tr("gui.button.lock_in"), mouseX, mouseY, !runActive,
                    () -> BattleTowerNetwork.sendLockInTeam(levelMode, allowLegendaries, battleMode, teamMode, bossPlayerCount));
        }
        drawButton(graphics, x + 90, y + 98, 80, 14, tr("gui.button.forfeit"), mouseX, mouseY, runActive,
                BattleTowerNetwork::sendForfeitRun);
        // Enabled only once the party is locked in; it sends the current floor and this terminal's
        // position, then closes the screen.
        drawButton(graphics, x + 6, y + 114, 164, 14, tr("gui.button.start_battle"), mouseX, mouseY, partyLockedIn,
                () -> {
                    BattleTowerNetwork.sendStartBattleRequest(currentFloor, blockPos);
                    onClose();
                });
    }

    private void drawSettingRow(GuiGraphics graphics, int x, int y, String labelKey, String value, int mouseX, int mouseY,
            boolean enabled, Runnable cycle) {
        graphics.drawString(font, tr(labelKey), x + 6, y + 3, TEXT_SECONDARY, false);
        drawButton(graphics, x + 80, y, 90, 14, value, mouseX, mouseY, enabled, cycle);
    }

    private void drawShop(GuiGraphics graphics, int mouseX, int mouseY) {
        int x = guiLeft + 194;
        int y = guiTop + 50;
        int w = 176;
        drawSection(graphics, x, y, w, 100, tr("gui.section.shop"));
        if (shopItems.isEmpty()) {
            graphics.drawString(font, tr("gui.shop.empty"), x + 6, y + 16, TEXT_DIM, false);
            return;
        }
        // Draws a window of up to six items starting at the scroll offset.
        int end = Math.min(shopItems.size(), shopScroll + SHOP_ROWS);
        for (int i = shopScroll; i < end; i++) {
            BattleTowerNetwork.ShopItemEntry item = shopItems.get(i);
            int rowY = y + 16 + (i - shopScroll) * 14;
            String cost = formatBpAmount(item.bpCost());
            // Right-aligns the cost so that it ends four pixels before the 30-pixel buy button,
            // which starts 34 pixels from the right edge.
            int costX = x + w - 38 - font.width(cost);
            // The name is cut to the space left before the cost.
            graphics.drawString(font, fit(item.displayName(), costX - x - 10), x + 6, rowY + 2, TEXT_PRIMARY, false);
            graphics.drawString(font, cost, costX, rowY + 2, ACCENT_GOLD, false);
            // The button is enabled only when the balance covers the cost, and each click asks to
            // buy one item.
            drawButton(graphics, x + w - 34, rowY, 30, 12, tr("gui.button.buy"), mouseX, mouseY,
                    bpBalance >= item.bpCost(), () -> BattleTowerNetwork.sendPurchaseRequest(item.id(), 1));
        }
    }

    private void drawActivePlayers(GuiGraphics graphics) {
        int x = guiLeft + 194;
        int y = guiTop + 154;
        drawSection(graphics, x, y, 176, 80, tr("gui.section.active_players"));
        if (activePlayers.isEmpty()) {
            graphics.drawString(font, tr("gui.active_players.none"), x + 6, y + 16, TEXT_DIM, false);
            return;
        }
        // When the list overflows, one row is given up for a summary line; for example, 8 players
        // show 5 names and a line for the other 3.
        boolean overflow = activePlayers.size() > ACTIVE_PLAYER_ROWS;
        int shown = overflow ? ACTIVE_PLAYER_ROWS - 1 : activePlayers.size();
        for (int i = 0; i < shown; i++) {
            BattleTowerNetwork.ActivePlayerData player = activePlayers.get(i);
            String text = tr("gui.active_players.entry", player.playerName(), player.floor(),
                    tr("gui.battle_mode." + lower(player.battleMode())));
            graphics.drawString(font, fit(text, 164), x + 6, y + 16 + i * 10, TEXT_PRIMARY, false);
        }
        if (overflow) {
            graphics.drawString(font, tr("gui.active_players.more", activePlayers.size() - shown), x + 6,
                    y + 16 + shown * 10, TEXT_DIM, false);
        }
    }

    private void drawTasks(GuiGraphics graphics, int mouseX, int mouseY) {
        int x = guiLeft + CONTENT_X;
        int y = guiTop + CONTENT_Y;
        int w = CONTENT_W;
        drawSection(graphics, x, y, w, CONTENT_H + 10, tr("gui.section.tasks"));
        if (tasks.isEmpty()) {
            graphics.drawString(font, tr("gui.tasks.none"), x + 6, y + 18, TEXT_DIM, false);
            return;
        }
        int end = Math.min(tasks.size(), taskScroll + TASK_ROWS);
        for (int i = taskScroll; i < end; i++) {
            TaskRow row = tasks.get(i);
            BattleTowerNetwork.TaskDefinitionData definition = row.definition();
            BattleTowerNetwork.TaskProgressData progress = row.progress();
            int rowY = y + 16 + (i - taskScroll) * TASK_ROW_HEIGHT;
            // The background is drawn with a fixed dark translucent colour, separate from the
            // section colours.
            graphics.fill(x + 4, rowY, x + w - 4, rowY + TASK_ROW_HEIGHT - 3, color(18, 24, 40, 235));
            graphics.renderOutline(x + 4, rowY, w - 8, TASK_ROW_HEIGHT - 3, BORDER_COLOR);
            graphics.drawString(font, fit(definition.title(), w - 140), x + 10, rowY + 4,
                    progress.completed() ? ACCENT_GREEN : TEXT_PRIMARY, false);
            graphics.drawString(font, fit(definition.description(), w - 140), x + 10, rowY + 15, TEXT_DIM, false);

            // Progress above the target is shown as the target; for example, 7 of 5 shows as 5/5.
            int shown = Math.min(progress.progress(), definition.triggerAmount());
            graphics.drawString(font, shown + "/" + definition.triggerAmount(), x + w - 120, rowY + 4, TEXT_SECONDARY, false);
            if (definition.battlePoints() > 0) {
                graphics.drawString(font, "+" + formatBpAmount(definition.battlePoints()), x + w - 120, rowY + 15,
                        ACCENT_GOLD, false);
            }
            // Claimed takes precedence over completed, so a claim button appears only for tasks
            // that are completed and not yet claimed.
            if (progress.rewardClaimed()) {
                graphics.drawString(font, tr("gui.tasks.claimed"), x + w - 56, rowY + 9, TEXT_DIM, false);
            } else if (progress.completed()) {
                drawButton(graphics, x + w - 60, rowY + 6, 50, 14, tr("gui.button.claim"), mouseX, mouseY, true,
                        () -> BattleTowerNetwork.sendClaimTaskReward(definition.id()));
            }
        }
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        // Scrolling up (positive) moves the list back one row, and scrolling down moves it forward
        // one row.
        int step = scrollY > 0 ? -1 : 1;
        if (tasksTab) {
            // On the Tasks tab every scroll is handled and clamped to the range 0..(rows − 6).
            taskScroll = Math.max(0, Math.min(Math.max(0, tasks.size() - TASK_ROWS), taskScroll + step));
            return true;
        }
        int shopX = guiLeft + 194;
        int shopY = guiTop + 50;
        // This hit box matches the 176×100 shop section drawn in drawShop; scrolling elsewhere on
        // the Tower tab goes to the base class.
        if (mouseX >= shopX && mouseX < shopX + 176 && mouseY >= shopY && mouseY < shopY + 100) {
            shopScroll = Math.max(0, Math.min(Math.max(0, shopItems.size() - SHOP_ROWS), shopScroll + step));
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    /**
     * Wraps from the last value back to the first; a value not in the array gives the first.
     */
    private static String next(String[] values, String current) {
        for (int i = 0; i < values.length; i++) {
            if (values[i].equals(current))
                return values[(i + 1) % values.length];
        }
        return values[0];
    }

    private static String[] names(Enum<?>[] values) {
        String[] names = new String[values.length];
        for (int i = 0; i < values.length; i++)
            names[i] = values[i].name();
        return names;
    }

    /**
     * Lowercases with the root locale so translation keys do not change with the user's language;
     * null gives an empty suffix.
     */
    static String lower(String value) {
        return value == null ? "" : value.toLowerCase(Locale.ROOT);
    }
}

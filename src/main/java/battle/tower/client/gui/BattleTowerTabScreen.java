/*
 * Base class for the Battle Tower tab screens. It centres a fixed 380 by 260 panel, draws the
 * frame, tab row, BP badge and close button around the subclass's drawContent, and routes left
 * clicks. Every render clears clickAreas and refills it as tabs and buttons are drawn, so a
 * subclass makes a button clickable just by calling drawButton while it draws. mouseClicked tests
 * those areas in the order they were added. Subclasses supply activeTab and drawContent and may
 * override selectTab.
 */
package battle.tower.client.gui;

import battle.tower.client.BattleTowerClient;
import battle.tower.client.LeaderboardScreen;
import battle.tower.util.TranslationHelper;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;

/**
 * The panel, header, tab row, BP badge and close button that the Tips screen draws, shared by the
 * Tower/Tasks and Leaderboard screens. Buttons register their area while drawn, so a click acts on
 * what the last frame showed.
 */
public abstract class BattleTowerTabScreen extends Screen {

    /**
     * A tab id is both its index into TAB_KEYS and the case that picks the tab's accent colour and
     * text gradient.
     */
    public static final int TAB_TOWER = 0;
    public static final int TAB_TASKS = 1;
    public static final int TAB_LEADERBOARD = 2;
    public static final int TAB_TIPS = 3;
    private static final String[] TAB_KEYS = {"gui.tab.tower", "gui.tab.tasks", "gui.tab.leaderboard", "gui.tab.tips"};

    protected static final int PANEL_BG = color(10, 15, 25, 255);
    protected static final int SECTION_BG = color(12, 18, 30, 255);
    protected static final int BORDER_COLOR = color(80, 60, 120, 255);
    protected static final int BORDER_HIGHLIGHT = color(150, 100, 255, 255);
    protected static final int ACCENT_PURPLE = color(180, 60, 255, 255);
    protected static final int ACCENT_RED = color(255, 96, 96, 255);
    protected static final int ACCENT_GOLD = color(255, 200, 80, 255);
    protected static final int ACCENT_CYAN = color(100, 160, 240, 255);
    protected static final int ACCENT_GREEN = color(80, 255, 150, 255);
    protected static final int TEXT_PRIMARY = color(240, 250, 255, 255);
    protected static final int TEXT_SECONDARY = color(180, 200, 255, 255);
    protected static final int TEXT_DIM = color(120, 140, 180, 255);

    /**
     * All layout is in pixels, measured from guiLeft and guiTop.
     */
    protected static final int GUI_WIDTH = 380;
    protected static final int GUI_HEIGHT = 260;
    protected static final int CONTENT_X = 10;
    protected static final int CONTENT_Y = 30;
    /**
     * The content area leaves 10 pixels at each side, 30 at the top for the header and 36 at the
     * bottom. The 20-pixel close button sits in that bottom strip, 26 pixels above the panel's
     * bottom edge.
     */
    protected static final int CONTENT_W = GUI_WIDTH - 20;
    protected static final int CONTENT_H = GUI_HEIGHT - 66;

    protected final BlockPos blockPos;
    /**
     * Set by the constructor and read on every render, so a subclass that changes it updates the
     * badge on the next frame.
     */
    protected int bpBalance;
    /**
     * Top-left corner of the panel, set in init; every drawing position is offset from it.
     */
    protected int guiLeft, guiTop;

    /**
     * Bounds are half-open: a point on the right or bottom edge is outside, which matches the fill
     * rectangles that end there.
     */
    private record ClickArea(int x, int y, int w, int h, Runnable action) {
        boolean contains(double mouseX, double mouseY) {
            return mouseX >= x && mouseX < x + w && mouseY >= y && mouseY < y + h;
        }
    }

    /**
     * Refilled on every frame by render, so it only holds what the last frame drew.
     */
    private final List<ClickArea> clickAreas = new ArrayList<>();

    protected BattleTowerTabScreen(Component title, BlockPos pos, int bpBalance) {
        super(title);
        this.blockPos = pos;
        this.bpBalance = bpBalance;
    }

    protected abstract int activeTab();

    protected abstract void drawContent(GuiGraphics graphics, int mouseX, int mouseY);

    /**
     * Opens another tab the way TipsScreen does; screens override this for tabs they show
     * themselves.
     */
    protected void selectTab(int tab) {
        // Any value other than the first three, TAB_TIPS included, opens the Tips screen. The
        // leaderboard is the only tab built here, and it takes the current BP balance along.
        switch (tab) {
            case TAB_TOWER -> BattleTowerClient.openBattleTowerScreen(blockPos);
            case TAB_TASKS -> BattleTowerClient.openBattleTowerTasksScreen(blockPos);
            case TAB_LEADERBOARD -> Minecraft.getInstance().setScreen(new LeaderboardScreen(blockPos, bpBalance));
            default -> BattleTowerClient.openBattleTowerTipsScreen(blockPos);
        }
    }

    @Override
    protected void init() {
        super.init();
        // Integer centring: a 480-pixel-wide window gives a guiLeft of 50. A window narrower than
        // the panel gives a negative value, and the panel then runs off the left edge.
        guiLeft = (this.width - GUI_WIDTH) / 2;
        guiTop = (this.height - GUI_HEIGHT) / 2;
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Cleared before anything is drawn, so buttons from the previous frame cannot be clicked.
        clickAreas.clear();
        // Covers the whole window at alpha 180, behind the panel.
        graphics.fill(0, 0, this.width, this.height, color(0, 0, 0, 180));
        drawPanel(graphics);
        drawHeader(graphics, mouseX, mouseY);
        // Header tabs, then content, then the close button: clicks are tested in this same order,
        // so earlier areas win where they overlap.
        drawContent(graphics, mouseX, mouseY);
        drawButton(graphics, guiLeft + GUI_WIDTH / 2 - 25, guiTop + GUI_HEIGHT - 26, 50, 20,
                TranslationHelper.translate("gui.button.close").getString(), mouseX, mouseY, true, this::onClose);
        // Called last, so any widgets added to the screen appear over the panel.
        super.render(graphics, mouseX, mouseY, partialTick);
    }

    private void drawPanel(GuiGraphics graphics) {
        int x = guiLeft, y = guiTop, w = GUI_WIDTH, h = GUI_HEIGHT;
        graphics.fill(x, y, x + w, y + h, PANEL_BG);
        graphics.fill(x, y, x + w, y + 2, BORDER_HIGHLIGHT);
        graphics.fill(x, y + h - 2, x + w, y + h, BORDER_HIGHLIGHT);
        graphics.fill(x, y, x + 2, y + h, BORDER_HIGHLIGHT);
        graphics.fill(x + w - 2, y, x + w, y + h, BORDER_HIGHLIGHT);
        // Thin dark lines inside the top and left borders give an inset shadow.
        graphics.fill(x + 2, y + 2, x + w - 2, y + 3, color(0, 0, 0, 100));
        graphics.fill(x + 2, y + 2, x + 3, y + h - 2, color(0, 0, 0, 100));
        drawDiamond(graphics, x + 8, y + 8, 2, ACCENT_CYAN);
        drawDiamond(graphics, x + w - 8, y + 8, 2, ACCENT_GREEN);
        // The glow is drawn after the solid diamond, so it lies over it.
        drawDiamondGlow(graphics, x + 8, y + 8, 3, ACCENT_CYAN, 60);
        drawDiamondGlow(graphics, x + w - 8, y + 8, 3, ACCENT_GREEN, 60);
    }

    private void drawHeader(GuiGraphics graphics, int mouseX, int mouseY) {
        int headerY = guiTop + 2;
        int headerH = 24;
        for (int y = 0; y < headerH; y++) {
            // Alpha grows with the row, from 200 at row 0 to 252 at row 23, so the header gets
            // more opaque toward its bottom.
            int alpha = 200 + (int) ((float) y / headerH * 55);
            graphics.fill(guiLeft + 2, headerY + y, guiLeft + GUI_WIDTH - 2, headerY + y + 1, color(15, 20, 35, alpha));
        }
        for (int i = 0; i < GUI_WIDTH - 4; i++) {
            float progress = (float) i / (GUI_WIDTH - 4);
            // One pixel column per step. The colour runs from (100,160,255) at the left toward
            // (180,60,255) at the right, and the alpha swings between about 60 and 180 along a
            // sine.
            int alpha = 120 + (int) (60 * Math.sin(i * 0.05));
            graphics.fill(guiLeft + 2 + i, headerY, guiLeft + 3 + i, headerY + 2,
                    color((int) (100 + progress * 80), (int) (160 - progress * 100), 255, alpha));
        }

        int tabY = headerY + 5;
        int tabH = 14;
        int tabX = guiLeft + 8;
        for (int tab = 0; tab < TAB_KEYS.length; tab++) {
            String text = TranslationHelper.translate(TAB_KEYS[tab]).getString();
            // A tab is as wide as its translated text plus 12, with 4 pixels between tabs, so the
            // row's length depends on the language.
            int tabW = font.width(text) + 12;
            boolean active = tab == activeTab();
            boolean hovered = mouseX >= tabX && mouseX < tabX + tabW && mouseY >= tabY && mouseY < tabY + tabH;
            drawTabButton(graphics, tabX, tabY, tabW, tabH, text, active, hovered, tab);
            // The active tab gets no click area, so clicking it does nothing.
            if (!active) {
                // Copied into a final local so that the lambda captures this tab's index.
                final int target = tab;
                clickAreas.add(new ClickArea(tabX, tabY, tabW, tabH, () -> selectTab(target)));
            }
            tabX += tabW + 4;
        }

        String bpText = formatBpAmount(bpBalance);
        int bpWidth = font.width(bpText);
        // Right-aligned 12 pixels in from the panel's right edge, whatever the width of the text.
        int bpX = guiLeft + GUI_WIDTH - bpWidth - 12;
        int bpY = headerY + 8;
        graphics.fill(bpX - 4, bpY - 2, bpX + bpWidth + 4, bpY + 10, color(40, 50, 70, 200));
        graphics.renderOutline(bpX - 4, bpY - 2, bpWidth + 8, 12, ACCENT_GOLD);
        graphics.drawString(font, bpText, bpX, bpY, ACCENT_GOLD, false);

        int sepY = headerY + headerH - 1;
        for (int i = 0; i < GUI_WIDTH - 12; i++) {
            float progress = (float) i / (GUI_WIDTH - 12);
            int alpha = 150 + (int) (50 * Math.sin(i * 0.1));
            graphics.fill(guiLeft + 6 + i, sepY, guiLeft + 7 + i, sepY + 1,
                    color((int) (100 + progress * 80), (int) (160 - progress * 100), 255, alpha));
        }
        // Glow first, then the solid diamond over it, at the separator's midpoint.
        drawDiamondGlow(graphics, guiLeft + GUI_WIDTH / 2, sepY, 4, ACCENT_CYAN, 80);
        drawDiamond(graphics, guiLeft + GUI_WIDTH / 2, sepY, 3, ACCENT_CYAN);
    }

    private void drawTabButton(GuiGraphics graphics, int x, int y, int w, int h, String text, boolean active,
            boolean hovered, int tabStyle) {
        graphics.fill(x, y, x + w, y + h, color(25, 30, 45, 255));
        int accentColor = switch (tabStyle) {
            case TAB_TOWER -> ACCENT_PURPLE;
            case TAB_TASKS -> ACCENT_RED;
            case TAB_LEADERBOARD -> ACCENT_GOLD;
            default -> ACCENT_GREEN;
        };
        // The active tab gets its accent outline and a 2-pixel accent bar along its bottom; any
        // other tab gets the highlight border only while hovered.
        graphics.renderOutline(x, y, w, h, active ? accentColor : (hovered ? BORDER_HIGHLIGHT : BORDER_COLOR));
        if (active)
            graphics.fill(x + 1, y + h - 2, x + w - 1, y + h, accentColor);
        drawGradientText(graphics, text, x + (w - font.width(text)) / 2, y + (h - 8) / 2, tabStyle, active || hovered);
    }

    private void drawGradientText(GuiGraphics graphics, String text, int x, int y, int tabStyle, boolean bright) {
        int charX = x;
        for (int i = 0; i < text.length(); i++) {
            // progress runs from 0 to 1 across the text; Math.max keeps a single-character label
            // from dividing by zero.
            float progress = (float) i / Math.max(1, text.length() - 1);
            int r, g, b;
            switch (tabStyle) {
                case TAB_TOWER -> {
                    r = (int) (80 + 60 * progress);
                    g = (int) (140 - 60 * progress);
                    b = 255;
                }
                case TAB_TASKS -> {
                    r = 255;
                    g = (int) (80 + 60 * progress);
                    b = (int) (80 - 35 * progress);
                }
                case TAB_LEADERBOARD -> {
                    r = (int) (80 + 175 * progress);
                    g = 200;
                    b = (int) (255 - 175 * progress);
                }
                default -> {
                    r = (int) (100 - progress * 20);
                    g = (int) (200 + progress * 40);
                    b = (int) (220 - progress * 80);
                }
            }
            // Tabs that are neither active nor hovered use half of each channel; integer division
            // rounds down.
            if (!bright) {
                r /= 2;
                g /= 2;
                b /= 2;
            }
            // Drawn one character at a time, each advancing by its own width, because every
            // character has its own colour.
            String c = String.valueOf(text.charAt(i));
            graphics.drawString(font, c, charX, y, color(r, g, b, 255), false);
            charX += font.width(c);
        }
    }

    /**
     * TipsScreen's button; an enabled button's area runs action when clicked.
     */
    protected void drawButton(GuiGraphics graphics, int x, int y, int w, int h, String text, int mouseX, int mouseY,
            boolean enabled, Runnable action) {
        // A disabled button never counts as hovered, so it keeps the plain border.
        boolean hovered = enabled && mouseX >= x && mouseX < x + w && mouseY >= y && mouseY < y + h;
        int bgColor = !enabled ? BattleTowerStyledButton.getButtonDisabled()
                : (hovered ? BattleTowerStyledButton.getButtonHover() : BattleTowerStyledButton.getButtonBg());
        graphics.fill(x + 1, y + 1, x + w - 1, y + h - 1, bgColor);
        // The bottom 2 pixel rows are 15 darker than the fill and the top row is 20 lighter, which
        // gives the raised look.
        if (enabled)
            graphics.fill(x + 1, y + h - 3, x + w - 1, y + h - 1, BattleTowerStyledButton.darken(bgColor, 15));
        int borderColor = hovered ? BattleTowerStyledButton.getButtonBorderHover() : BattleTowerStyledButton.getButtonBorder();
        graphics.fill(x + 1, y, x + w - 1, y + 1, borderColor);
        // The bottom and right borders are 30 darker than the top and left ones.
        graphics.fill(x + 1, y + h - 1, x + w - 1, y + h, BattleTowerStyledButton.darken(borderColor, 30));
        graphics.fill(x, y + 1, x + 1, y + h - 1, borderColor);
        graphics.fill(x + w - 1, y + 1, x + w, y + h - 1, BattleTowerStyledButton.darken(borderColor, 30));
        if (enabled)
            graphics.fill(x + 2, y + 1, x + w - 2, y + 2, BattleTowerStyledButton.lighten(bgColor, 20));
        int textColor = enabled ? BattleTowerStyledButton.getTextPrimary() : BattleTowerStyledButton.getTextDim();
        graphics.drawCenteredString(font, text, x + w / 2, y + (h - 8) / 2, textColor);
        // Only enabled buttons register an area, so a click on a disabled one passes on to any
        // later area or to the base Screen.
        if (enabled)
            clickAreas.add(new ClickArea(x, y, w, h, action));
    }

    /**
     * A titled section box like the Tips screen's content box.
     */
    protected void drawSection(GuiGraphics graphics, int x, int y, int w, int h, String title) {
        graphics.fill(x, y, x + w, y + h, SECTION_BG);
        graphics.renderOutline(x, y, w, h, BORDER_COLOR);
        // The strip fills rows y+1 to y+12 inside the outline, with the title 3 pixels down from
        // the top.
        graphics.fill(x + 1, y + 1, x + w - 1, y + 13, color(24, 32, 50, 255));
        graphics.drawString(font, title, x + 5, y + 3, ACCENT_GREEN, false);
    }

    protected static String tr(String key, Object... args) {
        // Gives the translated text as a plain string, with args filled into the key's format.
        return TranslationHelper.translate(key, args).getString();
    }

    protected String formatBpAmount(int amount) {
        // Any colon in the translated label is removed and the rest trimmed, so a label such as
        // "BP:" gives "1200 BP" for 1200.
        return amount + " " + tr("gui.stats.bp").replace(":", "").trim();
    }

    /**
     * Cuts text to maxWidth pixels, so a long name cannot run into the next column.
     */
    protected String fit(String text, int maxWidth) {
        if (font.width(text) <= maxWidth)
            return text;
        String cut = text;
        // Drops one character at a time until the text plus ".." fits. If not even ".." fits, the
        // result is ".." alone.
        while (!cut.isEmpty() && font.width(cut + "..") > maxWidth)
            cut = cut.substring(0, cut.length() - 1);
        return cut + "..";
    }

    private void drawDiamond(GuiGraphics graphics, int centerX, int centerY, int size, int color) {
        // Row i is 2i+1 pixels wide and is drawn from each tip toward the centre. Size 2 gives
        // rows 1, 3, 5, 3, 1, with the centre row drawn twice.
        for (int i = 0; i <= size; i++) {
            graphics.fill(centerX - i, centerY - size + i, centerX + i + 1, centerY - size + i + 1, color);
            graphics.fill(centerX - i, centerY + size - i, centerX + i + 1, centerY + size - i + 1, color);
        }
    }

    private void drawDiamondGlow(GuiGraphics graphics, int centerX, int centerY, int glowSize, int color, int maxAlpha) {
        for (int g = glowSize; g > 0; g--) {
            // Alpha is a third of maxAlpha scaled by g/glowSize. With maxAlpha 60 and glowSize 3,
            // the diamonds of size 3, 2 and 1 get alpha 20, 13 and 6, and the layers overlap so
            // the centre is denser.
            int glowColor = (color & 0x00FFFFFF) | (((maxAlpha * g / glowSize) / 3) << 24);
            drawDiamond(graphics, centerX, centerY, g, glowColor);
        }
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Only the left button is handled here; the others go straight to the base Screen.
        if (button == 0) {
            // A copy of the list is iterated, and the first area in drawing order that holds the
            // point wins. A hit plays the click sound before the action runs and consumes the
            // click.
            for (ClickArea area : List.copyOf(clickAreas)) {
                if (area.contains(mouseX, mouseY)) {
                    Minecraft.getInstance().getSoundManager().play(SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK, 1.0F));
                    area.action().run();
                    return true;
                }
            }
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }

    @Override
    public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    protected static int color(int r, int g, int b, int a) {
        // Nothing is clamped, so each argument must already lie in 0..255 or its bits spill into
        // the next channel. An alpha of 255 sets the sign bit, which is normal for an ARGB int.
        return (a << 24) | (r << 16) | (g << 8) | b;
    }
}

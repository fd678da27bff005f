/*
 * Draws the Battle Tower's tips tab: a centered panel with a tab bar, a BP balance badge, a
 * scrollable list of tip sections and a close button. It also handles clicks, drags and wheel
 * input for the panel. Section data arrives through updateTipsData. Each render measures every
 * section with the same wrapping code used to draw it, so measured and drawn heights agree, and it
 * stores the scrollbar geometry and hover flags that the mouse handlers read afterwards. Tip text
 * can name a translation key, start with a category label that gets its own color, and begin with
 * a hold-item name that is swapped for the item's localized name; clicks on the other three tabs
 * go to BattleTowerClient or open a new LeaderboardScreen.
 */
package battle.tower.client;

import battle.tower.client.gui.BattleTowerStyledButton;
import battle.tower.network.BattleTowerNetwork;
import battle.tower.util.TranslationHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * The Tips tab screen for the Battle Tower.
 */
public class TipsScreen extends Screen {

  /**
   * Colors are packed ARGB ints built by color(); each of these is fully opaque (alpha 255).
   */
  private static final int PANEL_BG = color(10, 15, 25, 255);
  private static final int SECTION_BG = color(12, 18, 30, 255);
  private static final int BORDER_COLOR = color(80, 60, 120, 255);
  private static final int BORDER_HIGHLIGHT = color(150, 100, 255, 255);
  
  // Accent colors
  private static final int ACCENT_PURPLE = color(180, 60, 255, 255);
  private static final int ACCENT_RED = color(255, 96, 96, 255);
  private static final int ACCENT_GOLD = color(255, 200, 80, 255);
  private static final int ACCENT_CYAN = color(100, 160, 240, 255);
  private static final int ACCENT_GREEN = color(80, 255, 150, 255);
  
  private static final int TEXT_PRIMARY = color(240, 250, 255, 255);
  private static final int TEXT_SECONDARY = color(180, 200, 255, 255);
  private static final int TEXT_DIM = color(120, 140, 180, 255);
  /**
   * Button fill colors are read once from BattleTowerStyledButton when the class initializes,
   * while the border and text colors are fetched on every draw.
   */
  private static final int BTN_BG = BattleTowerStyledButton.getButtonBg();
  private static final int BTN_HOVER = BattleTowerStyledButton.getButtonHover();

  private static final int GUI_WIDTH = 380;
  private static final int GUI_HEIGHT = 260;

  /**
   * The content box sits 10px in from each side and 30px below the panel top, under the 24px
   * header. Its height of 260 - 66 = 194 ends it at 224, which leaves the bottom strip for the
   * close button drawn at 234.
   */
  private static final int CONTENT_X = 10;
  private static final int CONTENT_Y = 30;
  private static final int CONTENT_W = GUI_WIDTH - 20;
  private static final int CONTENT_H = GUI_HEIGHT - 66;

  /**
   * Each wrapped text row advances 10px, and the scroll arrows move by two rows plus 4, i.e. 24px.
   */
  private static final int LINE_HEIGHT = 10;
  private static final int SECTION_SPACING = 8;
  private static final int SECTION_PADDING = 8;
  /**
   * A tip title or line starting with this prefix is read as a translation key rather than literal
   * text; see resolveGuideText.
   */
  private static final String CONFIG_TRANSLATION_PREFIX = "translate:";
  /**
   * The bullet opens the first row of each tip and WRAP_PREFIX indents its continuation rows.
   * wrapTipLine subtracts the width of each from the space it wraps into.
   */
  private static final String BULLET_PREFIX = "- ";
  private static final String WRAP_PREFIX = "  ";
  /**
   * Maps English hold-item names to registry paths, so localizeGuideHoldItemPrefix can replace a
   * leading English name with the item's in-game name.
   */
  private static final Map<String, String> GUIDE_HOLD_ITEM_PATHS = Map.ofEntries(
      Map.entry("Big Root", "big_root"),
      Map.entry("Assault Vest", "assault_vest"),
      Map.entry("Bright Powder", "bright_powder"),
      Map.entry("Leftovers", "leftovers"),
      Map.entry("Expert Belt", "expert_belt"),
      Map.entry("Weakness Policy", "weakness_policy"),
      Map.entry("Punching Glove", "punching_glove"),
      Map.entry("Clear Amulet", "clear_amulet"),
      Map.entry("Covert Cloak", "covert_cloak"),
      Map.entry("Protective Pads", "protective_pads")
  );

  /**
   * Tower block position, passed on when switching to another tab screen.
   */
  private final BlockPos blockPos;

  private int guiLeft, guiTop;

  /**
   * BP is shown in the header badge and handed to LeaderboardScreen; tipSections is replaced
   * wholesale by updateTipsData.
   */
  private int bpBalance;
  private List<BattleTowerNetwork.TipSectionData> tipSections = new ArrayList<>();

  /**
   * Hover flags are recomputed on every render and read in mouseClicked, so a click acts on where
   * the cursor was at the last frame.
   */
  private boolean towerTabHovered = false;
  private boolean tasksTabHovered = false;
  private boolean leaderboardTabHovered = false;
  private boolean tipsTabHovered = false;
  private boolean closeHovered = false;

  // Scroll state
  private boolean scrollUpHovered = false;
  /**
   * Scrollbar and scroll geometry are set in drawTipsContent each frame and reused by the mouse
   * handlers. Until the first render maxScrollOffset is 0, so wheel and drag input is ignored.
   */
  private boolean scrollDownHovered = false;
  /**
   * A drag remembers the cursor Y and the scroll offset at press time, so mouseDragged computes
   * the offset from the total movement rather than summing per-event steps.
   */
  private boolean scrollbarDragging = false;
  private int scrollbarDragStartY = 0;
  private int scrollbarDragStartOffset = 0;
  private int scrollbarThumbY = 0;
  private int scrollbarThumbHeight = 0;
  private int scrollbarTrackY = 0;
  private int scrollbarTrackHeight = 0;
  private int scrollbarX = 0;
  private int scrollbarWidth = 0;
  /**
   * scrollOffset is in content pixels and is kept within 0..maxScrollOffset.
   */
  private int scrollOffset = 0;
  private int maxScrollOffset = 0;

  /**
   * One tip after wrapping: its category label (null when it has none) and its body rows. The
   * first body row shares a row with the bullet and the label.
   */
  private static class WrappedTipLine {
    private final String categoryLabel;
    private final List<String> bodyLines;

    private WrappedTipLine(String categoryLabel, List<String> bodyLines) {
      this.categoryLabel = categoryLabel;
      this.bodyLines = bodyLines;
    }
  }

  public TipsScreen(BlockPos pos, int bpBalance) {
    super(Component.translatable("screen.cobblemon_battle_tower.tips"));
    this.blockPos = pos;
    this.bpBalance = bpBalance;
  }

  /**
   * Centers the panel. Minecraft calls init when the screen opens and again on resize, so the
   * position follows the window. Example: a 480x300 screen gives guiLeft 50 and guiTop 20.
   */
  @Override
  protected void init() {
    super.init();
    guiLeft = (this.width - GUI_WIDTH) / 2;
    guiTop = (this.height - GUI_HEIGHT) / 2;
  }

  /**
   * Replaces the section list with a copy of the given one. The clamp here uses the
   * maxScrollOffset from the previous frame; the next render recomputes it for the new content and
   * clamps again.
   */
  public void updateTipsData(List<BattleTowerNetwork.TipSectionData> sections) {
    this.tipSections = new ArrayList<>(sections);
    clampScrollOffset();
  }

  /**
   * Draws back to front: a dimming overlay at alpha 180, the panel, the header and the scrollable
   * content, then the close button. The close button's hover state is saved for mouseClicked, and
   * super.render then draws any registered widgets on top.
   */
  @Override
  public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
    graphics.fill(0, 0, this.width, this.height, color(0, 0, 0, 180));

    drawPanel(graphics, guiLeft, guiTop, GUI_WIDTH, GUI_HEIGHT);
    drawHeader(graphics, mouseX, mouseY);
    drawTipsContent(graphics, mouseX, mouseY);

    // The close button is 50x20, centered horizontally and 6px above the panel's bottom edge.
    int closeBtnX = guiLeft + GUI_WIDTH / 2 - 25;
    int closeBtnY = guiTop + GUI_HEIGHT - 26;
    this.closeHovered = drawButton(graphics, closeBtnX, closeBtnY, 50, 20,
        TranslationHelper.translate("gui.button.close").getString(), mouseX, mouseY, true);

    super.render(graphics, mouseX, mouseY, partialTick);
  }

  /**
   * Draws a panel with a 2px highlight border, a 1px inner shadow along the top and left, and
   * small diamond ornaments with faint glows in the top corners.
   */
  private void drawPanel(GuiGraphics graphics, int x, int y, int w, int h) {
    graphics.fill(x, y, x + w, y + h, PANEL_BG);
    graphics.fill(x, y, x + w, y + 2, BORDER_HIGHLIGHT);
    graphics.fill(x, y + h - 2, x + w, y + h, BORDER_HIGHLIGHT);
    graphics.fill(x, y, x + 2, y + h, BORDER_HIGHLIGHT);
    graphics.fill(x + w - 2, y, x + w, y + h, BORDER_HIGHLIGHT);
    graphics.fill(x + 2, y + 2, x + w - 2, y + 3, color(0, 0, 0, 100));
    graphics.fill(x + 2, y + 2, x + 3, y + h - 2, color(0, 0, 0, 100));
    drawDiamond(graphics, x + 8, y + 8, 2, ACCENT_CYAN);
    drawDiamond(graphics, x + w - 8, y + 8, 2, ACCENT_GREEN);
    drawDiamondGlow(graphics, x + 8, y + 8, 3, ACCENT_CYAN, 60);
    drawDiamondGlow(graphics, x + w - 8, y + 8, 3, ACCENT_GREEN, 60);
  }

  private void drawHeader(GuiGraphics graphics, int mouseX, int mouseY) {
    int headerY = guiTop + 2;
    int headerH = 24;

    // Vertical gradient: row alpha rises from 200 at the top to 252 on the last of the 24 rows
    // (200 + 23/24 * 55, truncated).
    for (int y = 0; y < headerH; y++) {
      float progress = (float) y / headerH;
      int alpha = 200 + (int) (progress * 55);
      graphics.fill(guiLeft + 2, headerY + y, guiLeft + GUI_WIDTH - 2, headerY + y + 1,
          color(15, 20, 35, alpha));
    }

    // Two-pixel top stripe whose red rises from 100 to 180 and green falls from 160 to 60 across
    // the width, with alpha swinging 120 ± 60 along a sine wave.
    for (int i = 0; i < GUI_WIDTH - 4; i++) {
      float progress = (float) i / (GUI_WIDTH - 4);
      int alpha = 120 + (int) (60 * Math.sin(i * 0.05));
      int r = (int) (100 + progress * 80);
      int g = (int) (160 - progress * 100);
      graphics.fill(guiLeft + 2 + i, headerY, guiLeft + 3 + i, headerY + 2,
          color(r, g, 255, alpha));
    }

    int tabY = headerY + 5;
    int tabH = 14;
    int tabSpacing = 4;

    // Tabs are laid out left to right from guiLeft + 8, each as wide as its text plus 12 and
    // spaced 4px apart. Hover is tested against the same rectangle that is drawn.
    String towerText = TranslationHelper.translate("gui.tab.tower").getString();
    int towerTabW = font.width(towerText) + 12;
    int towerTabX = guiLeft + 8;
    towerTabHovered = mouseX >= towerTabX && mouseX < towerTabX + towerTabW &&
        mouseY >= tabY && mouseY < tabY + tabH;
    drawTabButton(graphics, towerTabX, tabY, towerTabW, tabH, towerText, false,
        towerTabHovered, 0);

    String tasksText = TranslationHelper.translate("gui.tab.tasks").getString();
    int tasksTabW = font.width(tasksText) + 12;
    int tasksTabX = towerTabX + towerTabW + tabSpacing;
    tasksTabHovered = mouseX >= tasksTabX && mouseX < tasksTabX + tasksTabW &&
        mouseY >= tabY && mouseY < tabY + tabH;
    drawTabButton(graphics, tasksTabX, tabY, tasksTabW, tabH, tasksText, false,
        tasksTabHovered, 1);

    String leaderboardText = TranslationHelper.translate("gui.tab.leaderboard").getString();
    int leaderboardTabW = font.width(leaderboardText) + 12;
    int leaderboardTabX = tasksTabX + tasksTabW + tabSpacing;
    leaderboardTabHovered = mouseX >= leaderboardTabX && mouseX < leaderboardTabX + leaderboardTabW &&
        mouseY >= tabY && mouseY < tabY + tabH;
    drawTabButton(graphics, leaderboardTabX, tabY, leaderboardTabW, tabH, leaderboardText, false,
        leaderboardTabHovered, 2);

    // Tips is drawn as the active tab; mouseClicked has no branch for tipsTabHovered.
    String tipsText = TranslationHelper.translate("gui.tab.tips").getString();
    int tipsTabW = font.width(tipsText) + 12;
    int tipsTabX = leaderboardTabX + leaderboardTabW + tabSpacing;
    tipsTabHovered = mouseX >= tipsTabX && mouseX < tipsTabX + tipsTabW &&
        mouseY >= tabY && mouseY < tabY + tabH;
    drawTabButton(graphics, tipsTabX, tabY, tipsTabW, tabH, tipsText, true,
        tipsTabHovered, 3);

    // The BP badge is right-aligned 12px from the panel's right edge, with a 4px padded box and a
    // gold outline around the text.
    String bpText = formatBpAmount(bpBalance);
    int bpWidth = font.width(bpText);
    int bpX = guiLeft + GUI_WIDTH - bpWidth - 12;
    int bpY = headerY + 8;
    graphics.fill(bpX - 4, bpY - 2, bpX + bpWidth + 4, bpY + 10, color(40, 50, 70, 200));
    graphics.renderOutline(bpX - 4, bpY - 2, bpWidth + 8, 12, ACCENT_GOLD);
    graphics.drawString(font, bpText, bpX, bpY, ACCENT_GOLD, false);

    // Separator on the header's last row, using the same red/green sweep as the top stripe. It is
    // narrower, with alpha 150 ± 50 on a sine twice as fast, and has a diamond at its center.
    int sepY = headerY + headerH - 1;
    for (int i = 0; i < GUI_WIDTH - 12; i++) {
      float progress = (float) i / (GUI_WIDTH - 12);
      int r = (int) (100 + progress * 80);
      int g = (int) (160 - progress * 100);
      int alpha = 150 + (int) (50 * Math.sin(i * 0.1));
      graphics.fill(guiLeft + 6 + i, sepY, guiLeft + 7 + i, sepY + 1, color(r, g, 255, alpha));
    }
    drawDiamondGlow(graphics, guiLeft + GUI_WIDTH / 2, sepY, 4, ACCENT_CYAN, 80);
    drawDiamond(graphics, guiLeft + GUI_WIDTH / 2, sepY, 3, ACCENT_CYAN);
  }

  private void drawTipsContent(GuiGraphics graphics, int mouseX, int mouseY) {
    int contentX = guiLeft + CONTENT_X;
    int contentY = guiTop + CONTENT_Y;
    int contentW = CONTENT_W;
    int contentH = CONTENT_H;

    graphics.fill(contentX, contentY, contentX + contentW, contentY + contentH, SECTION_BG);
    graphics.renderOutline(contentX, contentY, contentW, contentH, BORDER_COLOR);

    String subtitle = TranslationHelper.translate("gui.tips.subtitle").getString();
    graphics.drawString(font, subtitle, contentX + 8, contentY + 8, TEXT_SECONDARY, false);

    // The viewport is the clipped scroll region: inset 8px, placed below the subtitle, and 38px
    // narrower than the box to leave room for the scrollbar column. With the fixed sizes it is
    // 322x162.
    int viewportX = contentX + 8;
    int viewportY = contentY + 24;
    int viewportW = contentW - 38;
    int viewportH = contentH - 32;

    // Maximum scroll is recomputed every frame from the measured content. For example, 324px of
    // content in a 162px viewport allows scrolling 162px.
    int totalHeight = calculateTotalContentHeight(viewportW);
    maxScrollOffset = Math.max(0, totalHeight - viewportH);
    clampScrollOffset();

    // The scissor clips sections moved partly out of the viewport; shifting the start Y by
    // scrollOffset is what scrolls them.
    graphics.enableScissor(viewportX, viewportY, viewportX + viewportW, viewportY + viewportH);
    int currentY = viewportY - scrollOffset;

    if (tipSections.isEmpty()) {
      graphics.drawString(font, TranslationHelper.translate("gui.tips.no_entries").getString(), viewportX, currentY, TEXT_DIM,
          false);
    } else {
      for (BattleTowerNetwork.TipSectionData section : tipSections) {
        // Each height comes from the same measurement used for totalHeight, so the drawn stack
        // matches maxScrollOffset.
        int sectionHeight = calculateSectionHeight(section, viewportW - 2);
        drawTipSection(graphics, section, viewportX, currentY, viewportW - 2, sectionHeight);
        currentY += sectionHeight + SECTION_SPACING;
      }
    }

    graphics.disableScissor();

    // Scroll column: the up button sits at the top, the down button 12px above the area's bottom,
    // and the track starts 14px down. With the fixed sizes the area spans 150px and the track is
    // 150 - 28 = 122px, leaving 2px gaps to each button.
    int scrollButtonX = contentX + contentW - 22;
    int scrollAreaTop = contentY + 24;
    int scrollAreaBottom = contentY + contentH - 20;
    int scrollAreaHeight = scrollAreaBottom - scrollAreaTop - 28;

    // Each arrow is enabled only when it can move further, and drawSmallButton reports hover only
    // for enabled buttons.
    scrollUpHovered = drawSmallButton(graphics, scrollButtonX, scrollAreaTop, 12, 12, "\u25b2", mouseX,
        mouseY, scrollOffset > 0);
    scrollDownHovered = drawSmallButton(graphics, scrollButtonX, scrollAreaBottom - 12, 12, 12, "\u25bc",
        mouseX, mouseY, scrollOffset < maxScrollOffset);

    scrollbarX = scrollButtonX + 1;
    scrollbarTrackY = scrollAreaTop + 14;
    scrollbarWidth = 10;
    scrollbarTrackHeight = Math.max(24, scrollAreaHeight);

    graphics.fill(scrollbarX, scrollbarTrackY, scrollbarX + scrollbarWidth,
        scrollbarTrackY + scrollbarTrackHeight, color(22, 28, 40, 255));
    graphics.renderOutline(scrollbarX, scrollbarTrackY, scrollbarWidth,
        scrollbarTrackHeight, color(65, 120, 90, 255));

    // Thumb height is the viewport's share of the content, at least 20px, and its top moves over
    // the track's free length in proportion to scrollOffset. Example: 162 of 324px visible on a
    // 122px track gives a 61px thumb, and scrolling halfway puts it 30px down.
    if (maxScrollOffset > 0) {
      float scrollPercentage = (float) scrollOffset / maxScrollOffset;
      scrollbarThumbHeight = Math.max(20, (int) (((float) viewportH / totalHeight) * scrollbarTrackHeight));
      scrollbarThumbY = scrollbarTrackY
          + (int) (scrollPercentage * (scrollbarTrackHeight - scrollbarThumbHeight));

      boolean thumbHovered = mouseX >= scrollbarX && mouseX < scrollbarX + scrollbarWidth
          && mouseY >= scrollbarThumbY && mouseY < scrollbarThumbY + scrollbarThumbHeight;
      int thumbColor = (thumbHovered || scrollbarDragging)
          ? color(70, 150, 105, 255) : color(56, 125, 90, 255);
      int thumbBorderColor = (thumbHovered || scrollbarDragging)
          ? color(110, 210, 150, 255) : color(85, 175, 125, 255);

      graphics.fill(scrollbarX, scrollbarThumbY, scrollbarX + scrollbarWidth,
          scrollbarThumbY + scrollbarThumbHeight, thumbColor);
      graphics.renderOutline(scrollbarX, scrollbarThumbY, scrollbarWidth, scrollbarThumbHeight, thumbBorderColor);
    } else {
      scrollbarThumbHeight = scrollbarTrackHeight;
      scrollbarThumbY = scrollbarTrackY;
      graphics.fill(scrollbarX, scrollbarThumbY, scrollbarX + scrollbarWidth,
          scrollbarThumbY + scrollbarThumbHeight, color(48, 90, 68, 255));
      graphics.renderOutline(scrollbarX, scrollbarThumbY, scrollbarWidth, scrollbarThumbHeight,
          color(78, 145, 108, 255));
    }
  }

  /**
   * Draws one section: a 16px title bar, then each tip wrapped and drawn from y + 20, with 10px
   * per row and 2px after each tip. These offsets must stay in step with calculateSectionHeight,
   * which reserves the same rows and gaps.
   */
  private void drawTipSection(GuiGraphics graphics, BattleTowerNetwork.TipSectionData section, int x, int y,
      int w, int h) {
    graphics.fill(x, y, x + w, y + h, color(18, 24, 40, 235));
    graphics.renderOutline(x, y, w, h, BORDER_COLOR);
    graphics.fill(x, y, x + w, y + 16, color(24, 32, 50, 255));
    graphics.drawString(font, resolveGuideText(section.title()), x + 6, y + 4, ACCENT_GREEN, false);

    int lineY = y + 20;
    int textWidth = w - 16;
    for (String rawLine : section.lines()) {
      // Inner width: 16px of side padding plus 8 more taken off the wrap budget, giving w - 24.
      // The text is drawn at x + 8.
      WrappedTipLine wrappedLine = wrapTipLine(resolveGuideText(rawLine), textWidth - 8);
      for (int i = 0; i < wrappedLine.bodyLines.size(); i++) {
        if (i == 0) {
          drawWrappedTipFirstLine(graphics, x + 8, lineY, wrappedLine.categoryLabel, wrappedLine.bodyLines.get(i));
        } else {
          // Continuation rows are indented by WRAP_PREFIX, whose width wrapTipLine already
          // deducted.
          graphics.drawString(font, WRAP_PREFIX + wrappedLine.bodyLines.get(i), x + 8, lineY, TEXT_PRIMARY, false);
        }
        lineY += LINE_HEIGHT;
      }
      lineY += 2;
    }
  }

  /**
   * Sums section heights with SECTION_SPACING between them and removes the trailing spacing. An
   * empty list measures one row, for the placeholder message.
   */
  private int calculateTotalContentHeight(int width) {
    if (tipSections.isEmpty())
      return LINE_HEIGHT;
    int totalHeight = 0;
    for (BattleTowerNetwork.TipSectionData section : tipSections)
      totalHeight += calculateSectionHeight(section, width - 2) + SECTION_SPACING;
    return Math.max(0, totalHeight - SECTION_SPACING);
  }

  /**
   * Height = 24 (title bar and top gap) + rows * 10 + 2 per gap between tips + 8 bottom margin.
   * Example: two tips wrapping to 2 and 1 rows give 24 + 30 + 2 + 8 = 64. The wrapper always
   * returns at least one row, so the max(1, …) count equals the rows drawn.
   */
  private int calculateSectionHeight(BattleTowerNetwork.TipSectionData section, int width) {
    int totalLines = 0;
    int textWidth = width - 16 - 8;
    for (String line : section.lines())
      totalLines += Math.max(1, wrapTipLine(resolveGuideText(line), textWidth).bodyLines.size());
    return 24 + totalLines * LINE_HEIGHT + Math.max(0, section.lines().size() - 1) * 2 + 8;
  }

  /**
   * Draws the first row piece by piece so the category label can take its own color: the bullet,
   * the label, a separating space only if body text follows, then the body.
   */
  private void drawWrappedTipFirstLine(GuiGraphics graphics, int x, int y, String categoryLabel, String bodyText) {
    int drawX = x;
    graphics.drawString(font, BULLET_PREFIX, drawX, y, TEXT_PRIMARY, false);
    drawX += font.width(BULLET_PREFIX);

    if (categoryLabel != null) {
      graphics.drawString(font, categoryLabel, drawX, y, getCategoryColor(categoryLabel), false);
      drawX += font.width(categoryLabel);
      if (!bodyText.isEmpty()) {
        graphics.drawString(font, " ", drawX, y, TEXT_PRIMARY, false);
        drawX += font.width(" ");
      }
    }

    if (!bodyText.isEmpty()) {
      graphics.drawString(font, bodyText, drawX, y, TEXT_PRIMARY, false);
    }
  }

  /**
   * Splits a tip into its category label and its wrapped body. The first row's budget loses the
   * bullet, the label and, when there is body text, a space; later rows lose only WRAP_PREFIX.
   * Both budgets are kept at 20px or more so very narrow widths still wrap.
   */
  private WrappedTipLine wrapTipLine(String line, int maxWidth) {
    String categoryLabel = getCategoryLabel(line);
    int firstLineWidth = maxWidth - font.width(BULLET_PREFIX);
    String remainingText = line == null ? "" : line.trim();

    if (categoryLabel != null) {
      // Cutting by length works because getCategoryLabel matched the label as a prefix of this
      // same trimmed text.
      remainingText = remainingText.substring(categoryLabel.length()).trim();
      firstLineWidth -= font.width(categoryLabel);
      if (!remainingText.isEmpty()) {
        firstLineWidth -= font.width(" ");
      }
    }

    // Item names are localized after the label is removed, so a leading item name in the body is
    // found even when the tip carries a category.
    remainingText = localizeGuideHoldItemPrefix(remainingText);

    int continuationWidth = maxWidth - font.width(WRAP_PREFIX);
    List<String> bodyLines = wrapTextWithWidths(remainingText,
        Math.max(20, firstLineWidth), Math.max(20, continuationWidth));
    return new WrappedTipLine(categoryLabel, bodyLines);
  }

  /**
   * Null gives an empty string. For a key with no translation entry, getString returns the key
   * itself, so the raw key is shown.
   */
  private String resolveGuideText(String text) {
    if (text == null) {
      return "";
    }
    if (!text.startsWith(CONFIG_TRANSLATION_PREFIX)) {
      return text;
    }
    String translationKey = text.substring(CONFIG_TRANSLATION_PREFIX.length());
    return Component.translatable(translationKey).getString();
  }

  /**
   * Returns the first matching category prefix, checking sustain, then damage, then utility. For
   * each it accepts the localized label and the English fallback, so English tip text is still
   * categorized under another language. The returned string is the one actually present in the
   * text, which wrapTipLine then cuts off.
   */
  private String getCategoryLabel(String line) {
    if (line == null) {
      return null;
    }
    String trimmed = line.trim();
    String sustainLabel = getGuideCategoryLabel("battletower.guide.category.sustain", "Sustain:");
    if (trimmed.startsWith(sustainLabel)) {
      return sustainLabel;
    }
    if (!"Sustain:".equals(sustainLabel) && trimmed.startsWith("Sustain:")) {
      return "Sustain:";
    }
    String damageLabel = getGuideCategoryLabel("battletower.guide.category.damage", "Damage:");
    if (trimmed.startsWith(damageLabel)) {
      return damageLabel;
    }
    if (!"Damage:".equals(damageLabel) && trimmed.startsWith("Damage:")) {
      return "Damage:";
    }
    String utilityLabel = getGuideCategoryLabel("battletower.guide.category.utility", "Utility:");
    if (trimmed.startsWith(utilityLabel)) {
      return utilityLabel;
    }
    if (!"Utility:".equals(utilityLabel) && trimmed.startsWith("Utility:")) {
      return "Utility:";
    }
    return null;
  }

  /**
   * Maps a label to its color by comparing it with both the localized and English forms; unknown
   * labels are drawn in the primary text color.
   */
  private int getCategoryColor(String categoryLabel) {
    if (matchesCategoryLabel(categoryLabel, "battletower.guide.category.sustain", "Sustain:")) {
      return ACCENT_GREEN;
    }
    if (matchesCategoryLabel(categoryLabel, "battletower.guide.category.damage", "Damage:")) {
      return ACCENT_RED;
    }
    if (matchesCategoryLabel(categoryLabel, "battletower.guide.category.utility", "Utility:")) {
      return ACCENT_GOLD;
    }
    return TEXT_PRIMARY;
  }

  private boolean matchesCategoryLabel(String actualLabel, String translationKey, String fallback) {
    if (actualLabel == null) {
      return false;
    }
    String localizedLabel = getGuideCategoryLabel(translationKey, fallback);
    return actualLabel.equals(localizedLabel) || actualLabel.equals(fallback);
  }

  /**
   * Vanilla translation returns the key unchanged when no entry exists, so equality with the key
   * means the entry is missing and the English fallback is used.
   */
  private String getGuideCategoryLabel(String translationKey, String fallback) {
    String translatedLabel = Component.translatable(translationKey).getString();
    return translatedLabel.equals(translationKey) ? fallback : translatedLabel;
  }

  /**
   * Replaces the text before the first ' - ' with the localized item name, so 'Leftovers - heals'
   * becomes the item's display name followed by ' - heals'. Blank text gives an empty string. Text
   * is returned unchanged when it has no separator after position 0, when the name is unmapped, or
   * when the name is already the localized one.
   */
  private String localizeGuideHoldItemPrefix(String text) {
    if (text == null || text.isBlank()) {
      return "";
    }
    int separatorIndex = text.indexOf(" - ");
    if (separatorIndex <= 0) {
      return text;
    }
    String rawItemName = text.substring(0, separatorIndex).trim();
    String localizedItemName = getLocalizedGuideHoldItemName(rawItemName);
    if (localizedItemName == null || localizedItemName.equals(rawItemName)) {
      return text;
    }
    return localizedItemName + text.substring(separatorIndex);
  }

  /**
   * Returns null when the name is not in the map and the English name when the item is
   * unregistered. Otherwise it returns the display name of a one-item stack.
   */
  private String getLocalizedGuideHoldItemName(String englishItemName) {
    String itemPath = GUIDE_HOLD_ITEM_PATHS.get(englishItemName);
    if (itemPath == null) {
      return null;
    }
    Item item = getGuideHoldItem(itemPath);
    if (item == Items.AIR) {
      return englishItemName;
    }
    return new ItemStack(item).getHoverName().getString();
  }

  /**
   * Tries the cobblemon namespace first and falls back to minecraft; AIR means neither registry
   * has the path.
   */
  private Item getGuideHoldItem(String itemPath) {
    Item cobblemonItem = getGuideHoldItem("cobblemon", itemPath);
    if (cobblemonItem != Items.AIR) {
      return cobblemonItem;
    }
    return getGuideHoldItem("minecraft", itemPath);
  }

  private Item getGuideHoldItem(String namespace, String itemPath) {
    // tryBuild yields null for an invalid location, so both an invalid location and an unknown id
    // map to AIR.
    ResourceLocation resourceLocation = ResourceLocation.tryBuild(namespace, itemPath);
    if (resourceLocation == null) {
      return Items.AIR;
    }
    return BuiltInRegistries.ITEM.getOptional(resourceLocation).orElse(Items.AIR);
  }

  /**
   * Wraps using one width for every row.
   */
  private List<String> wrapText(String text, int maxWidth) {
    return wrapTextWithWidths(text, maxWidth, maxWidth);
  }

  /**
   * Greedy word wrap: words are joined while the row fits, and a row is flushed when the next word
   * would overflow, after which the continuation width applies. Blank input gives one empty row,
   * so a blank tip still takes a line. Example with 6px characters and both widths 30: 'abc defgh'
   * gives 'abc' then 'defgh', since 'abc defgh' is 54px.
   */
  private List<String> wrapTextWithWidths(String text, int firstLineWidth, int continuationWidth) {
    List<String> lines = new ArrayList<>();
    if (text == null || text.isBlank()) {
      lines.add("");
      return lines;
    }

    // Splitting on runs of whitespace collapses repeated spaces and line breaks into single
    // separators.
    String[] words = text.trim().split("\\s+");
    StringBuilder currentLine = new StringBuilder();
    int currentMaxWidth = Math.max(1, firstLineWidth);

    for (String word : words) {
      String candidate = currentLine.isEmpty() ? word : currentLine + " " + word;
      if (font.width(candidate) <= currentMaxWidth) {
        currentLine.setLength(0);
        currentLine.append(candidate);
        continue;
      }

      if (!currentLine.isEmpty()) {
        lines.add(currentLine.toString());
        currentLine.setLength(0);
        currentMaxWidth = Math.max(1, continuationWidth);
      }

      if (font.width(word) <= currentMaxWidth) {
        currentLine.append(word);
        continue;
      }

      // Word is wider than a line: break it by characters
      StringBuilder brokenWord = new StringBuilder();
      // A word too wide even for an empty row is cut into pieces that each fit. When a character
      // overflows, the piece before it is flushed and a new piece starts with that character. With
      // 6px characters and width 30, 'abcdefghijk' gives 'abcde' and 'fghij' and leaves 'k' in
      // currentLine, where the next word may join it. A lone character wider than the limit is
      // kept, not dropped.
      for (int i = 0; i < word.length(); i++) {
        brokenWord.append(word.charAt(i));
        if (font.width(brokenWord.toString()) > currentMaxWidth) {
          brokenWord.setLength(brokenWord.length() - 1);
          if (!brokenWord.isEmpty()) {
            lines.add(brokenWord.toString());
          }
          brokenWord = new StringBuilder().append(word.charAt(i));
          currentMaxWidth = Math.max(1, continuationWidth);
        }
      }
      currentLine.append(brokenWord);
    }

    if (!currentLine.isEmpty()) {
      lines.add(currentLine.toString());
    }

    return lines;
  }

  /**
   * Keeps scrollOffset within 0..maxScrollOffset; with nothing to scroll this forces it to 0.
   */
  private void clampScrollOffset() {
    scrollOffset = Math.max(0, Math.min(scrollOffset, maxScrollOffset));
  }

  /**
   * Removes every colon from the translated stat label and trims it, so the label reads as a unit
   * after the number in formatBpAmount.
   */
  private String getBpUnitLabel() {
    String raw = TranslationHelper.translate("gui.stats.bp").getString();
    return raw.replace(":", "").trim();
  }

  private String formatBpAmount(int amount) {
    return amount + " " + getBpUnitLabel();
  }

  /**
   * The border uses the tab's accent when active, the highlight color when hovered, and the plain
   * border otherwise; an active tab also gets a 2px accent bar along its bottom. tabStyle picks
   * the accent and the text gradient, and any value other than 0 to 2 gets the green style.
   */
  private void drawTabButton(GuiGraphics graphics, int x, int y, int w, int h, String text, boolean active,
      boolean hovered, int tabStyle) {
    int bgColor = color(25, 30, 45, 255);
    graphics.fill(x, y, x + w, y + h, bgColor);
    int accentColor = switch (tabStyle) {
      case 0 -> ACCENT_PURPLE;
      case 1 -> ACCENT_RED;
      case 2 -> ACCENT_GOLD;
      default -> ACCENT_GREEN;
    };
    int borderColor = active ? accentColor : (hovered ? BORDER_HIGHLIGHT : BORDER_COLOR);
    graphics.renderOutline(x, y, w, h, borderColor);
    if (active)
      graphics.fill(x + 1, y + h - 2, x + w - 1, y + h, accentColor);
    // Centers an 8px-high glyph row; for h = 14 the text starts 3px down.
    int textY = y + (h - 8) / 2;
    int textWidth = font.width(text);
    int textX = x + (w - textWidth) / 2;
    drawGradientText(graphics, text, textX, textY, tabStyle, active || hovered);
  }

  /**
   * Draws each character separately in a color interpolated by position, with progress 0 at the
   * first character and 1 at the last. max(1, …) avoids dividing by zero for one-character text.
   * Example: style 2's last character is (255, 200, 80). When not bright, every channel is halved.
   */
  private void drawGradientText(GuiGraphics graphics, String text, int x, int y, int tabStyle, boolean bright) {
    int charX = x;
    for (int i = 0; i < text.length(); i++) {
      char c = text.charAt(i);
      float progress = (float) i / Math.max(1, text.length() - 1);

      int r, g, b;
      switch (tabStyle) {
        case 0 -> {
          r = (int) (80 + 60 * progress);
          g = (int) (140 - 60 * progress);
          b = 255;
        }
        case 1 -> {
          r = 255;
          g = (int) (80 + 60 * progress);
          b = (int) (80 - 35 * progress);
        }
        case 2 -> {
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

      if (!bright) {
        r /= 2;
        g /= 2;
        b /= 2;
      }

      graphics.drawString(font, String.valueOf(c), charX, y, color(r, g, b, 255), false);
      charX += font.width(String.valueOf(c));
    }
  }

  /**
   * Hover counts only for enabled buttons, so a disabled button never reports hover and
   * mouseClicked never acts on it. The returned flag is the button's only click state; render
   * stores it in closeHovered.
   */
  private boolean drawButton(GuiGraphics graphics, int x, int y, int w, int h, String text, int mouseX, int mouseY,
      boolean enabled) {
    boolean hovered = enabled && mouseX >= x && mouseX < x + w && mouseY >= y && mouseY < y + h;
    int bgColor = !enabled ? BattleTowerStyledButton.getButtonDisabled() : (hovered ? BTN_HOVER : BTN_BG);
    graphics.fill(x + 1, y + 1, x + w - 1, y + h - 1, bgColor);
    if (enabled)
      graphics.fill(x + 1, y + h - 3, x + w - 1, y + h - 1, BattleTowerStyledButton.darken(bgColor, 15));
    int borderColor = hovered ? BattleTowerStyledButton.getButtonBorderHover() : BattleTowerStyledButton.getButtonBorder();
    graphics.fill(x + 1, y, x + w - 1, y + 1, borderColor);
    graphics.fill(x + 1, y + h - 1, x + w - 1, y + h, BattleTowerStyledButton.darken(borderColor, 30));
    graphics.fill(x, y + 1, x + 1, y + h - 1, borderColor);
    graphics.fill(x + w - 1, y + 1, x + w, y + h - 1, BattleTowerStyledButton.darken(borderColor, 30));
    if (enabled)
      graphics.fill(x + 2, y + 1, x + w - 2, y + 2, BattleTowerStyledButton.lighten(bgColor, 20));
    int textColor = enabled ? BattleTowerStyledButton.getTextPrimary() : BattleTowerStyledButton.getTextDim();
    graphics.drawCenteredString(font, text, x + w / 2, y + (h - 8) / 2, textColor);
    return hovered;
  }

  /**
   * Works like drawButton but draws the border over the full outline and uses a thinner shading
   * strip; it is used for the 12x12 scroll arrows.
   */
  private boolean drawSmallButton(GuiGraphics graphics, int x, int y, int w, int h, String text, int mouseX, int mouseY,
      boolean enabled) {
    boolean hovered = enabled && mouseX >= x && mouseX < x + w && mouseY >= y && mouseY < y + h;
    int bgColor = !enabled ? BattleTowerStyledButton.getButtonDisabled() : (hovered ? BTN_HOVER : BTN_BG);
    graphics.fill(x + 1, y + 1, x + w - 1, y + h - 1, bgColor);
    if (enabled)
      graphics.fill(x + 1, y + h - 2, x + w - 1, y + h - 1, BattleTowerStyledButton.darken(bgColor, 12));
    int borderColor = hovered ? BattleTowerStyledButton.getButtonBorderHover() : BattleTowerStyledButton.getButtonBorder();
    graphics.fill(x, y, x + w, y + 1, borderColor);
    graphics.fill(x, y + h - 1, x + w, y + h, BattleTowerStyledButton.darken(borderColor, 25));
    graphics.fill(x, y, x + 1, y + h, borderColor);
    graphics.fill(x + w - 1, y, x + w, y + h, BattleTowerStyledButton.darken(borderColor, 25));
    int textColor = enabled ? BattleTowerStyledButton.getTextPrimary() : BattleTowerStyledButton.getTextDim();
    graphics.drawCenteredString(font, text, x + w / 2, y + (h - 8) / 2, textColor);
    return hovered;
  }

  /**
   * Fills a diamond from horizontal rows of width 2i + 1, drawn from the top tip down to the
   * middle and from the bottom tip up. Size 2 gives rows of 1, 3, 5, 3 and 1 pixels, with the
   * middle row drawn twice.
   */
  private void drawDiamond(GuiGraphics graphics, int centerX, int centerY, int size, int color) {
    for (int i = 0; i <= size; i++) {
      graphics.fill(centerX - i, centerY - size + i, centerX + i + 1, centerY - size + i + 1, color);
    }
    for (int i = 0; i <= size; i++) {
      graphics.fill(centerX - i, centerY + size - i, centerX + i + 1, centerY + size - i + 1, color);
    }
  }

  /**
   * Stacks translucent diamonds from glowSize down to 1, each layer's alpha proportional to its
   * size and divided by 3. For glowSize 3 and maxAlpha 60 the alphas are 20, 13 and 6, and the
   * overlapping layers build up toward the center. The mask replaces the color's own alpha byte.
   */
  private void drawDiamondGlow(GuiGraphics graphics, int centerX, int centerY, int glowSize, int color,
      int maxAlpha) {
    for (int g = glowSize; g > 0; g--) {
      int alpha = (maxAlpha * g / glowSize) / 3;
      int glowColor = (color & 0x00FFFFFF) | (alpha << 24);
      for (int i = 0; i <= g; i++) {
        graphics.fill(centerX - i, centerY - g + i, centerX + i + 1, centerY - g + i + 1, glowColor);
      }
      for (int i = 0; i <= g; i++) {
        graphics.fill(centerX - i, centerY + g - i, centerX + i + 1, centerY + g - i + 1, glowColor);
      }
    }
  }

  /**
   * Left clicks are checked in a fixed order: a press on the scrollbar thumb starts a drag first,
   * then come the tabs, scroll arrows and close button, each tested with hover flags from the last
   * render. Other buttons and clicks that hit nothing fall through to the base screen.
   */
  @Override
  public boolean mouseClicked(double mouseX, double mouseY, int button) {
    if (button == 0) {
      if (maxScrollOffset > 0 && mouseX >= scrollbarX && mouseX < scrollbarX + scrollbarWidth
          && mouseY >= scrollbarThumbY && mouseY < scrollbarThumbY + scrollbarThumbHeight) {
        scrollbarDragging = true;
        scrollbarDragStartY = (int) mouseY;
        scrollbarDragStartOffset = scrollOffset;
        return true;
      }

      if (towerTabHovered) {
        playClickSound();
        BattleTowerClient.openBattleTowerScreen(blockPos);
        return true;
      }

      if (tasksTabHovered) {
        playClickSound();
        BattleTowerClient.openBattleTowerTasksScreen(blockPos);
        return true;
      }

      if (leaderboardTabHovered) {
        playClickSound();
        Minecraft.getInstance().setScreen(new LeaderboardScreen(blockPos, bpBalance));
        return true;
      }

      if (scrollUpHovered && scrollOffset > 0) {
        playClickSound();
        // Each arrow click steps 24px (two rows plus 4) and is clamped at the ends.
        scrollOffset = Math.max(0, scrollOffset - (LINE_HEIGHT * 2 + 4));
        return true;
      }

      if (scrollDownHovered && scrollOffset < maxScrollOffset) {
        playClickSound();
        scrollOffset = Math.min(maxScrollOffset, scrollOffset + LINE_HEIGHT * 2 + 4);
        return true;
      }

      if (closeHovered) {
        playClickSound();
        onClose();
        return true;
      }
    }
    return super.mouseClicked(mouseX, mouseY, button);
  }

  /**
   * Turns the total cursor travel since the press into scroll distance in proportion to the
   * track's free length. Example: a 61px thumb on a 122px track leaves 61px of travel for 162px of
   * scroll, so dragging 30px down adds 79px (30 / 61 * 162, truncated). A free length of zero
   * leaves the offset unchanged and avoids a division by zero.
   */
  @Override
  public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
    if (scrollbarDragging && button == 0 && maxScrollOffset > 0) {
      int dragDistance = (int) mouseY - scrollbarDragStartY;
      int maxScrollableDistance = scrollbarTrackHeight - scrollbarThumbHeight;
      if (maxScrollableDistance > 0) {
        float scrollPercentage = (float) dragDistance / maxScrollableDistance;
        int newOffset = scrollbarDragStartOffset + (int) (scrollPercentage * maxScrollOffset);
        scrollOffset = Math.max(0, Math.min(maxScrollOffset, newOffset));
      }
      return true;
    }
    return super.mouseDragged(mouseX, mouseY, button, dragX, dragY);
  }

  /**
   * A left release ends a drag wherever the cursor is.
   */
  @Override
  public boolean mouseReleased(double mouseX, double mouseY, int button) {
    if (button == 0 && scrollbarDragging) {
      scrollbarDragging = false;
      return true;
    }
    return super.mouseReleased(mouseX, mouseY, button);
  }

  /**
   * The wheel over the content box scrolls 18px per event, upward for positive scrollY. Elsewhere,
   * or when there is nothing to scroll, the event goes to the base screen.
   */
  @Override
  public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
    int contentX = guiLeft + CONTENT_X;
    int contentY = guiTop + CONTENT_Y;
    if (mouseX >= contentX && mouseX < contentX + CONTENT_W && mouseY >= contentY && mouseY < contentY + CONTENT_H
        && maxScrollOffset > 0) {
      int delta = scrollY > 0 ? -18 : 18;
      scrollOffset = Math.max(0, Math.min(maxScrollOffset, scrollOffset + delta));
      return true;
    }
    return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
  }

  /**
   * Plays the vanilla UI click at normal pitch.
   */
  private void playClickSound() {
    Minecraft.getInstance().getSoundManager().play(SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK, 1.0F));
  }

  /**
   * Empty body; the only backdrop is the translucent fill at the start of render.
   */
  @Override
  public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
  }

  /**
   * Returning false keeps a single-player world running while the screen is open.
   */
  @Override
  public boolean isPauseScreen() {
    return false;
  }

  /**
   * Packs the channels into one ARGB int with alpha highest; for example, color(0, 0, 0, 180) is
   * 0xB4000000. Channels are not masked, so each must stay within 0 to 255.
   */
  private static int color(int r, int g, int b, int a) {
    return (a << 24) | (r << 16) | (g << 8) | b;
  }
}

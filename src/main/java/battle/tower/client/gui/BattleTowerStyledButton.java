/*
 * Holds the Battle Tower button colours behind getters and derives shades from them. darken and
 * lighten both go through shift, which moves the red, green and blue channels by the same amount
 * and clamps each one to 0..255.
 */
package battle.tower.client.gui;

/**
 * Shared button palette of the Battle Tower screens. Colours are ARGB ints, alpha in the top byte,
 * as GuiGraphics fill and drawString expect.
 */
public final class BattleTowerStyledButton {

    private static final int BUTTON_BG = 0xFF232D46;
    private static final int BUTTON_HOVER = 0xFF37466E;
    private static final int BUTTON_DISABLED = 0xFF1E2028;
    private static final int BUTTON_BORDER = 0xFF503C78;
    private static final int BUTTON_BORDER_HOVER = 0xFF9664FF;
    private static final int TEXT_PRIMARY = 0xFFF0FAFF;
    private static final int TEXT_DIM = 0xFF788CB4;

    private BattleTowerStyledButton() {
    }

    public static int getButtonBg() {
        return BUTTON_BG;
    }

    public static int getButtonHover() {
        return BUTTON_HOVER;
    }

    public static int getButtonDisabled() {
        return BUTTON_DISABLED;
    }

    public static int getButtonBorder() {
        return BUTTON_BORDER;
    }

    public static int getButtonBorderHover() {
        return BUTTON_BORDER_HOVER;
    }

    public static int getTextPrimary() {
        return TEXT_PRIMARY;
    }

    public static int getTextDim() {
        return TEXT_DIM;
    }

    /**
     * Lowers each colour channel by amount, stopping at 0; alpha is kept.
     */
    public static int darken(int color, int amount) {
        return shift(color, -amount);
    }

    /**
     * Raises each colour channel by amount, stopping at 255; alpha is kept.
     */
    public static int lighten(int color, int amount) {
        return shift(color, amount);
    }

    private static int shift(int color, int delta) {
        // Each channel is masked to 8 bits before the delta is added, so the sign of the packed
        // int does not leak in. darken(0xFF232D46, 15) gives the channels 0x14, 0x1E and 0x37,
        // which is 0xFF141E37.
        int r = Math.max(0, Math.min(255, ((color >> 16) & 0xFF) + delta));
        int g = Math.max(0, Math.min(255, ((color >> 8) & 0xFF) + delta));
        int b = Math.max(0, Math.min(255, (color & 0xFF) + delta));
        // Alpha is taken from the input unchanged. Clamping keeps each channel inside its 8 bits,
        // so none spills into its neighbour.
        return (color & 0xFF000000) | (r << 16) | (g << 8) | b;
    }
}

/*
 * Four fixed palettes, each giving text, background, pressed-state and highlight colours for
 * drawing the GUI, plus one black outline shared by all of them.
 */
package uk.co.zenmezo.ac.mixedgui;

import android.graphics.Color;

/**
 * Set of color schemes
 */
public enum ColorScheme {
    YELLOW_ON_ORANGE(Color.rgb(204, 85, 0), Color.rgb(255, 128, 0), Color.rgb(204, 85, 0), Color.rgb(255, 128, 0), Color.YELLOW, Color.BLACK),
    ORANGE_ON_BLACK(Color.DKGRAY, Color.BLACK, Color.DKGRAY, Color.BLACK, Color.rgb(255, 125, 0), Color.rgb(64, 64, 0)),
    YELLOW_ON_RED(Color.RED, Color.rgb(200, 32, 32), Color.RED, Color.rgb(200, 32, 32), Color.YELLOW, Color.MAGENTA),
    BLACK_ON_WHITE(Color.WHITE, Color.LTGRAY, Color.WHITE, Color.LTGRAY, Color.BLACK,Color.DKGRAY);

    /**
     * Initialised at declaration rather than through the constructor, so every constant gets the
     * same black outline whatever its arguments.
     */
    public final int outlineColor = Color.BLACK;
    public final int textColor;
    public final int backgroundColor;
    public final int pressedTextColor;
    public final int pressedBackgroundColor;
    public final int highlightColor;
    public final int highlightBackgroundColor;

    /**
     * Arguments pair up as text and background for normal state, then for pressed state, then
     * highlight and its background. YELLOW_ON_ORANGE passes (204,85,0) text on (255,128,0)
     * background for both states.
     */
    ColorScheme(int textColor, int backgroundColor,
                int pressedTextColor, int pressedBackgroundColor,
                int highlightColor, int highlightBackgroundColor) {
        this.textColor = textColor;
        this.backgroundColor = backgroundColor;
        this.pressedTextColor = pressedTextColor;
        this.pressedBackgroundColor = pressedBackgroundColor;
        this.highlightColor = highlightColor;
        this.highlightBackgroundColor = highlightBackgroundColor;
    }
}

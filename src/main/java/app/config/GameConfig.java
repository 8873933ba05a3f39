/*
 * Static values read by the speech box, the loading text and the layout code. frameTable is the
 * same array object as waveTable, so a change to one shows in the other. signColor equals the text
 * colour of sign 0.
 */
package app.config;

import app.text.SystemFont;

/** Fixed layout and text settings. */
public final class GameConfig {

	/** The speech box's text colour, the one of sign 0. */
	public static int signColor = 0xF5F5D0;

	/** Outline and text colour of each speech sign: 0 plain, 1 red, 2 green, 3 blue, 4 yellow, 5 orange, 6 purple, 7 white. */
	static final int[][] signColors = {{0x552D10, 0xF5F5D0}, {0x400000, 0xFF3C3C}, {0x003000, 0x50FF50}, {0x002050, 0x50A0FF},
			{0x403000, 0xFFE040}, {0x402000, 0xFF9A30}, {0x300040, 0xD070FF}, {0x404040, 0xFFFFFF}};

	/** Line step of the speech box's system-font text: three lines fill its 51-pixel panel. */
	public static int lineHeight = 17;

	/** The outline colour of a speech sign (sign 0 for an unknown one). */
	public static int getSignFrame(int sign) {
		// An index outside the table falls back to row 0. Example: sign 9 gives 0x552D10, and
		// getSignMask(9) gives 0xF5F5D0.
		return signColors[sign >= 0 && sign < signColors.length ? sign : 0][0];
	}

	/** The text colour of a speech sign (sign 0 for an unknown one). */
	public static int getSignMask(int sign) {
		return signColors[sign >= 0 && sign < signColors.length ? sign : 0][1];
	}

	/** Pixels from one loading-text character to the next. */
	public static int charSpacing = 20;

	/**
	 * Heights of the loading text above the bottom edge: a bump that runs through the seven
	 * characters; the counters that index it wrap to 7.
	 */
	public static int[] waveTable = { 8, 8, 8, 8, 8, 8, 8, 8, 12, 16, 19, 20, 19, 16, 12, 8, 8, 8, 8, 8, 8, 8 };

	/** The frame cycle of the level loader (only its length is used). */
	public static int[] frameTable = waveTable;

	/** The system font, the fallback while GameCanvas.font is unset. */
	public static SystemFont defaultFont = new SystemFont(16);

	/** How far an anchor-3 rectangle's centre is moved down. */
	public static int anchorOffsetY = 0;
}

/*
 * Static helpers shared by the screens: asset and image loading, two random generators, a
 * length-prefixed binary format for arrays, box and direction math in pixels and 8-bit fixed
 * point, and text drawing. The text helpers fall back to the platform font while GameCanvas.font
 * is null. The story page is driven through shared static fields: loadStoryPage starts a page,
 * updateStory types one character per call, and drawStory paints what has been typed.
 * loadStoryPage must run before drawStory, because it is what fills storyPos.
 */
package app;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import app.scene.StoryScene;
import app.config.GameConfig;
import app.text.SystemFont;

import platform.ui.core.Platform;
import platform.ui.graphics.Graphics;
import platform.ui.graphics.Image;

/** Helpers shared by the screens: images from the assets. */
public final class GameUtil {

	/** Reads a whole asset, or returns null when it can't be read. */
	public static byte[] readAsset(String path) {
		// Platform.init runs first because the asset manager is reached through Platform.context.
		// Any failure, a missing file included, is caught below and becomes null, and
		// try-with-resources closes the stream either way.
		Platform.init();
		try (InputStream in = Platform.context.getAssets().open(path)) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			// Copies in 8 KB chunks until read returns -1 at the end of the stream, so an asset of
			// any size is read whole.
			for (int n; (n = in.read(buffer)) > 0;) {
				out.write(buffer, 0, n);
			}
			return out.toByteArray();
		} catch (Exception e) {
			System.out.println("missing asset " + path);
			return null;
		}
	}

	/** Loads assets/&lt;name&gt;.png, or returns null when it is missing. */
	public static Image loadImage(String name) {
		byte[] data = readAsset(name + ".png");
		return data == null ? null : Image.createImage(data, data.length);
	}

	private static final Random random = new Random();

	/** A random int from min to max, both included. */
	public static int randomInt(int min, int max) {
		if (max <= min) {
			return min;
		}
		// Example: randomInt(3, 5) is 3 + nextInt(3), giving 3, 4 or 5. A max at or below min
		// returns min.
		return min + random.nextInt(max - min + 1);
	}

	/** Draws outlined text in the game font; anchor bits as BitmapFont (1 centre, 8 right, 32 bottom). */
	public static void drawText(Graphics g, String text, int x, int y, int anchor, int color, int outline) {
		// With no game font the platform font draws plain text in the colour, and the outline
		// colour is not used.
		if (GameCanvas.font != null) {
			GameCanvas.font.drawTextFull(g, text, x, y, anchor, color, outline, (byte) 1);
		} else {
			g.setColor(color);
			g.drawString(text, x, y, anchor);
		}
	}

	/** Fills a rectangle with an ARGB colour (alpha blended). */
	public static void fillRect(Graphics g, int x, int y, int w, int h, int argb) {
		g.fillRect(x, y, w, h, argb);
	}

	/** Splits text at every occurrence of the separator (empty pieces kept). */
	public static String[] split(String text, String separator) {
		Vector parts = new Vector();
		int start = 0;
		// Each match adds the text before it and moves start past the separator. Example:
		// split("a||b", "|") gives "a", "", "b"; text without the separator gives a one-element
		// array.
		for (int at; (at = text.indexOf(separator, start)) >= 0; start = at + separator.length()) {
			parts.addElement(text.substring(start, at));
		}
		parts.addElement(text.substring(start));
		String[] result = new String[parts.size()];
		parts.copyInto(result);
		return result;
	}

	/** Writes a short array: int length (-1 for null), then the values. */
	public static void write(short[] values, DataOutputStream out) throws IOException {
		// Every writer here puts an int length first, with -1 for null, and its reader turns any
		// negative length back into null. Reads must run in the same order as the writes.
		if (values == null) {
			out.writeInt(-1);
			return;
		}
		out.writeInt(values.length);
		for (int i = 0; i < values.length; i++) {
			out.writeShort(values[i]);
		}
	}

	/** Reads what write(short[]) wrote. */
	public static short[] readShortArray(DataInputStream in) throws IOException {
		int n = in.readInt();
		if (n < 0) {
			return null;
		}
		short[] values = new short[n];
		for (int i = 0; i < n; i++) {
			values[i] = in.readShort();
		}
		return values;
	}

	/** Writes an int array: int length (-1 for null), then the values (an item's attributes too: full ints, since attrs[3] holds the item key). */
	public static void write(int[] values, DataOutputStream out) throws IOException {
		if (values == null) {
			out.writeInt(-1);
			return;
		}
		out.writeInt(values.length);
		for (int i = 0; i < values.length; i++) {
			out.writeInt(values[i]);
		}
	}

	/** Reads what write(int[]) wrote. */
	public static int[] readIntArray(DataInputStream in) throws IOException {
		int n = in.readInt();
		if (n < 0) {
			return null;
		}
		int[] values = new int[n];
		for (int i = 0; i < n; i++) {
			values[i] = in.readInt();
		}
		return values;
	}

	/** Writes an int table: int rows (-1 for null), then each row as write(int[]). */
	public static void write(int[][] table, DataOutputStream out) throws IOException {
		if (table == null) {
			out.writeInt(-1);
			return;
		}
		out.writeInt(table.length);
		for (int i = 0; i < table.length; i++) {
			// Each row goes through write(int[]), so a null row is stored as -1 and read back as
			// null.
			write(table[i], out);
		}
	}

	/** Reads what write(int[][]) wrote. */
	public static int[][] readIntTable(DataInputStream in) throws IOException {
		int n = in.readInt();
		if (n < 0) {
			return null;
		}
		int[][] table = new int[n][];
		for (int i = 0; i < n; i++) {
			table[i] = readIntArray(in);
		}
		return table;
	}

	/** Writes a byte block: int length (-1 for null), then the bytes. */
	public static void write(byte[] data, DataOutputStream out) throws IOException {
		if (data == null) {
			out.writeInt(-1);
			return;
		}
		out.writeInt(data.length);
		out.write(data);
	}

	/** Reads what write(byte[]) wrote (the saved extra data). */
	public static byte[] readExtraData(DataInputStream in) throws IOException {
		int n = in.readInt();
		if (n < 0) {
			return null;
		}
		byte[] data = new byte[n];
		// readFully waits for all n bytes and throws EOFException if the stream ends first.
		in.readFully(data);
		return data;
	}

	public static int abs(int value) {
		// Integer.MIN_VALUE comes back negative, because its negation overflows to itself.
		return value < 0 ? -value : value;
	}

	/** A random int from min (included) to max (excluded). */
	public static int random(int min, int max) {
		// Example: random(3, 5) is 3 + nextInt(2), giving 3 or 4.
		return max <= min ? min : min + RANDOM.nextInt(max - min);
	}

	private static final Random RANDOM = new Random();

	/** Big-endian short from two bytes. */
	public static short readShort(byte hi, byte lo) {
		// lo is masked to 0..255 so that its sign bits don't cover hi. Example: hi 0x12 and lo
		// (byte) 0xFE give 0x12FE.
		return (short) ((hi << 8) | (lo & 0xFF));
	}

	/** base to the power exp (exp >= 0). */
	public static int pow(int base, int exp) {
		int r = 1;
		for (int i = 0; i < exp; i++) {
			r *= base;
		}
		return r;
	}

	/** Do two boxes {left, top, right, bottom} overlap? */
	public static boolean intersects(short[] a, short[] b) {
		// The comparisons are strict, so boxes that only touch count as apart. Example:
		// {0,0,10,10} and {10,0,20,10} fail b[0] < a[2].
		return a[0] < b[2] && b[0] < a[2] && a[1] < b[3] && b[1] < a[3];
	}

	/** Moves a box {left, top, right, bottom} by (dx, dy). */
	public static void offsetBounds(short[] box, int dx, int dy) {
		// Each compound assignment casts back to short, so a coordinate that passes 32767 wraps.
		box[0] += dx;
		box[1] += dy;
		box[2] += dx;
		box[3] += dy;
	}

	/** Integer length of the vector (dx, dy) in pixels. */
	public static int distance(int dx, int dy) {
		// The squares are taken in double so that large offsets can't overflow int. The root is
		// truncated: (3, 4) gives 5 and (1, 1) gives 1.
		return (int) Math.sqrt((double) dx * dx + (double) dy * dy);
	}

	/** Nothing to set up: distance needs no table. */
	public static void prepareDistance() {
	}

	/**
	 * Is (px, py) inside the 90-degree view cone that opens from (x, y) toward angle (0..255 a full
	 * turn; 0 right, 64 down, 128 left, 192 up) and no farther than 160 px?
	 */
	public static boolean inSight(int angle, int x, int y, int px, int py) {
		int dx = px - x;
		int dy = py - y;
		if (distance(dx, dy) > 160) {
			return false;
		}
		// atan2 gives -PI..PI, which is scaled to -128..128 and wrapped to 0..255 by the mask.
		// Example: straight down (dx 0, dy 10) gives 64.
		int a = (int) Math.round(Math.atan2(dy, dx) * 128 / Math.PI) & 0xFF;
		// The difference is wrapped to -128..127 before its size is taken, so directions on either
		// side of 0 compare correctly. Example: a 250 against angle 10 gives |112 - 128| = 16,
		// inside the limit of 32, which is half the cone.
		int diff = Math.abs(((a - angle + 128) & 0xFF) - 128);
		return diff <= 32;
	}

	/**
	 * Moves the sprite up to step pixels toward (x, y) (x, y in 8-bit fixed point like posX) and
	 * returns true once it is there.
	 */
	public static boolean moveToward(app.player.Sprite sprite, int x, int y, int step) {
		// The offsets are turned into whole pixels, so distance and step are in pixels while posX
		// and posY stay in fixed point.
		int dx = (x - sprite.posX) >> 8;
		int dy = (y - sprite.posY) >> 8;
		int d = distance(dx, dy);
		// Within step pixels the sprite snaps to the exact target, which also keeps a zero
		// distance out of the division below.
		if (d <= step) {
			sprite.posX = x;
			sprite.posY = y;
			return true;
		}
		// The step is split along the direction in fixed point. Example: dx 30 and dy 40 px give d
		// 50; a step of 5 moves posX by (30 * 5 << 8) / 50 = 768 (3 px) and posY by 1024 (4 px).
		sprite.posX += (dx * step << 8) / d;
		sprite.posY += (dy * step << 8) / d;
		return false;
	}

	/** Rows of the digit sheet (GameCanvas.numberFont) for damage numbers: plain, glowing, critical, fading. */
	public static int normalFont = 0, glowFont = 1, critFont = 2, fadeFont = 0;

	/** Advance of one damage digit and height of a text line, in pixels. */
	public static int charWidth = 10, fontHeight = 12;

	/** Draws one digit from row font of the digit sheet at (x, y) with a J2ME anchor (3 centres it). */
	public static void drawChar(platform.ui.graphics.Graphics g, int font, char c, int x, int y, int anchor) {
		com.game.text.GlyphRenderer digits = GameCanvas.numberFont;
		if (digits == null || digits.sheet == null) {
			// Without the digit sheet, the digit goes to the platform drawString with the anchor
			// unchanged.
			g.drawString(String.valueOf(c), x, y, anchor);
			return;
		}
		int w = digits.getCellWidth();
		int h = digits.getCellHeight();
		// The anchor is applied by hand because the sheet draws from the top-left: bits 1 and 8
		// move x, bits 2 and 32 move y. Example: anchor 3 with a 10x12 cell at (100, 50) draws at
		// (95, 44).
		if ((anchor & 1) != 0) {
			x -= w / 2;
		} else if ((anchor & 8) != 0) {
			x -= w;
		}
		if ((anchor & 2) != 0) {
			y -= h / 2;
		} else if ((anchor & 32) != 0) {
			y -= h;
		}
		// Here font picks the row of the sheet, such as normalFont or critFont.
		digits.drawString(g, String.valueOf(c), x, y, font);
	}

	/** Draws text in the game font with a colour and an outline colour. */
	public static void drawString(platform.ui.graphics.Graphics g, String text, int x, int y, int anchor, int color, int outline) {
		drawString(g, GameCanvas.font, 1, text, x, y, anchor, color, outline);
	}

	/** Draws text in the given font and mode with a colour and an outline colour. */
	public static void drawString(platform.ui.graphics.Graphics g, com.game.text.BitmapFont font, int mode, String text, int x, int y, int anchor, int color, int outline) {
		if (font == null) {
			g.setColor(color);
			g.drawString(text, x, y, anchor);
			return;
		}
		font.drawTextFull(g, text, x, y, anchor, color, outline, (byte) mode);
	}

	/** Lets go of every key pressed this frame, so a panel's key acts on one frame only. */
	public static void releaseAll() {
		// Only the pressed-this-frame bits are cleared. Held bits stay, so isKeyDown still reports
		// a key that is kept down.
		app.input.Input.clear();
	}

	/** Seeds the random numbers, so a saved seed repeats them. */
	public static void setSeed(long seed) {
		// This reseeds only random, which randomInt uses; random(min, max) draws from RANDOM and
		// is not affected.
		random.setSeed(seed);
	}

	/** The story page being typed: its text ('|' breaks lines), characters shown, position x, y. */
	public static String storyText;

	public static int storyCursor;

	/**
	 * A two-element {x, y}, set only by loadStoryPage, at the same time as storyText.
	 */
	public static int[] storyPos;

	/** The next story page (0..2; 3 after the last) and whether the shown page has ended. */
	public static int storyPage;

	public static boolean pageDone;

	/** Frames a typed-out page stays before it ends. */
	static int storyHold;

	/** Starts the next page of StoryScene's lines at its position. */
	public static void loadStoryPage() {
		int page = Math.min(storyPage, StoryScene.storyLines.length - 1);
		storyText = StoryScene.storyLines[page];
		int[] at = StoryScene.storyPositions[page];
		// Entries 1 and 2 of a storyPositions row are x and y; entry 0 is not read here.
		storyPos = new int[] { at[1], at[2] };
		storyCursor = 0;
		storyHold = 0;
		pageDone = false;
		storyPage++;
	}

	/** Types one more character; a page ends 20 frames after its last one. */
	public static void updateStory() {
		// Returns at once before the first loadStoryPage and after the page has ended, so it can
		// be called every frame.
		if (storyText == null || pageDone) {
			return;
		}
		// storyHold only counts once every character is shown. pageDone turns true on the 21st
		// call after that, when storyHold reaches 21.
		if (storyCursor < storyText.length()) {
			storyCursor++;
		} else if (++storyHold > 20) {
			pageDone = true;
		}
	}

	/** Draws the typed part of the page into the frame, one line per '|'. */
	public static void drawStory() {
		if (storyText == null) {
			return;
		}
		// Only the first storyCursor characters are split, so a '|' becomes a line break as soon
		// as it is typed.
		String[] lines = split(storyText.substring(0, storyCursor), "|");
		// Lines are the font height plus 6 apart, or 20 pixels when there is no game font.
		int lineHeight = GameCanvas.font != null ? GameCanvas.font.getFontHeight() + 6 : 20;
		for (int i = 0; i < lines.length; i++) {
			drawText(GameCanvas.instance.graphics, lines[i], storyPos[0], storyPos[1] + i * lineHeight, 0, 0xF5F7D0, 0x444444);
		}
	}

	/** The direction of dx, dy in degrees, 0 to 359 (0 right, 90 down). */
	public static int angleOf(int dx, int dy) {
		int angle = (int) Math.round(Math.toDegrees(Math.atan2(dy, dx)));
		// atan2 in degrees runs -180..180, and negative results gain 360. Example: straight up (0,
		// -5) gives 270, and -180 becomes 180.
		return angle < 0 ? angle + 360 : angle;
	}

	/** The x part of a step of the given length in the given direction. */
	public static int xStep(int length, int angle) {
		return (int) Math.round(length * Math.cos(Math.toRadians(angle)));
	}

	/** The y part of a step of the given length in the given direction. */
	public static int yStep(int length, int angle) {
		return (int) Math.round(length * Math.sin(Math.toRadians(angle)));
	}

	/** Breaks text into lines no wider than 560 pixels in the font, and at every '|'. */
	public static String[] wrapLines(String text, SystemFont font) {
		Vector lines = new Vector();
		String[] parts = split(text, "|");
		for (int i = 0; i < parts.length; i++) {
			String rest = parts[i];
			// Empty pieces add no line, so "a||b" wraps to two lines, not three.
			while (rest.length() > 0) {
				int n = 1;
				// A line always takes at least one character, even one wider than 560. It then
				// grows while the next longer prefix still fits.
				while (n < rest.length() && font.stringWidth(rest.substring(0, n + 1)) <= 560) {
					n++;
				}
				lines.addElement(rest.substring(0, n));
				rest = rest.substring(n);
			}
		}
		String[] result = new String[lines.size()];
		lines.copyInto(result);
		return result;
	}

	/** Draws lines centred on x, one font height apart from y down, into the frame. */
	public static void drawLabels(String[] lines, int x, int y) {
		if (lines == null) {
			return;
		}
		// Unlike drawStory, these lines are exactly one font height apart, using the system font's
		// height until GameCanvas.font exists.
		int height = GameCanvas.font != null ? GameCanvas.font.getFontHeight() : GameConfig.defaultFont.getHeight();
		for (int i = 0; i < lines.length; i++) {
			drawText(GameCanvas.instance.graphics, lines[i], x, y + i * height, 1, 0xF5F7D0, 0x444444);
		}
	}
}

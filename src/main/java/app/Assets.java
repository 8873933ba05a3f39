/*
 * Loads the game's binary data tables into static fields that the rest of the game reads by index.
 * The boot loader calls loadFonts, loadSprites, loadMaps and loadText once, and loadLevel runs per
 * level. Each loader opens one resource through ResourceLoader, reads its fields in the file's
 * fixed order and closes it. Every table is a count followed by its entries (readShorts,
 * readStrings). A failing read prints its stack trace and leaves the tables filled up to that
 * point. Several names point at one shared array, so readers must never assign to an alias alone.
 */
package app;

import java.io.DataInputStream;
import java.io.IOException;

import com.app.map.CardSprite;
import com.engine.sprite.AnimData;
import com.engine.sprite.AnimationData;
import com.game.resource.ResourceLoader;
import com.game.text.GlyphRenderer;

/** The game's shared data tables, loaded at boot and per level. */
public final class Assets {

	/** Speaker labels, by a sprite's nameIndex, put before its speech. */
	public static String[] nameLabels;

	/** Animation ids of the speech box's portraits: slot 0 left, slot 1 right (2 and 3 spare). */
	public static short animSlot0;
	public static short animSlot1;
	public static short animSlot2;
	public static short animSlot3;

	/** The loaded animations, by animation id. */
	public static AnimData[] animations;

	/** The full-screen dialogs, by DialogBox.dialogIndex: text, layout and sign texts. */
	public static String[] dialogTexts;
	public static short[][] dialogLayouts;
	public static String[][] dialogSigns;

	/** Number of animation ids (animation.bin entries). */
	public static int totalCount;

	/** The id of the default animation. */
	public static short defaultId;

	/** The emote animations over actors' heads. */
	public static short emoteAnim = -1;
	public static short emoteAltAnim = -1;

	/** Every loaded animation by id; the other names are views of this one table. */
	public static AnimData[] animData = new AnimData[0];
	/**
	 * These aliases stay views only because loadSprites reassigns them all together; giving one
	 * name a new array on its own would split it from the rest.
	 */
	public static AnimData[] images = animData;
	public static AnimData[] sheets = animData;
	public static AnimData[] assetData = animData;
	public static AnimData[] animTable = animData;
	public static AnimData[] animFileOffset = animData;

	/** The sprite sheets of the loaded animations by sheet id; the sets drawn by screens are this one table. */
	public static AnimationData[] spriteSheets = new AnimationData[0];
	/**
	 * Like the animData aliases, these names are reassigned as one group in loadSprites; a screen
	 * that reads any of them sees the same sheets.
	 */
	public static AnimationData[] defaultSet = spriteSheets;
	public static AnimationData[] uiAnims = spriteSheets;
	public static AnimationData[] skillAnimations = spriteSheets;
	public static AnimationData[] stageAnims = spriteSheets;
	public static AnimationData[] shared = spriteSheets;
	public static AnimationData[] mapAnim = spriteSheets;
	public static AnimationData[] animFileSize = spriteSheets;
	public static AnimationData[] assetSizes = spriteSheets;
	public static AnimationData[] animNames = spriteSheets;

	/** Per actor class: animation id, state kind, jump/kind flags, AI type, monster type, unit code, touch flags. */
	public static short[] classIds;
	public static short[] stateTable;
	public static int[] jumpFlags;
	public static short[] typeTable;
	public static short[] typeIds;
	public static short[] typeCodes;
	public static short[] typeFlags;

	/** Number of map chunk ids (map/&lt;i&gt;.mm). */
	public static int mapChunkCount;

	/** The animation ids each level needs, by level id. */
	public static short[][] levelSprites;

	/** Texts: loading tips, actor names, stage labels. */
	public static String[] tipTexts;
	public static String[] nameTexts;
	public static String[] labels;

	/** The level's actor records: slot i's fields start at statOffsets[i] in statData. */
	public static short[] statData;
	public static int[] statOffsets;

	/** The level's scripted motion tracks, [type][track] of 9-byte keys. */
	public static byte[][][] motionTable;

	/** The answers of the choice dialogs (0 left, 1 right), by dialog index. */
	public static byte[] choiceResults;

	/** Boot step 2: the digit fonts of the panels. */
	public static void loadFonts() {
		// CardSprite.font and numberFont share this one renderer object.
		GlyphRenderer digits = new GlyphRenderer(GameUtil.loadImage("num_font"), 3);
		CardSprite.font = digits;
		GameCanvas.numberFont = digits;
		// customFont copies whatever GameCanvas.font holds at this moment. If the text font has
		// not been read yet, it stays null and the speech box falls back to the system font.
		GameCanvas.customFont = GameCanvas.font;
	}

	/** Boot step 10: the class tables (sprites.bin) and the animations every screen uses. */
	public static void loadSprites() {
		try {
			DataInputStream in = ResourceLoader.open("sprites.bin");
			// The header fields come in a fixed order and each is read exactly once, so these
			// reads must match the file byte for byte: two counts, the default id, two emote ids,
			// then four portrait slots.
			totalCount = in.readShort();
			int sheetCount = in.readShort();
			defaultId = in.readShort();
			emoteAnim = in.readShort();
			emoteAltAnim = in.readShort();
			animSlot0 = in.readShort();
			animSlot1 = in.readShort();
			animSlot2 = in.readShort();
			animSlot3 = in.readShort();
			classIds = readShorts(in);
			stateTable = readShorts(in);
			short[] flags = readShorts(in);
			jumpFlags = new int[flags.length];
			for (int i = 0; i < flags.length; i++) {
				// Masking with 0xFFFF widens the signed short without sign extension, so flag bits
				// above 0x7FFF survive as a positive int. For example, a stored -1 becomes 65535,
				// not -1.
				jumpFlags[i] = flags[i] & 0xFFFF;
			}
			typeTable = readShorts(in);
			typeIds = readShorts(in);
			typeCodes = readShorts(in);
			typeFlags = readShorts(in);
			short[] globalIds = readShorts(in);
			// sprites.bin is closed before the animations are loaded, because AnimData.load opens
			// animation.bin through the same loader afterwards.
			ResourceLoader.close();
			animData = new AnimData[totalCount];
			// The chained assignment puts the one new table into every alias, including
			// animations.
			images = sheets = assetData = animTable = animFileOffset = animations = animData;
			spriteSheets = new AnimationData[sheetCount];
			defaultSet = uiAnims = skillAnimations = stageAnims = shared = mapAnim = spriteSheets;
			animFileSize = assetSizes = animNames = spriteSheets;
			// The freshly built sheets become the active set. drawScene sets this back each frame,
			// because building HUD widgets switches it.
			AnimData.activeSet = spriteSheets;
			int[] ids = new int[globalIds.length];
			for (int i = 0; i < ids.length; i++) {
				// Plain widening of each short keeps its sign, so a negative id stays negative in
				// ids.
				ids[i] = globalIds[i];
			}
			AnimData.load("animation.bin", ids, animData, spriteSheets);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** Boot step 11: the map chunk count and each level's animation ids (maps.bin). */
	public static void loadMaps() {
		try {
			DataInputStream in = ResourceLoader.open("maps.bin");
			mapChunkCount = in.readShort();
			// A level count comes first, then each level's list of animation ids, so
			// levelSprites[levelId] is that level's list.
			levelSprites = new short[in.readShort()][];
			for (int i = 0; i < levelSprites.length; i++) {
				levelSprites[i] = readShorts(in);
			}
			ResourceLoader.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** Boot step 12: tips, names, labels and the full-screen dialogs (text.bin). */
	public static void loadText() {
		try {
			DataInputStream in = ResourceLoader.open("text.bin");
			tipTexts = readStrings(in);
			nameTexts = readStrings(in);
			nameLabels = readStrings(in);
			labels = readStrings(in);
			// A single count sizes the three parallel dialog arrays, so a dialog index picks the
			// same entry in each of them.
			int dialogs = in.readShort();
			dialogTexts = new String[dialogs];
			dialogLayouts = new short[dialogs][];
			dialogSigns = new String[dialogs][];
			for (int i = 0; i < dialogs; i++) {
				dialogTexts[i] = in.readUTF();
				dialogLayouts[i] = readShorts(in);
				dialogSigns[i] = readStrings(in);
			}
			// One answer byte per dialog, all zero (left) until a choice dialog writes one.
			choiceResults = new byte[dialogs];
			ResourceLoader.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** The level's actor records and motion tracks (level/&lt;id&gt;.bin). */
	public static void loadLevel(int levelId) {
		try {
			DataInputStream in = ResourceLoader.open("level/" + levelId + ".bin");
			int slots = in.readShort();
			// Each slot's row is read into its own array first, because the total length is only
			// known after the last row.
			short[][] rows = new short[slots][];
			int total = 0;
			for (int i = 0; i < slots; i++) {
				rows[i] = readShorts(in);
				total += rows[i].length;
			}
			statData = new short[total];
			statOffsets = new int[slots];
			// The update step adds the current row's length before i moves on. For rows of length
			// 3 and 5, statOffsets becomes {0, 3} and statData holds 8 shorts.
			for (int i = 0, at = 0; i < slots; at += rows[i].length, i++) {
				statOffsets[i] = at;
				System.arraycopy(rows[i], 0, statData, at, rows[i].length);
			}
			// Motion tracks follow the actor rows in the same stream: a type count, then per type
			// a track count, then per track a byte length and that many bytes.
			motionTable = new byte[in.readShort()][][];
			for (int i = 0; i < motionTable.length; i++) {
				motionTable[i] = new byte[in.readShort()][];
				for (int j = 0; j < motionTable[i].length; j++) {
					motionTable[i][j] = new byte[in.readShort()];
					in.readFully(motionTable[i][j]);
				}
			}
			// Scripts come last in the level file. Reading them before the motion tracks would
			// take the wrong bytes.
			scripts = new byte[in.readShort()][];
			for (int i = 0; i < scripts.length; i++) {
				scripts[i] = new byte[in.readShort()];
				in.readFully(scripts[i]);
			}
			ResourceLoader.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** A short count, then that many shorts. */
	static short[] readShorts(DataInputStream in) throws IOException {
		// The count is a signed short, so a list holds at most 32767 entries. A negative count
		// throws, and the callers' catch prints it.
		short[] values = new short[in.readShort()];
		for (int i = 0; i < values.length; i++) {
			values[i] = in.readShort();
		}
		return values;
	}

	/** A short count, then that many UTF strings. */
	static String[] readStrings(DataInputStream in) throws IOException {
		String[] values = new String[in.readShort()];
		for (int i = 0; i < values.length; i++) {
			values[i] = in.readUTF();
		}
		return values;
	}

	/** The level's scripts by script id (level/&lt;id&gt;.bin, after the motion tracks): com.engine.script.ScriptManager's commands. */
	public static byte[][] scripts;
}

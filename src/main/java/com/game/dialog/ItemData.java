/*
 * Static data for the current level and the running game. load runs once at boot: it resets the
 * script state and fills StageData.stageTable from stage.bin. loadItems reads one level's stage
 * id, speech texts with their sign tables, and raw item bytes. Both open their file through
 * ResourceLoader and only print a failure, so the fields keep whatever was read before it. update
 * is the cutscene tick and chooses between leaving on a skip and a normal level frame.
 */
package com.game.dialog;

import java.io.DataInputStream;

import app.GameCanvas;
import app.player.StageData;
import com.game.resource.ResourceLoader;

/** Per-level item, script and text data. */
public final class ItemData {

	/** The level's speech texts, by DialogBox.speakerIndex. */
	public static String[] speakerTexts;

	/** Sign triples (char index, sign type, argument) of each speech text, parallel to speakerTexts. */
	public static short[][] signTables;

	/** The level's raw item bytes. */
	public static byte[] itemBytes;

	/** Item ids the stage panel hands to the level (slot 1: the option picked). */
	public static short[] itemIds = new short[2];

	/** The row of GameData.itemEffects/itemLinks the purchase screen sells. */
	public static int stageId;

	/** Forging takes 2 ticks instead of its full time. */
	public static boolean quickForge;

	/** The level locks the return to the big map. */
	public static boolean returnMapLocked;

	/** The script's state values and flags, saved with the game. */
	public static short[] stateValues;
	/**
	 * It is parallel to stateValues; load gives both 64 zeroed entries.
	 */
	public static short[] itemFlags;

	/** The entry the help screen opens on. */
	public static int selectedItem;

	/** Set by a cutscene's skip button: the running script ends at the next update. */
	public static boolean exitRequested;

	/** Picks the tab that the left/right keys of the menu tabs skip to (forge/status instead of the system page). */
	public static boolean firstTabEnabled = true;

	/** Boot: the script state of a new game, the quest table and the stage panel's table (stage.bin: a row of 27 shorts per stage). */
	public static void load() {
		// New arrays, so whatever the previous game left is dropped.
		stateValues = new short[64];
		itemFlags = new short[64];
		exitRequested = false;
		returnMapLocked = false;
		com.engine.script.ScriptManager.loadQuests();
		try {
			DataInputStream in = ResourceLoader.open("stage.bin");
			// The first short is the row count; each row is then read in full, 27 shorts wide.
			StageData.stageTable = new short[in.readShort()][27];
			for (int i = 0; i < StageData.stageTable.length; i++) {
				for (int j = 0; j < 27; j++) {
					StageData.stageTable[i][j] = in.readShort();
				}
			}
			// Reached only when every read succeeded; after a failure, the stream stays current
			// until the next open closes it.
			ResourceLoader.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** The level's speech texts, signs and item bytes (items/&lt;levelId&gt;.bin). */
	public static void loadItems(int levelId) {
		try {
			DataInputStream in = ResourceLoader.open("items/" + levelId + ".bin");
			// The stream order is: short stage id, short text count, then for each text its UTF
			// string, a short sign count and that many shorts, and finally a short byte count and
			// the bytes.
			stageId = in.readShort();
			StageData.currentStage = stageId;
			// Stage rows exist only when stage.bin loaded a table that reaches this stage id.
			StageData.hasStageData = StageData.stageTable != null && stageId < StageData.stageTable.length;
			int n = in.readShort();
			speakerTexts = new String[n];
			signTables = new short[n][];
			for (int i = 0; i < n; i++) {
				speakerTexts[i] = in.readUTF();
				signTables[i] = new short[in.readShort()];
				for (int j = 0; j < signTables[i].length; j++) {
					signTables[i][j] = in.readShort();
				}
			}
			itemBytes = new byte[in.readShort()];
			// readFully reads the whole count or throws.
			in.readFully(itemBytes);
			ResourceLoader.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * A cutscene's update: a skip request returns to the level, where the script runner ends the
	 * script; otherwise the level plays on (a scripted walk, a wait) under the cutscene.
	 */
	public static void update() {
		// The skip takes priority: while it is set, no level frame runs.
		if (exitRequested) {
			GameCanvas.gotoScreen(101);
		} else {
			GameCanvas.updateFrame();
		}
	}
}

/*
 * Runs a level script as bytecode. register and trigger choose the actor, start points code and pc
 * at the script, and update, called once per level frame, first handles a pending skip or wait and
 * then calls step repeatedly. Each step reads one opcode and its argument bytes, moving pc past
 * them; the conditional opcodes add a byte offset to pc to jump ahead. Commands hand work to other
 * screens or actor states and set waitKind, castCount or moveCount so the runner pauses until that
 * work ends. All state is static, so only one script runs at a time, and clear resets it between
 * levels.
 */
package com.engine.script;

import java.io.DataInputStream;
import java.util.Hashtable;

import app.Assets;
import app.GameCanvas;
import app.input.Input;
import app.player.Sprite;
import app.scene.PanningScene;
import app.screen.Camera;
import com.game.dialog.DialogBox;
import com.game.dialog.ItemData;
import com.game.dialog.QuestTask;
import com.game.resource.ResourceLoader;

/**
 * The level's script state: which actors carry a script, whether one runs, the counters of
 * scripted walks, and the flags that scripts and actors raise for each other. A script
 * (Assets.scripts[scriptId], level data) is a list of commands, each a code byte and its
 * arguments; the runner goes on while the level plays (screen 4, or 101 resumed) and stops at
 * each command that opens a script screen (41-46) until that screen returns to 101, and at a patrol
 * until it ends.
 */
public final class ScriptManager {

	/** Command codes: end, speech panel (text, actor slot or -1 hero), two-way choice (dialog). */
	public static final int END = 0, SAY = 1, ASK = 2;
	/** If choice dialog d was not answered v, skip n bytes (d, v, n). */
	public static final int IF_CHOICE = 3;
	/** Caption (text, anim, action), camera pan (x, y shorts), walk (slot, x, y shorts), wait for a key. */
	public static final int CAPTION = 4, PAN = 5, WALK = 6, WAIT_KEY = 7;
	/**
	 * Quest take, quest conditions met, quest reward (quest id; what it granted is the message that the next panel
	 * shows), level end, wait n frames.
	 */
	public static final int QUEST_TAKE = 8, QUEST_DONE = 9, QUEST_REWARD = 10, END_LEVEL = 11, WAIT = 12;
	/** If quest q is not at progress p, skip n bytes (q, p, n). */
	public static final int IF_QUEST = 13;
	/** A merchant's stage shop (35) and the stage panel (36); the script goes on when they return to 101. */
	public static final int SHOP = 14, STAGE = 15;
	/**
	 * A speech in DialogBox's layout (0 bubble, 1-2 bottom panel, 3 centred) with its portrait frame (-1 none) and
	 * state (1 pages by itself): layout, portrait, state, text, slot.
	 */
	public static final int PANEL = 16;
	/** An actor shows emote id over its head (slot, id). */
	public static final int EMOTE = 17;
	/** If script flag f is not v, skip n bytes (f, v, n). */
	public static final int IF_FLAG = 18;
	/** An actor plays an action a number of times (state 121) and the script waits for it (slot, action, repeats). */
	public static final int ACT = 19;
	/** An actor follows its motion track (Assets.motionTable) and the script waits until the track ends (slot, track). */
	public static final int TRACK = 20;
	/**
	 * A monster walks to a waypoint actor and watches there for n frames (state 98), raising flag 1 if it sees the
	 * hero; the script waits in the level until the patrol ends (slot, waypoint slot, n).
	 */
	public static final int PATROL = 21;

	/** True while a script runs; actors then leave their normal state machine alone. */
	public static boolean running;

	/** Scripted cast actions (state 121) still to finish before the level resumes; -1 none. */
	public static int castCount = -1;

	/** Scripted walks (state 122) still to finish before the level resumes; -1 none. */
	public static int moveCount = -1;

	/** Script flags: 1 a patrol saw the player, 2 a scripted walk arrived, 3 a route ended. */
	public static int[] flags = new int[8];

	/** The actors with a script, by script id. */
	public static Hashtable actors = new Hashtable();

	/** The script id started last, -1 none. */
	public static int lastScript = -1;

	/** The actor whose script started last. */
	public static Sprite current;

	/** The running script's bytes and the offset of its next command. */
	static byte[] code;
	/**
	 * pc always points at the next unread byte; every argument read advances it, so a command's
	 * arguments must be read in file order.
	 */
	static int pc;

	/**
	 * What the runner waits for: 0 the level (screen 4), 1 a key (screen 45), 2 frames, 3 a motion track (screen 46),
	 * 4 a patrol (screen 4).
	 */
	static int waitKind;
	/**
	 * Frames left for a WAIT; the count comes from a signed byte, so a byte above 127 reads as
	 * negative and the wait ends on the next frame.
	 */
	static int waitFrames;

	/** The monster on patrol that the runner waits for. */
	static Sprite patrol;

	/** Records an actor that carries a script, so that it can run once again. */
	public static void register(Sprite sprite) {
		// An actor with a negative scriptId carries no script. A second actor with the same
		// scriptId replaces the first in actors.
		if (sprite.scriptId >= 0) {
			sprite.scriptDone = false;
			actors.put(Integer.valueOf(sprite.scriptId), sprite);
		}
	}

	/** Starts the actor's script: it runs once per reset of the actor. */
	public static void trigger(Sprite sprite) {
		// scriptDone is set before start, so the actor is marked done even when the level has no
		// script for it.
		sprite.scriptDone = true;
		start(sprite, sprite.scriptId);
	}

	/** Runs script scriptId for sprite (nothing runs when the level has no such script). */
	public static void start(Sprite sprite, int scriptId) {
		current = sprite;
		lastScript = scriptId;
		// When the script is missing, current and lastScript still change, but running, code and
		// pc are left as they were.
		if (Assets.scripts != null && scriptId < Assets.scripts.length && Assets.scripts[scriptId] != null) {
			code = Assets.scripts[scriptId];
			pc = 0;
			waitKind = 0;
			running = true;
		}
	}

	/**
	 * One level frame of the runner (GameCanvas.tickActors): a skip ends the script; otherwise a
	 * wait is checked, and in the plain level the commands run until one opens a script screen.
	 */
	public static void update() {
		if (!running) {
			return;
		}
		if (ItemData.exitRequested) {
			ItemData.exitRequested = false;
			finish();
			if (GameCanvas.currentScreen != 4) {
				GameCanvas.gotoScreen(101);
			}
			return;
		}
		// Waits 1 to 3 each go back to the level (101) when they end; the commands after them run
		// on a later frame, once the level screen is current again.
		if (waitKind == 1) {
			if (Input.isPressed(0x5000)) {
				waitKind = 0;
				GameCanvas.gotoScreen(101);
			}
			return;
		}
		if (waitKind == 2) {
			// The count is decremented before the test: a WAIT of 3 ends on the third call, and 0
			// or a negative count ends on the first.
			if (--waitFrames <= 0) {
				waitKind = 0;
				GameCanvas.gotoScreen(101);
			}
			return;
		}
		if (waitKind == 3) {
			if (GameCanvas.controlled == null || GameCanvas.controlled.scriptTrack < 0) {
				waitKind = 0;
				GameCanvas.gotoScreen(101);
			}
			return;
		}
		// A patrol wait ends once the monster leaves state 98; unlike the other waits it needs no
		// screen change, so the commands after it run in the same frame.
		if (waitKind == 4) {
			if (patrol.state == 98) {
				return;
			}
			waitKind = 0;
		}
		// Commands that only change data (flags, emotes, quest progress, conditional skips) run
		// back to back in one frame; the loop stops once running, waitKind or the current screen
		// changes.
		while (running && waitKind == 0 && GameCanvas.currentScreen == 4) {
			step();
		}
	}

	/** Runs one command. */
	static void step() {
		// Reading past the end yields END; END has no case of its own, so END and any unknown code
		// both reach default and finish the script.
		int op = pc < code.length ? code[pc++] : END;
		switch (op) {
		case SAY:
			DialogBox.layout = 0;
			DialogBox.state = 0;
			say();
			break;
		case PANEL:
			DialogBox.layout = code[pc++];
			DialogBox.spriteIndex = code[pc++];
			DialogBox.state = code[pc++];
			say();
			break;
		case EMOTE: {
			Sprite s = actor(code[pc++]);
			s.showEmote(code[pc++]);
			break;
		}
		case IF_FLAG: {
			int f = code[pc++];
			int v = code[pc++];
			// skip counts from the byte after the three arguments and is a signed byte, so it
			// reaches from -128 to 127 bytes.
			int skip = code[pc++];
			if (flags[f] != v) {
				pc += skip;
			}
			break;
		}
		case ACT: {
			Sprite s = actor(code[pc++]);
			s.castAction = code[pc++];
			s.castRepeats = code[pc++];
			s.castPhase = 0;
			s.castEndsIdle = true;
			// -1 means none, so the first scripted cast sets the count to 1 rather than 0: -1
			// becomes 1, then 2. WALK keeps moveCount the same way.
			castCount = castCount < 0 ? 1 : castCount + 1;
			s.jumpTo(121);
			GameCanvas.gotoScreen(46);
			break;
		}
		case TRACK: {
			Sprite s = actor(code[pc++]);
			s.scriptTrack = code[pc++];
			s.trackIndex = 0;
			s.takeControl();
			waitKind = 3;
			GameCanvas.gotoScreen(46);
			break;
		}
		case PATROL: {
			Sprite s = actor(code[pc++]);
			// The waypoint slot is read without advancing pc because the route array reads it
			// again; the array initializer runs left to right and gives {waypoint slot, -1, n, 0,
			// -1}.
			Sprite waypoint = actor(code[pc]);
			s.patrolRoute = new int[] { code[pc++], -1, code[pc++], 0, -1 };
			s.routeIndex = 0;
			s.onRoute = false;
			s.pathTargetX = waypoint.posX;
			s.pathTargetY = waypoint.posY;
			s.jumpTo(98);
			// patrol must stay set while waitKind is 4, because update reads its state every
			// frame.
			patrol = s;
			waitKind = 4;
			break;
		}
		case ASK:
			DialogBox.dialogIndex = code[pc++];
			GameCanvas.gotoScreen(42);
			break;
		case IF_CHOICE: {
			int d = code[pc++];
			int v = code[pc++];
			int skip = code[pc++];
			if (Assets.choiceResults[d] != v) {
				pc += skip;
			}
			break;
		}
		case IF_QUEST: {
			int id = code[pc++];
			int p = code[pc++];
			int skip = code[pc++];
			// A quest slot with no entry counts as not being at progress p, so the skip is taken.
			if (QuestTask.tasks[id] == null || QuestTask.tasks[id].progress != p) {
				pc += skip;
			}
			break;
		}
		case CAPTION:
			DialogBox.speakerIndex = code[pc++];
			app.scene.ListScene.animId = code[pc++];
			app.scene.ListScene.animAction = code[pc++];
			DialogBox.layout = 0;
			GameCanvas.gotoScreen(43);
			break;
		case PAN:
			Camera.setTarget(null);
			// readShort gives a signed big-endian value, and the shift by 8 scales it: 300 becomes
			// 76800. WALK targets are scaled the same way.
			PanningScene.targetX = readShort() << 8;
			PanningScene.targetY = readShort() << 8;
			GameCanvas.gotoScreen(44);
			break;
		case WALK: {
			Sprite walker = actor(code[pc++]);
			walker.walkTargetX = readShort() << 8;
			walker.walkTargetY = readShort() << 8;
			moveCount = moveCount < 0 ? 1 : moveCount + 1;
			walker.jumpTo(122);
			GameCanvas.gotoScreen(46);
			break;
		}
		case WAIT_KEY:
			waitKind = 1;
			GameCanvas.gotoScreen(45);
			break;
		case WAIT:
			waitFrames = code[pc++];
			waitKind = 2;
			GameCanvas.gotoScreen(46);
			break;
		case QUEST_TAKE:
			setProgress(code[pc++], 1, "接受任务:");
			break;
		case QUEST_DONE:
			setProgress(code[pc++], 99, "任务完成:");
			break;
		case QUEST_REWARD: {
			int id = code[pc++];
			// Progress 100 marks the reward as given, so a second QUEST_REWARD for the same quest
			// grants nothing; missionTable is cleared so the quest log is rebuilt.
			if (QuestTask.tasks[id] != null && QuestTask.tasks[id].progress != 100) {
				QuestTask.tasks[id].progress = 100;
				GameCanvas.missionTable = null;
				QuestTask.applyRewards(id);
				GameCanvas.showMessage(QuestTask.getRewardText(id));
			}
			break;
		}
		case SHOP:
			GameCanvas.gotoScreen(35);
			break;
		case STAGE:
			GameCanvas.gotoScreen(36);
			break;
		case END_LEVEL:
			// finish clears running and code before endLevel, so the loop in update stops after
			// this command.
			finish();
			GameCanvas.endLevel();
			break;
		default:
			finish();
			break;
		}
	}

	/** Opens the speech panel (41) of text and actor slot, the next two bytes. */
	static void say() {
		// The text byte goes to speakerIndex and the slot byte goes through actor, so -1 or an
		// unbound slot speaks as the hero.
		DialogBox.speakerIndex = code[pc++];
		DialogBox.actor = actor(code[pc++]);
		GameCanvas.gotoScreen(41);
	}

	/** Sets quest id to progress p and tells it with prefix; the quest log is built anew when it opens next. */
	static void setProgress(int id, int p, String prefix) {
		// An id with no quest changes nothing and shows no text.
		if (QuestTask.tasks[id] != null) {
			QuestTask.tasks[id].progress = (short) p;
			GameCanvas.missionTable = null;
			GameCanvas.showText(prefix + QuestTask.tasks[id].title);
		}
	}

	/** The actor bound to level data slot, the hero for -1. */
	static Sprite actor(int slot) {
		if (slot < 0) {
			return GameCanvas.player;
		}
		// An unbound slot (a negative actorIndex) also falls back to the hero, so commands aimed
		// at it act on the player.
		int i = GameCanvas.actorIndex[slot];
		return i >= 0 ? GameCanvas.actors[i] : GameCanvas.player;
	}

	static int readShort() {
		// Big-endian and sign-extended: bytes 0xFF, 0x38 give -200; the low byte is masked so its
		// sign does not spill into the high byte.
		int v = (short) ((code[pc] << 8) | (code[pc + 1] & 0xff));
		pc += 2;
		return v;
	}

	/** The script ended: the actors act again, and the camera follows the hero again after a pan. */
	static void finish() {
		// The camera is reset only if a script was running and a pan left the camera without a
		// target, so clear on an idle manager leaves the camera alone.
		if (running && Camera.getTarget() == null) {
			GameCanvas.resetCamera();
		}
		running = false;
		code = null;
		waitKind = 0;
	}

	/** The quest table (quest.bin, QuestTask.load), every quest not taken: read at boot (ItemData.load). */
	public static void loadQuests() {
		// All 127 slots start null; quests that quest.bin does not fill stay null, and the
		// IF_QUEST, QUEST_REWARD and setProgress checks treat a null slot as absent.
		QuestTask.tasks = new QuestTask[127];
		try {
			DataInputStream in = ResourceLoader.open("quest.bin");
			QuestTask.load(in);
			ResourceLoader.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** Forgets every actor and flag, for a new level. */
	public static void clear() {
		actors.clear();
		// finish runs before the counters are reset and while running may still be true, so a
		// camera left by a pan is restored before the next level.
		finish();
		castCount = -1;
		moveCount = -1;
		lastScript = -1;
		current = null;
		for (int i = 0; i < flags.length; i++) {
			flags[i] = 0;
		}
	}
}

/*
 * Runs the game inside one Android view. tick updates the current screen and draws it into a fixed
 * 640x360 bitmap, which onDraw stretches over the view, and touches are scaled back into that
 * space. gotoScreen swaps screens through an id table, and most game state lives in static fields
 * shared by the screens, the panels and the save code. For the running level it keeps an 80-slot
 * actor pool with a linked list of live actors, steps them each frame and draws them sorted by
 * height, with the HUD and its on-screen controls on top. The nested Level and Death classes are
 * the screens of the level and of the hero's death.
 */
package app;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.os.Vibrator;

import app.savedata.RecordStream;
import app.savedata.SaveManager;
import app.screen2.SaveSlotScreen;
import app.sound.SoundManager;
import app.ui.GameView;
import com.app.map.CardSprite;
import com.game.text.BitmapFont;
import com.mr.anhei.MMSMS.small.Diablo3_MMSMS_Small;
import platform.ui.graphics.Image;
import com.game.world.map.MapRenderer;
import com.app.map.SpeechBubbles;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import app.screen.Camera;
import com.engine.sprite.AnimSprite;
import app.input.Input;
import app.screen.ScreenEffects;
import app.screen2.BoardController;
import app.screen2.MenuState;
import app.screen2.PayHandler;
import com.app.map.HudSprite;
import com.game.buff.Equipment;
import com.game.dialog.QuestTask;
import app.player.Player;
import app.scene.ChoiceScene;
import app.scene.ConfirmScene;
import app.scene.GameInfoScreen;
import app.scene.HelpScreen;
import app.scene.LoadingScene;
import app.scene.LoadingScreen;
import app.scene.MainMenuScreen;
import app.scene.SettingsScene;
import app.scene.SoundConfirmScreen;
import app.scene.TitleScreen;
import app.scene.LevelEndScreen;
import app.scene.ListScene;
import app.scene.LogoScreen;
import app.scene.Screen;
import app.scene.PanelScene;
import app.scene.PanningScene;
import app.scene.PromptScene;
import app.scene.StoryScene;
import app.scene.TabMenuScene;
import app.scene.DelegateScreen;
import platform.ui.graphics.Graphics;

/**
 * The game's view and its central state: the current screen, the switch between screens, and the
 * 640x360 frame that is drawn and then scaled onto the view.
 */
public class GameCanvas extends View {

	/**
	 * The logical frame size. Every screen draws in these coordinates, touch positions are scaled
	 * into them, and the bitmap is stretched from them onto the view.
	 */
	public static final int WIDTH = 640;

	public static final int HEIGHT = 360;

	/**
	 * Set by the constructor. vibrate reaches the system service through it, so it must exist
	 * before vibrate runs.
	 */
	public static GameCanvas instance;

	/**
	 * -1 until the first gotoScreen. previousScreen holds the id that was left, including ids with
	 * no screen.
	 */
	public static int currentScreen = -1;

	public static int previousScreen = -1;

	/**
	 * Null when the id has no entry in createScreen; tick, drawFrame and touch then skip the
	 * screen's calls.
	 */
	static Screen screen;

	final Bitmap frame = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888);

	final Graphics graphics = new Graphics(new Canvas(frame));

	/**
	 * The part of the frame shown. shaker.apply moves or shrinks it in onDraw for the shake and
	 * zoom pulse.
	 */
	final Rect source = new Rect(0, 0, WIDTH, HEIGHT);

	final Rect target = new Rect();

	public GameCanvas(Context context) {
		super(context);
		instance = this;
		setFocusable(true);
		// The logo (id 1) is entered and drawn once here, so the view has a picture before the
		// first tick.
		gotoScreen(1);
		drawFrame();
	}

	/** Leaves the current screen for the one with the given id. */
	public static void gotoScreen(int id) {
		if (screen != null) {
			// The old screen exits before the new one is built, because some builders (id 27)
			// start effects of their own that the exit must not undo.
			screen.onExit();
		}
		// The ids move on even when createScreen returns null.
		previousScreen = currentScreen;
		currentScreen = id;
		screen = createScreen(id);
		if (screen != null) {
			screen.onEnter();
		}
	}

	/** The id table: a new screen object for every entry. */
	static Screen createScreen(int id) {
		switch (id) {
		case 1:
			return new LogoScreen();
		case 2:
			return new TitleScreen();
		case 3:
			return new LoadingScreen();
		case 9:
			return new HelpScreen();
		case 10:
			return new GameInfoScreen();
		case 21:
			return new SettingsScene();
		case 22:
			return new LoadingScene();
		case 24:
			return new SoundConfirmScreen();
		case 25:
			return new MainMenuScreen();
		case 26:
			return new StoryScene();
		case 27:
			// The level end text comes out from under a grid of black cells.
			com.game.transition.ScreenTransition.start((short) 2, (byte) 0);
			return new LevelEndScreen();
		case 28:
			return new TabMenuScene();
		case 41:
			return new PanelScene();
		case 42:
			return new ChoiceScene();
		case 43:
			return new ListScene();
		case 44:
			return new PanningScene();
		case 45:
			return new PromptScene();
		case 46:
			return new ConfirmScene();
		case 16:
			// Several ids share DelegateScreen with different numbers; every switch builds a fresh
			// object, so no state carries over between visits.
			return new DelegateScreen(102);
		case 47:
			return new DelegateScreen(106);
		case 31:
			return new DelegateScreen(3);
		case 38:
			return new DelegateScreen(45);
		case 39:
			return new DelegateScreen(46);
		case 40:
			return new DelegateScreen(108);
		case 37:
			return new DelegateScreen(109);
		case 36:
			return new DelegateScreen(36);
		case 35:
			return new DelegateScreen(101);
		case 48:
			return new DelegateScreen(100);
		case 4:
			// The same Level class serves both ids: 4 builds the level's actors, while 101 (after
			// a revive) keeps the actors as they stand.
			return new Level(true);
		case 101:
			return new Level(false);
		case 23:
			return new Death();
		default:
			return null;
		}
	}

	public static int getScreenId() {
		return currentScreen;
	}

	/** One frame: the current screen's update, then a redraw. */
	public void tick() {
		// Moves collected since the last tick reach the screen before its update.
		passMove();
		// A hit stop only skips the screen's update; effects and the frame are still drawn, so the
		// picture freezes without going blank.
		if (holdFrames > 0) {
			holdFrames--;
		} else if (screen != null) {
			screen.onUpdate();
		}
		// Checked after the update, so a prompt flag set during this update is answered on the
		// same tick.
		if (showPrompt) {
			showPrompt = false;
			notifier.dispatch((byte) 12);
		}
		shaker.update();
		transitions.update();
		// Input.endFrame runs after every reader of this tick's input.
		Input.endFrame();
		drawFrame();
	}

	/**
	 * Draws the current screen into the frame, once per tick, so the screens' per-draw animations
	 * keep the frame rate whether or not the host redraws the view; onDraw only shows it.
	 */
	void drawFrame() {
		if (screen != null) {
			screen.onDraw(graphics);
		}
		// The draw order puts each layer on top of the last: screen, the slide transition, the
		// cell-grid transition, then the highlight.
		transitions.draw(graphics);
		com.game.transition.ScreenTransition.renderTransition(graphics);
		drawCellMask(graphics);
		// Only asks the view to redraw; onDraw then shows the finished frame.
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// The target is the whole view, so the frame is stretched to the view's shape without
		// keeping its aspect.
		target.set(0, 0, getWidth(), getHeight());
		shaker.apply(source);
		canvas.drawBitmap(frame, source, target, null);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		byte action;
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			action = 0;
			break;
		case MotionEvent.ACTION_UP:
			action = 1;
			break;
		case MotionEvent.ACTION_MOVE:
			action = 2;
			break;
		// Other actions, such as cancel or a second finger, are consumed but not passed on.
		default:
			return true;
		}
		// Scaling from view pixels to frame pixels: on a 1280 px wide view, a touch at 640 becomes
		// 320. Math.max avoids dividing by zero before layout.
		int x = (int) (event.getX() * WIDTH / Math.max(1, getWidth()));
		int y = (int) (event.getY() * HEIGHT / Math.max(1, getHeight()));
		// The moves of one frame reach the screen as one move (passMove, at the tick or before a press or
		// release), so a swipe's many small moves make the one long step that turns a pager's page.
		if (action == 2) {
			movePending = true;
			pendingMove.set(x, y);
			return true;
		}
		// A move still pending goes first, so the screen sees the events in the order they
		// happened.
		passMove();
		touch(x, y, action);
		return true;
	}

	/** Where the finger has moved in this frame, not yet passed on while movePending. */
	final com.app.map.Point pendingMove = new com.app.map.Point();
	boolean movePending;

	/** Passes the frame's move on, if there is one. */
	void passMove() {
		if (movePending) {
			movePending = false;
			touch(pendingMove.x, pendingMove.y, (byte) 2);
		}
	}

	/** Passes one touch (0 press, 1 release, 2 move) on to the current screen. */
	void touch(int x, int y, byte action) {
		if (action == 0) {
			touchBlocked = false;
			// A new press clears any block left from the last touch and starts the step measured
			// by pagers.
			touchStart.set(x, y);
		}
		// The screens that read keys alone (music question, exit question, story, hero intro) take a tap as their
		// key: on the lower-left soft-key label the left soft key, on the lower-right one back, elsewhere fire.
		if (action == 1 && (currentScreen >= 24 && currentScreen <= 26 || currentScreen == 47)) {
			// Rows above the bottom 40 px always fire. In the bottom row, a tap at x below 64 is
			// the left soft key and one at 576 or more is back. For example, (30, 340) gives
			// 0x1000 and (300, 340) fires.
			setKeyState(y < HEIGHT - 40 ? 0x4000 : x < 64 ? 0x1000 : x >= WIDTH - 64 ? 0x2000 : 0x4000);
		}
		// After blockInput, the rest of the touch under way stops here, so a handled tap cannot
		// act again on release.
		if (screen != null && !touchBlocked) {
			screen.onTouch(x, y, action);
		}
		lastPointer.set(x, y);
		// Both points take the current position after the screen has seen the event, so the next
		// event measures its step from this one.
		touchStart.set(x, y);
	}

	/** The hero of the running game; stats[14] holds the gold. */
	public static Player player;

	/** The achievement and milestone effects, built by the boot loader. */
	public static Effects effects;

	/** 0 normal, 1 hard, 2 hell: bounds the random socket count of new equipment. */
	public static int difficulty;

	/** Sockets of the next equipment built: above 0 that many, -1 none, otherwise random. */
	public static int slotCount;

	/** Set when a buff changed the player's HP outside combat. */
	public static boolean statsDirty;

	/** Adds delta (negative to spend) to the player's gold. */
	public static void addGold(int delta) {
		// There is no bound here: callers that must not take gold below zero limit delta
		// themselves, as Death.revive does.
		player.stats[14] += delta;
	}

	/** The text font, read from font.bin by the boot loader. */
	public static BitmapFont font;

	/** The one sound manager, set by the boot loader. */
	public static SoundManager soundManager;

	/** Vibration on (settings toggle 7); saved in the CONFIG record. */
	public static boolean vibrationOn = true;

	/** Music on (settings toggle 8); saved in the CONFIG record. */
	public static boolean musicOn = true;

	/** Paid version flag: shows the skip buttons of cutscenes. */
	public static boolean premium;

	/** Trial version flag: locks the return to the big map. */
	public static boolean trialMode;

	/** The title's state, 0 on entry. */
	public static int titleState;

	/** The menus' selection and event record. */
	public static GameView gameView = new GameView();

	/** True while the in-game menu is open. */
	public static boolean menuOpen;

	/** Item rarity badges (boot step 4). */
	public static Image[] rarityIcons;

	/** Combo counter images: the label, then the digits 0-9 (boot step 6). */
	public static Image[] comboImages;

	/** The four quick-use slots of the HUD (boot step 13). */
	public static CardSprite[] quickKeys;

	/** Seconds played in this game; saved in the record header. */
	public static int playCounter;

	/** When this session started (captureTime), in ms. */
	public long startTime;

	/** A save exists in either slot (initSession, then SaveManager.saveSlot). */
	public static boolean hasSave;

	/** Fills the whole frame with one colour. */
	public static void clearScreen(Graphics g, int rgb) {
		g.setColor(rgb);
		g.fillRect(0, 0, WIDTH, HEIGHT);
	}

	/** Loads the rarity badges the item cards draw. */
	public static void loadBorders() {
		rarityIcons = new Image[6];
		for (int i = 0; i < rarityIcons.length; i++) {
			// Rarity badges come from the images rarity0 to rarity5, indexed by rarity.
			rarityIcons[i] = GameUtil.loadImage("rarity" + i);
		}
		markIcon = GameUtil.loadImage("mark");
		lockIcon = GameUtil.loadImage("lock");
	}

	/** Loads the combo counter images and builds the stars that rise from the hero's enhanced gear (Player.totalCount). */
	public static void loadImages() {
		comboImages = new Image[11];
		comboImages[0] = GameUtil.loadImage("combo");
		for (int i = 1; i < comboImages.length; i++) {
			// comboImages[0] is the label and combo_0 to combo_9 sit at 1 to 10, so digit d is
			// found at d + 1.
			comboImages[i] = GameUtil.loadImage("combo_" + (i - 1));
		}
		Image[] stars = new Image[5];
		for (int i = 0; i < stars.length; i++) {
			stars[i] = GameUtil.loadImage("particle/star/" + i);
		}
		emitter = new com.game.sprite.ParticleEmitter(20, 2, 1, 12);
		emitter.config = new com.game.sprite.EmitterConfig(stars, BoardController.sizeCurve);
		// The spawn area starts empty; updateActors moves it under the hero every level tick.
		emitter.spawnArea = new com.app.map.Rect(0, 0, 0, 0);
		emitter.driftY = -2;
	}

	/**
	 * Builds the empty quick-use slots of keys 1, 3, 7 and 9 and the slot overlay of the skill and
	 * equipment panels: its primary set is the quick slots, its alternate set four more, a button
	 * per slot and the set switch (HUD group 53).
	 */
	public static void initQuickSlots() {
		quickKeys = new CardSprite[4];
		for (int i = 0; i < quickKeys.length; i++) {
			quickKeys[i] = new CardSprite(53, i + 1);
		}
		// The primary set and quickKeys are the same four objects, so a card put into a quick key
		// also shows in slot set 0.
		skillSlotA = quickKeys[0];
		skillSlotB = quickKeys[1];
		skillSlotC = quickKeys[2];
		skillSlotD = quickKeys[3];
		// The alternate set and the buttons are HUD group 53's entries 5 to 13, following the four
		// quick keys.
		altSkillSlotA = new CardSprite(53, 5);
		altSkillSlotB = new CardSprite(53, 6);
		altSkillSlotC = new CardSprite(53, 7);
		altSkillSlotD = new CardSprite(53, 8);
		assignBtnA = new HudSprite(53, 9);
		assignBtnB = new HudSprite(53, 10);
		assignBtnC = new HudSprite(53, 11);
		assignBtnD = new HudSprite(53, 12);
		refreshButton = new HudSprite(53, 13);
	}

	/** Starts a session: no game running, the save slots scanned. */
	public static void initSession() {
		player = null;
		playCounter = 0;
		menuOpen = false;
		boolean[] saved = SaveManager.loadSlots();
		// A save in either slot is enough to report one.
		hasSave = saved[0] || saved[1];
	}

	/** Reads the settings from the CONFIG record and applies them. */
	public static void loadSettings() {
		if (RecordStream.recordExists("MR_DCA_CONFIG")) {
			// The reads follow saveSettings' writes: music, vibration, then the two volumes. The
			// two methods must change together.
			RecordStream in = RecordStream.getInstance();
			in.openRead("MR_DCA_CONFIG");
			musicOn = in.readBoolean();
			vibrationOn = in.readBoolean();
			soundManager.setMusicVolume(in.readFloat());
			soundManager.setEffectVolume(in.readFloat());
			in.closeRead();
		}
		// Applied even without a record, so the default musicOn still reaches the sound manager.
		soundManager.setMusicEnabled(musicOn);
	}

	/** Applies the settings and writes them to the CONFIG record. */
	public static void saveSettings() {
		soundManager.setMusicEnabled(musicOn);
		RecordStream out = RecordStream.getInstance();
		out.openWrite("MR_DCA_CONFIG");
		out.writeBoolean(musicOn);
		out.writeBoolean(vibrationOn);
		out.writeFloat(soundManager.musicVolume);
		out.writeFloat(soundManager.effectVolume);
		out.commitWrite();
	}

	/** Vibrates for ms milliseconds when vibration is on. */
	public static void vibrate(int ms) {
		if (!vibrationOn) {
			return;
		}
		try {
			// Needs instance set. Any failure, such as a missing service, is printed and ignored.
			Vibrator vibrator = (Vibrator) instance.getContext().getSystemService(Context.VIBRATOR_SERVICE);
			if (vibrator != null) {
				vibrator.vibrate(ms);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** Saves everything (settings, the running game) and closes the app. */
	public static void persistAll() {
		saveSettings();
		if (player != null) {
			// The running game is saved only while a hero exists, to the slot picked on the slot
			// screen.
			SaveManager.saveSlot(SaveSlotScreen.selectedSlot);
		}
		if (soundManager != null) {
			soundManager.pauseMusic();
		}
		if (Diablo3_MMSMS_Small.instance != null) {
			Diablo3_MMSMS_Small.instance.finish();
		}
	}

	/** Prints the heap in use, for the boot log. */
	public void logMemory() {
		Runtime runtime = Runtime.getRuntime();
		// Heap sizes are printed in KB: used (total minus free) over the maximum.
		System.out.println("memory used " + (runtime.totalMemory() - runtime.freeMemory()) / 1024 + "K of " + runtime.maxMemory() / 1024 + "K");
	}

	/** Marks the start of the session's play time. */
	public void captureTime() {
		startTime = System.currentTimeMillis();
	}

	/** Reads the paid flags from the PAY record (absent: as the code sets them). */
	public void loadPayData() {
		if (RecordStream.recordExists("MR_DCA_PAY")) {
			RecordStream in = RecordStream.getInstance();
			in.openRead("MR_DCA_PAY");
			// Without a record, premium and trialMode keep the values they already hold.
			premium = in.readBoolean();
			trialMode = in.readBoolean();
			in.closeRead();
		}
		// The gift record is read on every call, whether or not the pay record exists.
		loadGiftState();
	}

	/** The bitmap font of the speech box; null draws its text with the system font. */
	public static BitmapFont customFont;

	/** Draws an animation placed in world pixels, shifted by the camera's scroll. */
	public static void drawSprite(Graphics g, AnimSprite sprite) {
		int x = sprite.x;
		int y = sprite.y;
		// The sprite is moved into screen space only for the draw and then put back, so its world
		// position never changes. An actor at x 500 with scrollX 200 is drawn at 300.
		sprite.setPosition(x - Camera.scrollX, y - Camera.scrollY);
		sprite.draw(g);
		sprite.setPosition(x, y);
	}

	/** Where the pointer was at the touch's previous event passed on (its press point while pressing): a pager moves by the step from it. */
	public static com.app.map.Point touchStart = new com.app.map.Point();

	/** Where the pointer was at the touch event before the current one. */
	public static com.app.map.Point lastPointer = new com.app.map.Point();

	/** The digit sheet of number labels and item counts (rows are colours). */
	public static com.game.text.GlyphRenderer numberFont;

	/** Item cards show the upgrade and durability hints. */
	public static boolean hintsEnabled = true;

	/** The mark and lock badges that item cards draw. */
	public static Image markIcon;
	public static Image lockIcon;

	/** Puts the game font back to its plain white. */
	public static void resetDrawColor() {
		if (font != null) {
			font.setColor(0xFFFFFF);
		}
	}

	/** The scales of the highlight drawn over the screen, one per frame (buildCellMask). */
	float[] cellMask;

	int cellFrame;

	int cursorX;

	int cursorY;

	/** Starts a highlight over the screen that grows and shrinks by the given scales. */
	public void buildCellMask(float[] scales) {
		cellMask = scales;
		cellFrame = 0;
	}

	/** Centres the highlight on x, y. */
	public void setCursorPosition(int x, int y) {
		cursorX = x;
		cursorY = y;
	}

	/** Draws the highlight's next frame, a square outline around the cursor. */
	void drawCellMask(Graphics g) {
		if (cellMask == null || cellFrame >= cellMask.length) {
			return;
		}
		// Each drawn frame uses the next scale as a radius factor; a scale of 1.5 draws a 60 px
		// square around the cursor. The highlight ends when the array runs out.
		int r = (int) (20 * cellMask[cellFrame++]);
		g.setColor(0xFFE45F);
		g.drawRect(cursorX - r, cursorY - r, r * 2, r * 2);
	}

	/** The quest list, built when the quest screen first opens. */
	public static app.mission.MissionTable missionTable;

	/** The stand-ins of the paid actions (see PayHandler): every request is answered unpaid. */
	public static PayHandler actionHandler = new PayHandler();

	/** The suit panel's paid choices (codes 13-16). */
	public static PayHandler keyHandler = new PayHandler();

	/** Offers made when something is short (code 12: not enough gold). */
	public static PayHandler notifier = new PayHandler();

	/** The status and forge panels' state (1 leave the level, 2 short of gold, 3 not yet allowed to leave). */
	public static MenuState menuState = new MenuState();

	/** The frame's shake and zoom pulse. */
	public static Shaker shaker = new Shaker();

	/** Frames the current screen's update still waits (waitFrames). */
	static int holdFrames;

	/** Holds the current screen's update for about ms milliseconds (a hit stop). */
	public static void waitFrames(int ms) {
		// One frame is held per 70 ms: waitFrames(280) holds 4 updates, and anything under 70
		// holds none. A later call replaces the count instead of adding to it.
		holdFrames = ms / 70;
	}

	/** Animation ids the slot and class screens load from animation.bin. */
	public static int[] animIds;

	/** The level the loader (screen 3) loads. */
	public static int levelId;

	/** How the loader enters the level: 0 new game, 1 continue, 2 back to the big map. */
	public static int nextMode;

	/** The entry point of the level, 99 on a new game. */
	public static int startEntryId;

	/** The spawn point of the hero in the level. */
	public static int spawnIndex;

	/** Ends the running game for the title; with save, the slot is written first. */
	public static void exitToMenu(boolean save) {
		if (save && player != null) {
			SaveManager.saveSlot(SaveSlotScreen.selectedSlot);
		}
		// The hero and the quest list are dropped after the save, because the save needs them.
		player = null;
		missionTable = null;
	}

	/** Resets every mission's progress and drops the lists. */
	public static void clearMissions() {
		for (int i = 0; i < QuestTask.tasks.length; i++) {
			// Empty entries of the task table are skipped.
			if (QuestTask.tasks[i] != null) {
				QuestTask.tasks[i].progress = 0;
			}
		}
		missionTable = null;
	}

	/** Brings the mission counts up to date after items changed. */
	public static void updateTaskTrace() {
		if (missionTable != null) {
			missionTable.refreshCounts();
		}
	}

	/** Clamps the hero's HP and MP after the equipment changed. */
	public static void refreshStats() {
		player.refreshStats();
	}

	/** Resets the per-game state of the panels before a game starts or loads. */
	public static void resetGameState() {
		selectedItem = 0;
		slotSet = 0;
		tradeMode = 0;
		stageTab = 0;
		exitPending = false;
		purchasing = false;
		busy = false;
		loadPending = false;
		missionTable = null;
		playCounter = 0;
		if (miniMap != null) {
			// The mini map survives between games, so only its visited marks are cleared.
			miniMap.resetVisited();
		}
	}

	/** Drops the key presses of this frame and the rest of the touch under way, so a touch that was handled acts once. */
	public static void blockInput() {
		Input.clear();
		touchBlocked = true;
	}

	/** Set by blockInput: the rest of the touch under way (moves, release) is not passed on. */
	static boolean touchBlocked;

	/**
	 * Shows a message in the centre; it closes on a key or after a moment (BoardController.update,
	 * in the level Level.onUpdate). A message still shown gives its bubble slot up first; no text, no box.
	 */
	public static void showMessage(String text) {
		// Without a result panel or with empty text nothing changes. The hold counter restarts, so
		// a new message gets the full hold time.
		if (BoardController.resultPanel != null && text.length() > 0) {
			if (BoardController.resultPanel.active) {
				BoardController.resultPanel.hide();
			}
			BoardController.holdCounter = 0;
			BoardController.resultPanel.setText(text);
		}
	}

	/** Shows a short hint, the same way as a message. */
	public static void showHint(String text) {
		showMessage(text);
	}

	/** Updates the screen effects over the level drawn behind a panel. */
	public static void updateOverlay() {
		ScreenEffects.updateShake();
	}

	/** The row of GameData.categoryTable the equipment panel works on. */
	public static int selectedItem;

	/** 10000 while the equipment panel sells to a merchant. */
	public static int tradeMode;

	/** The skill slot set shown and filled by the slot overlay: 0 primary, 1 alternate. */
	public static int slotSet;

	/** The two skill slot sets of the slot overlay, and its buttons. */
	public static CardSprite skillSlotA, skillSlotB, skillSlotC, skillSlotD;

	public static CardSprite altSkillSlotA, altSkillSlotB, altSkillSlotC, altSkillSlotD;

	public static HudSprite assignBtnA, assignBtnB, assignBtnC, assignBtnD, refreshButton;

	/** The slot set that slotSet chooses: keys 1, 3, 7 and 9 and the level's HUD use it. */
	public static CardSprite[] activeSlots() {
		// A new array is built on each call, but it holds the shared slot objects, so changes to
		// its elements reach the HUD and the saves.
		return slotSet == 0 ? new CardSprite[] { skillSlotA, skillSlotB, skillSlotC, skillSlotD }
				: new CardSprite[] { altSkillSlotA, altSkillSlotB, altSkillSlotC, altSkillSlotD };
	}

	/** Puts card into slot; a slot of the same set that held it is emptied. */
	public static void assignSkill(CardSprite slot, Equipment card) {
		// Only the active set is searched. If card sits in slot A and goes to slot C, A is
		// emptied; the other set can still hold the same card.
		CardSprite[] set = activeSlots();
		for (int i = 0; i < set.length; i++) {
			if (set[i] != null && set[i] != slot && set[i].getCard() == card) {
				set[i].setCard(null);
			}
		}
		slot.setCard(card);
	}

	/** The refresh button of the slot overlay: switches to the other slot set. */
	public static void switchSlotSet() {
		slotSet = slotSet == 0 ? 1 : 0;
	}

	/** Both slot sets, the first then the second. */
	public static CardSprite[] allSlots() {
		// saveSkillSlots and loadSkillSlots both walk this order, so the eight saved ints line up
		// with their slots.
		return new CardSprite[] { skillSlotA, skillSlotB, skillSlotC, skillSlotD, altSkillSlotA, altSkillSlotB, altSkillSlotC, altSkillSlotD };
	}

	/** Empties both skill slot sets and the quick keys. */
	public static void clearSkillSlots() {
		CardSprite[] slots = allSlots();
		for (int i = 0; i < slots.length; i++) {
			if (slots[i] != null) {
				slots[i].setCard(null);
			}
		}
		for (int i = 0; quickKeys != null && i < quickKeys.length; i++) {
			// These are the primary set's objects, already emptied above; the loop also covers a
			// case where they were built apart.
			quickKeys[i].setCard(null);
		}
		// Back to the primary set, so the next game starts on set 0.
		slotSet = 0;
	}

	/** Saves the game (with its skill slots) to the slot. */
	public static void saveSkillSetup(int slot) {
		SaveManager.saveSlot(slot);
	}

	/** Writes the keys of the cards in both slot sets (-1 empty) after the goods; loadSkillSlots reads them. */
	public static void saveSkillSlots(DataOutputStream out) throws IOException {
		CardSprite[] slots = allSlots();
		for (int i = 0; i < slots.length; i++) {
			// Eight ints are always written, with -1 for an empty slot, so the record's length
			// does not depend on the slots.
			out.writeInt(slots[i].getCard() == null ? -1 : slots[i].getCard().getKey());
		}
	}

	/** Puts back in both slot sets the skills (BuffManager) and items (BuffCache) of the keys saveSkillSlots wrote. */
	public static void loadSkillSlots(DataInputStream in) throws IOException {
		CardSprite[] slots = allSlots();
		for (int i = 0; i < slots.length; i++) {
			// Keys are looked up as decimal strings, first among the learned skills and then among
			// the cached items. When neither table has the key, the slot gets null.
			String key = String.valueOf(in.readInt());
			Equipment card = (Equipment) com.game.buff.BuffManager.activeBuffs.get(key);
			slots[i].setCard(card != null ? card : (Equipment) com.game.buff.BuffCache.buffTable.get(key));
		}
	}

	/** Tips on the skill panel. */
	public static boolean showTips = true;

	/** Cleared when the skill panel has redrawn its list. */
	public static boolean needsRedraw;

	/** The forge's template to select on entry (0 none), and whether it enhances or inlays. */
	public static int selectedTemplateId;

	public static boolean enhancing;

	/** Forge state after its short-of-gold hint. */
	public static boolean showingInfo, showingHint;

	/** Set by the status panel's confirm when the hero may leave. */
	public static boolean exitPending;

	/** Whether the return to the big map is allowed in this level. */
	public static boolean returnMapAllowed = true;

	/** The sell screen's prompt after a failed purchase: tick makes the not-enough-gold offer (code 12). */
	public static boolean showPrompt, promptResult;

	/** The stage panel: tab shown, the option picked (0-2), and its state flags. */
	public static int stageTab, pickIndex, tabCount;

	public static byte[][] tabTable;

	public static boolean purchasing, busy, loadPending;

	/** The suit chosen on the suit panel, 1-4 (0 none). */
	public static int suitChoice;

	/** -1 while the suit panel builds its display items, then 0. */
	public static int panelState;

	/** The gift packs: points collected, the four packs claimed. */
	public static int giftPoints;

	public static boolean[] giftClaimed = new boolean[4];

	/** Writes the gift points, the claimed packs, the bought flags and the level cap to the GIFT record. */
	public static void saveGiftState() {
		RecordStream out = RecordStream.getInstance();
		out.openWrite("MR_DCA_GIFT");
		// Layout: an int, four claimed flags, then bought, hasGift and the level cap.
		// loadGiftState reads the same order.
		out.writeInt(giftPoints);
		for (int i = 0; i < giftClaimed.length; i++) {
			out.writeBoolean(giftClaimed[i]);
		}
		out.writeBoolean(giftBought);
		out.writeBoolean(hasGift);
		out.writeBoolean(levelCapEnabled);
		out.commitWrite();
	}

	/** The shop hub's flags: gift pack bought/opened/pending, the one-time purchase still to buy, buy confirmed, exit asked. */
	public static boolean giftBought, giftOpened, giftPending, hasGift = true, buyConfirmed, shouldExit;

	/** The shop hub's last status line. */
	public static String statusText;

	/** The running level's map and its renderer (level loader). */
	public static MapRenderer mapRenderer;

	/** The animation ids the running level uses (level loader). */
	public static int[] usedIds;

	/** True while the level loader runs. */
	public static boolean loading;

	/** Frames counted by the story pages. */
	public static int frameTick;

	/** The game's random seed, saved in the record header. */
	public static int storedSeed;

	/** The level band of the hero: attrs[14] + 38 and + 99 (set on load). */
	public static int lowerLimit;

	public static int upperLimit;

	/** Visited-map flags per big-map row, saved with the game. */
	public static int[][] mapTable;

	/** Extra bytes saved with the game. */
	public static byte[] extraData;

	/** The two ints that end the game record. */
	public static int footerFirst;

	public static int footerSecond;

	/** Marks the level loader running or done. */
	public static void setLoading(boolean on) {
		loading = on;
	}

	/** Seeds the game's random numbers. */
	public static void applySeed(int seed) {
		storedSeed = seed;
		// The seed is kept so the record header can save it.
		GameUtil.setSeed(seed);
	}

	/** Writes the level state of the game record; loadState reads the same fields. */
	public static void saveState(DataOutputStream out) throws IOException {
		// Four ints in this order; loadState reads them back in the same order.
		out.writeInt(levelId);
		out.writeInt(difficulty);
		out.writeInt(spawnIndex);
		out.writeInt(startEntryId);
	}

	/** Reads what saveState wrote. */
	public static void loadState(DataInputStream in) throws IOException {
		levelId = in.readInt();
		difficulty = in.readInt();
		spawnIndex = in.readInt();
		startEntryId = in.readInt();
	}

	/** The script's portrait animation (ListScene). */
	public static AnimSprite animSprite;

	/** The screen the big-map exit leads to: the level loader. */
	public static int mapScreen = 3;

	/** Frames the running level has played. */
	public static int levelFrames;

	/** Draws the running level: the map at the camera's scroll, its flash, the actors, bubbles, effects and HUD. */
	public static void drawScene(Graphics g) {
		// The actors draw from the level's sheets; building a HUD widget leaves the HUD's active.
		com.engine.sprite.AnimData.activeSet = Assets.spriteSheets;
		// The clip is reset to the whole frame first, since panels drawn in the last frame may
		// have narrowed it.
		g.setClip(0, 0, WIDTH, HEIGHT);
		clearScreen(g, 0);
		if (mapRenderer != null) {
			mapRenderer.render(g, Camera.scrollX, Camera.scrollY);
			MapRenderer.drawFlash(g);
		}
		drawActors(g);
		AnimSprite.updateAndDrawAll(g);
		SpeechBubbles.render(g);
		ScreenEffects.render(g);
		if (animSprite != null) {
			animSprite.draw(g);
		}
		// The HUD, the combo and the message come after the world, so nothing in the level covers
		// them.
		drawHud(g);
		drawCombo(g);
		if (BoardController.resultPanel != null) {
			BoardController.resultPanel.draw(g);
		}
	}

	/** Advances the running level one frame: every live actor, then the camera centres on its target. */
	public static void tickActors() {
		levelFrames++;
		if (levelFrames % 14 == 0) {
			// playCounter grows once every 14 level frames, so 140 frames add 10.
			playCounter++;
		}
		tickCount++;
		com.game.buff.BuffManager.tickCooldowns(); // the learned skills cool down a level frame at a time
		updateActors();
		// The actor that a script put on its motion track follows it, one time unit every 3 frames.
		if (controlled != null && controlled.scriptTrack >= 0) {
			// A negative trackTime restarts the count. Frames 0-2 give time 0 and frames 3-5 give
			// time 1, so the track advances every third frame.
			trackFrame = trackTime < 0 ? 0 : trackFrame + 1;
			trackTime = trackFrame / 3;
			controlled.followTrack();
		}
		// Scripts run after the actors have moved, and the camera after the scripts, so the camera
		// follows the positions of this frame.
		com.engine.script.ScriptManager.update();
		if (Camera.getTarget() != null) {
			Camera.getTarget().updateCamera();
		}
		if (mapRenderer != null) {
			Camera.update(true);
		}
		if (animSprite != null) {
			animSprite.update();
		}
	}

	/** One level frame, then this frame's keys are dropped. */
	public static void updateFrame() {
		updateFrameNoReset();
		// Keys are cleared only after the whole frame, so every part of the frame reads the same
		// presses.
		Input.clearKeys();
	}

	/** One level frame (the screen effects, the actors); the keys stay for the next reader. */
	public static void updateFrameNoReset() {
		ScreenEffects.updateShake();
		tickActors();
	}

	/** Presses the keys of mask as if from the keypad (e.g. 4096, the skip key). */
	public static void setKeyState(int mask) {
		// Presses and releases at once, so the keys of mask act as a single tap.
		Input.press(mask);
		Input.release(mask);
	}

	/**
	 * The level loader's end, by nextMode: a new game (0) shows the story (26), then the hero
	 * intro (47), each coming back through the loader; a continued game (1) takes the hero the
	 * slot loaded, where it was saved; then the level (screen 4).
	 */
	public static void runStateAction() {
		// Nothing happens while the loader still runs; the caller asks again later.
		if (loading) {
			return;
		}
		if (nextMode == 0) {
			// A new game passes through here three times: 0 shows the story, 3 shows the intro,
			// and 4 falls to the last branch and enters the level.
			nextMode = 3;
			gotoScreen(26);
		} else if (nextMode == 3) {
			nextMode = 4;
			gotoScreen(47);
		} else if (nextMode == 1 && SaveManager.gameData != null) {
			// The loaded hero is taken once; clearing gameData makes a later pass take the plain
			// branch.
			player = SaveManager.gameData;
			SaveManager.gameData = null;
			mapTable = SaveManager.mapTable;
			com.game.dialog.ItemData.stateValues = SaveManager.stateShorts;
			// The saved position is kept aside, because entering the level (startLevel and reset)
			// places the hero anew; it is put back afterwards.
			int x = player.posX, y = player.posY;
			nextMode = 4;
			gotoScreen(4);
			// The level has set the hero up; the worn gear (stats[20..24]) is put on again, with its sockets' bonuses.
			player.equipWornItems();
			player.posX = x;
			player.posY = y;
		} else {
			// Covers 2, 4 and a continue with no loaded data: the level is entered with the hero
			// as it is.
			nextMode = 4;
			gotoScreen(4);
		}
	}

	/** The actor pool of the running level; a pool slot holds one actor object. */
	public static app.player.Sprite[] actors = new app.player.Sprite[80];

	/** Pool slot of the actor bound to each level data slot, -1 none. */
	public static int[] actorIndex = new int[0];

	/** The live actors as a list through the pool: the first slot, then the next of each (-1 ends). */
	public static int headIndex = -1;
	/**
	 * The slots' links; nextIndex of a free slot carries no meaning.
	 */
	public static int[] nextIndex = new int[80];

	/** Whether a pool slot is bound to a live actor. */
	static boolean[] slotUsed = new boolean[80];

	/** The class code (Assets.stateTable) of the next actor allocActor creates, -1 by its data. */
	static int nextClass = -1;

	/** A new actor object for class code code: the hero, a boss, a monster, a pickup or a plain actor. */
	static app.player.Sprite createActor(int code) {
		switch (code) {
		case 0:
			// The hero object is created only once and then reused across levels, so its stats
			// carry over.
			if (player == null) {
				player = new Player();
			}
			return player;
		case 21:
		case 25:
		case 26:
			return new app.player.Monster();
		case 20:
		case 23:
		case 24:
		case 27:
			return new app.player.MonsterAi();
		case 45:
		case 52:
			return new app.player.Enemy();
		default:
			return new app.player.Sprite();
		}
	}

	/** The next spawn takes the class of level data slot templateIndex. */
	public static void prepareClass(int templateIndex) {
		// Field 0 of the data slot's row indexes stateTable, giving the class code; a missing
		// table or a negative index means by data.
		nextClass = templateIndex < 0 || Assets.stateTable == null ? -1
				: Assets.stateTable[app.player.Sprite.readStatAt(0, templateIndex)];
	}

	/**
	 * Binds a free pool slot to level data slot dataIndex (-1 for a spawned actor without data)
	 * and links it at the head of the live list; force binds a slot flagged 0x2 too. Returns null
	 * when the pool is full or the data slot stays unbound.
	 */
	public static app.player.Sprite allocActor(int dataIndex, boolean force) {
		int code = nextClass;
		// The prepared class is used by this one call only, so a later allocation goes back to its
		// own data.
		nextClass = -1;
		if (code < 0 && dataIndex >= 0 && Assets.stateTable != null) {
			code = Assets.stateTable[app.player.Sprite.readStatAt(0, dataIndex)];
		}
		for (int slot = 0; slot < actors.length; slot++) {
			if (slotUsed[slot]) {
				continue;
			}
			app.player.Sprite actor = createActor(code);
			// A hero already bound to a slot is returned as it is, so a second hero slot in the
			// data cannot bind it twice.
			if (actor.slot >= 0 && actor == player) {
				return player;
			}
			// A refused slot binding ends the search; no other pool slot is tried.
			if (!actor.initSlot(slot, dataIndex, force)) {
				return null;
			}
			actors[slot] = actor;
			slotUsed[slot] = true;
			nextIndex[slot] = headIndex;
			// New actors go to the head, so the list, and therefore the update order, runs from
			// newest to oldest.
			headIndex = slot;
			if (dataIndex >= 0 && dataIndex < actorIndex.length) {
				actorIndex[dataIndex] = slot;
			}
			return actor;
		}
		return null;
	}

	/**
	 * Takes the live actor in pool slot slot out of the list and frees its slot; returns it, or
	 * null when the slot holds no live actor.
	 */
	public static app.player.Sprite freeActor(int slot) {
		if (slot < 0 || slot >= actors.length || !slotUsed[slot]) {
			return null;
		}
		app.player.Sprite actor = actors[slot];
		// Unlinking walks the list to find the predecessor. With a list 5 → 2 → 7, freeing 2 sets
		// nextIndex[5] to 7.
		if (headIndex == slot) {
			headIndex = nextIndex[slot];
		} else {
			for (int i = headIndex; i >= 0; i = nextIndex[i]) {
				if (nextIndex[i] == slot) {
					nextIndex[i] = nextIndex[slot];
					break;
				}
			}
		}
		slotUsed[slot] = false;
		// The data slot's binding is cleared only while it still points at this pool slot.
		if (actor.dataIndex >= 0 && actor.dataIndex < actorIndex.length && actorIndex[actor.dataIndex] == slot) {
			actorIndex[actor.dataIndex] = -1;
		}
		// A slot of -1 marks the actor free; updateActors checks this to skip an actor that died
		// during its own update.
		actor.slot = -1;
		return actor;
	}

	/** Builds the actors of the loaded level (Assets.statData): one per data slot not flagged 0x2. */
	public static void startLevel() {
		for (int i = 0; i < actors.length; i++) {
			actors[i] = null;
			slotUsed[i] = false;
			nextIndex[i] = -1;
		}
		if (player != null) {
			// Without this the kept hero object would still hold its old slot, and allocActor
			// would return it unbound.
			player.slot = -1;
		}
		headIndex = -1;
		controlled = null;
		focusActor = null;
		trackGroup = -1;
		com.engine.script.ScriptManager.clear();
		int slots = Assets.statOffsets == null ? 0 : Assets.statOffsets.length;
		actorIndex = new int[slots];
		for (int i = 0; i < slots; i++) {
			actorIndex[i] = -1;
		}
		for (int i = 0; i < slots; i++) {
			// Data slots are bound in order and each goes to the head, so the live list runs from
			// the last data slot to the first.
			app.player.Sprite actor = allocActor(i, false);
			if (actor != null) {
				actor.reset();
			}
		}
		// A level without a hero slot still gets the hero, where the save left it.
		if (player == null || player.slot < 0) {
			// The hero is spawned with force and no data slot, with its class prepared as 0.
			nextClass = 0;
			app.player.Sprite hero = allocActor(-1, true);
			if (hero != null) {
				hero.reset();
			}
		}
	}

	/** One tick of every live actor: its state, its move (with collision) and its animation (the list may change while it runs). */
	public static void updateActors() {
		if (player != null) {
			// The hero's stars rise from his feet, on the screen.
			emitter.spawnArea.setBounds((player.posX >> 8) - 16 - Camera.scrollX, (player.posY >> 8) - 8 - Camera.scrollY, 32, 8);
		}
		for (int i = headIndex; i >= 0; ) {
			// The next slot is read before the update, because the update may free this actor and
			// change its link.
			int next = nextIndex[i];
			app.player.Sprite actor = actors[i];
			if (slotUsed[i]) {
				actor.update();
				// A falling actor (state 4) pays its rewards once (Sprite.onDeath).
				if (actor.state == 4) {
					actor.onDeath();
				}
				// An actor that died in its update has left its slot.
				if (actor.slot == i) {
					actor.updateCollision();
					actor.updateAnim();
				}
			}
			i = next;
		}
		if (textTimer > 0) {
			textTimer--;
		}
	}

	/** Draws every live actor, lower on the screen later, then their damage numbers and the floating message. */
	public static void drawActors(Graphics g) {
		int count = 0;
		// Sized to the pool, which holds every live actor.
		app.player.Sprite[] order = new app.player.Sprite[actors.length];
		for (int i = headIndex; i >= 0; i = nextIndex[i]) {
			if (slotUsed[i]) {
				order[count++] = actors[i];
			}
		}
		// Actors lower on the screen are drawn later, so they overlap those above. The sort is
		// stable, so equal heights keep list order.
		java.util.Arrays.sort(order, 0, count, (a, b) -> Integer.compare(a.posY, b.posY));
		for (int i = 0; i < count; i++) {
			order[i].render(g);
		}
		for (int i = 0; i < count; i++) {
			// Damage numbers come after all bodies, so no actor covers them.
			order[i].drawFloatTexts(g);
		}
		if (textTimer > 0 && floatingText != null) {
			// Anchor 17 is TOP|HCENTER: centred, 60 px from the top.
			GameUtil.drawText(g, floatingText, WIDTH / 2, 60, 17, 0xFFFFFF, 0);
		}
	}

	/** A message over the level for two seconds; "#Equip_...#" style tags are dropped. */
	public static void showText(String text) {
		// Every #...# run is dropped, so "a#Equip_1#b" becomes "ab".
		floatingText = text.replaceAll("#[^#]*#", "");
		// Counted down once per level tick in updateActors.
		textTimer = 30;
	}

	/** The message showText shows and the ticks it stays. */
	public static String floatingText;
	public static int textTimer;

	/** The actor the hero strikes now (the HUD shows its HP); a hop strike drops it when it dies. */
	public static app.player.Sprite focusActor;

	/** Makes sprite the hero's current target. */
	public static void setTarget(app.player.Sprite sprite) {
		focusActor = sprite;
	}

	/** Actors the hero struck in this level, the last one first. */
	public static java.util.Vector struckActors = new java.util.Vector();

	/** Records an actor the hero struck. */
	public static void addActor(app.player.Sprite sprite) {
		struckActors.removeElement(sprite);
		// Removing the actor first keeps the list free of duplicates, with the latest strike in
		// front.
		struckActors.insertElementAt(sprite, 0);
	}

	/** Hits on monsters by the hero in a row, and the tick of the last one. */
	public static int hitCount;
	public static int lastHitTick;

	/** Counts one more hit of the hero; a pause of over 40 ticks starts a new row. */
	public static void addHitCount() {
		// With tickCount 100 and the last hit at 50, the gap of 50 exceeds 40, so the count
		// restarts at 1.
		hitCount = tickCount - lastHitTick > 40 ? 1 : hitCount + 1;
		lastHitTick = tickCount;
	}

	/** While a row of hits runs, its count (digit images) and the combo label, right of centre. */
	static void drawCombo(Graphics g) {
		// The combo hides by itself 40 ticks after the last hit, even though hitCount keeps its
		// value.
		if (hitCount <= 0 || tickCount - lastHitTick > 40 || comboImages == null) {
			return;
		}
		String digits = String.valueOf(hitCount);
		// Digits are laid out so they end 100 px from the right, assuming equal digit widths. For
		// 12 with 20 px digits, x starts at 500.
		int x = WIDTH - 100 - digits.length() * comboImages[1].getWidth();
		for (int i = 0; i < digits.length(); i++) {
			// A digit character's value plus 1 is its image index; anchor 20 is TOP|LEFT.
			Image digit = comboImages[digits.charAt(i) - '0' + 1];
			g.drawImage(digit, x, 120, 20);
			x += digit.getWidth();
		}
		g.drawImage(comboImages[0], x + 4, 120, 20);
	}

	/** Ticks of the running level. */
	public static int tickCount;

	/** The actor that follows a motion track (Sprite.takeControl), and its track state. */
	public static app.player.Sprite controlled;
	public static int trackGroup = -1;
	public static int trackDataIndex = -1;
	public static int trackTime = -1;
	public static int trackFrame;

	/** The motion track group of level data slot dataIndex (field 6 of its row), -1 none. */
	public static int motionGroup(int dataIndex) {
		if (dataIndex < 0 || Assets.motionTable == null) {
			return -1;
		}
		int group = app.player.Sprite.readStatAt(6, dataIndex);
		// Any out-of-range group counts as none.
		return group >= 0 && group < Assets.motionTable.length ? group : -1;
	}

	/** Actor scripts wait while set. */
	public static boolean frozen;

	/** A direction is held: Player.think keeps the hero walking instead of sending it back to idle. */
	public static boolean directionHeld;

	/** Touch input of the level; locked while a dash runs. */
	public static final class TouchInput {
		public boolean locked;
	}

	public static TouchInput touchInput = new TouchInput();

	/** Player input reaches the hero while set. */
	public static boolean inputEnabled = true;

	/** Fade of a level exit: done, and ticks since it started. */
	public static boolean fadeDone;
	public static int fadeTimer;

	/** Drinks potions on its own when HP runs low. */
	public static boolean autoUse;

	/** Flat damage added to every hit of the hero; crit chance bonus (per mille). */
	public static int bonusDamage;
	public static int luckBonus;

	/** Gold lost on the hero's deaths in this level. */
	public static int penalty;

	/** Double experience and double drop offers, and the zoom on critical hits. */
	public static boolean doubleExp;
	public static boolean doubleDrop;
	public static boolean critZoomOn = true;

	/** The level cap applies while set; only the paid max-level upgrade lifts it (PayHandler), kept in the GIFT record. */
	public static boolean levelCapEnabled = true;

	/** The boss fell: the stage is cleared. */
	public static boolean bossMode;

	/** The level is ending: no new attacks start. */
	public static boolean levelEnding;

	/** Colour of the boss-death screen tint. */
	public static int drawColor = 0xFFFFFF;

	/** The boss's closing line, shown when it falls. */
	public static String pendingText = "";

	/** Sounds of falling actors. */
	public static SoundPlayer soundPlayer = new SoundPlayer();

	/** The particles of the hero's effects. */
	public static com.game.sprite.ParticleEmitter emitter;

	/** The first-skill hint was shown; the actor it points at. */
	public static boolean tutorialShown;
	public static app.player.Sprite tutorialTarget;

	/** Drop chance bonus in percent: 10 per difficulty step. */
	public static int getDropBonus() {
		// For hell (2) this gives 20 percent.
		return difficulty * 10;
	}

	/** Most drop piles one monster leaves: 2, one more per difficulty step. */
	public static int getMaxDrops() {
		// Hell (2) allows 4 piles.
		return 2 + difficulty;
	}

	/** Draws an emote animation; true once it has played out. */
	public static boolean drawAnim(Graphics g, AnimSprite anim) {
		anim.update();
		drawSprite(g, anim);
		return anim.hasFlag(4);
	}

	/** Ends the level (track event 14, a script): the level-end screen, with levelend.txt. */
	public static void endLevel() {
		// New attacks stop before the screen switch.
		levelEnding = true;
		app.scene.LevelEndScreen.levelEndText = 1;
		soundManager.play(SoundManager.SFX_LEVEL_COMPLETE);
		gotoScreen(27);
	}

	/** Goes on to stage id through the loader. */
	public static void loadStage(int id) {
		levelId = id;
		gotoScreen(3);
	}

	/** Requests the level's exit; the level screen leaves once it can. */
	public static void setExitPending() {
		exitPending = true;
	}

	/** Reloads the hero's animation after a form change (rage, whirlwind). */
	public static void loadAnimation() {
		// Nothing is reloaded for an id outside the loaded table or a hero without an animation.
		if (player != null && player.animId >= 0 && player.animId < Assets.animData.length && player.anim != null) {
			player.anim.setAnimData(Assets.animData[player.animId]);
		}
	}

	/** The hero fell: the level stops taking input until the death screen. */
	public static void onPlayerDeath() {
		inputEnabled = false;
		focusActor = null;
	}

	/** Equipment changed: the hero's stats are recomputed. */
	public static void refreshEquipment() {
		if (player != null) {
			player.refreshStats();
		}
	}

	/** The camera follows the hero again. */
	public static void resetCamera() {
		Camera.setTarget(player);
	}

	/** Saves the slot after a paid or consumed item. */
	public static void savePayData(int slot) {
		SaveManager.saveSlot(slot);
	}

	/** Empties quick key j. */
	public static void unequipSlot(int j) {
		if (quickKeys != null && j >= 0 && j < quickKeys.length && quickKeys[j] != null) {
			quickKeys[j].setCard(null);
		}
	}

	/** The running level (screens 4 and 101): keys and touches to the hero, then updateFrame and drawScene. */
	static final class Level implements Screen {

		/** Screen 4 builds the level's actors; 101 resumes it as it was. */
		final boolean fresh;

		Level(boolean fresh) {
			this.fresh = fresh;
		}

		@Override
		public void onEnter() {
			if (fresh) {
				// The HUD images that a scene released (the story's group 14) are loaded again.
				com.app.map.HudData.reset();
				MapRenderer.init();
				tickCount = 0;
				lastDirKey = 0; // its tick counted in the level before: a first press would dash
				hitCount = 0;
				levelEnding = false;
				bossMode = false;
				exitPending = false;
				inputEnabled = true;
				struckActors.removeAllElements();
				// startLevel may create the hero itself (class code 0), so player is only read
				// after it.
				startLevel();
				// The level slides in from the left.
				transitions.start((byte) 0);
				// A new game's hero has no level yet: it starts at level 1 (Player.clearStats).
				if (player.stats[19] <= 0) {
					player.clearStats();
				}
				Camera.setTarget(player);
				Camera.clamped = false;
				// The camera's bounds cover the map's full pixel size: 0,0 up to width-1, height-1
				// inclusive.
				Camera.worldBounds[0] = Camera.worldBounds[1] = 0;
				Camera.worldBounds[2] = (short) (mapRenderer.map.pixelWidth - 1);
				Camera.worldBounds[3] = (short) (mapRenderer.map.pixelHeight - 1);
				// The HUD's mini map (SmallMapInfo.bin, a node per level) marks the level entered.
				if (miniMap == null) {
					miniMap = new com.app.map.MiniMap();
					miniMap.load();
					miniMap.setViewport(new com.app.map.Rect(524, 48, 108, 72));
					miniMap.setVisible(true);
				}
				miniMap.selectRegion(levelId);
				miniMap.markVisited(levelId);
				// The stage panel's option hands its purchase on: the goods row ItemData.itemIds[1] is bought as the store buys.
				if (purchasing) {
					purchasing = false;
					// Count field 10 is set to 1 before buying, so exactly one unit is bought.
					Equipment item = Equipment.createTypedItem((byte) 1, com.game.dialog.ItemData.itemIds[1]);
					item.stats[10] = (short) 1;
					showMessage(app.player.Sprite.buy(player, item, 1) == app.player.Sprite.buyOk ? "物品购买成功" : "金币不足");
					BoardController.holdCounter = -20; // its hold time starts once the level has slid in (20 frames)
				}
			} else {
				// The resumed level runs as screen 4: actors move only there (Sprite.updateCollision).
				currentScreen = 4;
			}
		}

		@Override
		public void onUpdate() {
			// Keys first, then the level frame, which leaves the keys in place; updateFrame's
			// clearing is not used here.
			readLevelKeys();
			updateFrameNoReset();
			// Checked only while this level is still the screen, since the frame may have switched
			// to a menu.
			if (screen == this && exitPending) {
				exitPending = false;
				endLevel();
			}
			// A message (showMessage) closes after the panels' hold time, which frees its bubble slot.
			if (BoardController.resultPanel != null && BoardController.resultPanel.active && ++BoardController.holdCounter >= BoardController.holdFrames) {
				BoardController.holdCounter = 0;
				BoardController.resultPanel.hide();
			}
		}

		@Override
		public void onDraw(Graphics g) {
			drawScene(g);
		}

		@Override
		public void onTouch(int x, int y, byte action) {
			touchLevel(x, y, action);
		}

		@Override
		public void onExit() {
		}
	}

	/** The key bit of number key 0; number key n is NUM_KEY << n (the activity maps KEYCODE_0-9 onto them). */
	public static final int NUM_KEY = 0x10000;

	/** The direction keys in Player.onKey order (1 left, 2 right, 3 up, 4 down), the last pressed and when. */
	static final int[] DIR_MASKS = { 4, 8, 1, 2 };
	static int lastDirKey, lastDirTick;

	/** Number keys 1, 3, 7, 9 use quick keys 0-3; number key 0 starts the whirlwind. */
	static final int[] QUICK_NUMBERS = { 1, 3, 7, 9 };

	/**
	 * Passes this frame's keys to the hero as Player.onKey codes: a direction walks while held (a
	 * second press within 6 ticks dashes), fire attacks or picks up, number 0 whirls, numbers 1/3/7/9
	 * use the quick keys; no direction held stops a walk.
	 */
	static void readLevelKeys() {
		if (player == null || !inputEnabled) {
			return;
		}
		boolean held = padKey != 0;
		// The on-screen pad repeats its direction only while the hero is idle (state 0), so an
		// action is not cut short.
		if (held && player.state == 0) {
			player.onKey((byte) padKey);
		}
		for (int i = 0; i < 4; i++) {
			if (Input.isPressed(DIR_MASKS[i])) {
				// The same direction pressed again within 6 ticks dashes with codes 7-10. Left at
				// tick 10 and again at tick 14 sends 7.
				boolean dash = lastDirKey == i + 1 && tickCount - lastDirTick <= 6;
				lastDirKey = i + 1;
				lastDirTick = tickCount;
				player.onKey((byte) (dash ? i + 7 : i + 1));
				held = true;
			} else if (Input.isKeyDown(DIR_MASKS[i])) {
				held = true;
				if (player.state == 0) {
					player.onKey((byte) (i + 1));
				}
			}
		}
		directionHeld = held;
		// A walk (state 1) stops when no key and no pad direction is held.
		if (!held && player.state == 1) {
			player.onKey((byte) 0);
		}
		if (Input.isPressed(0x4000)) {
			player.onKey((byte) 5);
		}
		// The menu key opens the key page (28), back the in-game menu (31).
		if (Input.isPressed(0x1000 | 0x2000)) {
			gotoScreen(Input.isPressed(0x1000) ? 28 : 31);
			// Leaving for a menu skips the number keys of this frame.
			return;
		}
		if (Input.isPressed(NUM_KEY)) {
			player.onKey((byte) 6);
		}
		CardSprite[] slots = activeSlots();
		for (int i = 0; i < QUICK_NUMBERS.length; i++) {
			// Index i of QUICK_NUMBERS is slot i of the active set.
			if (Input.isPressed(NUM_KEY << QUICK_NUMBERS[i]) && slots[i] != null) {
				player.useItem(slots[i].getCard());
			}
		}
	}

	/** The on-screen pad (bottom left) and the Player.onKey direction (1-4) it holds, 0 none. */
	static final com.app.map.DirectionPad pad = new com.app.map.DirectionPad(new com.app.map.Rect(10, HEIGHT - 130, 120, 120), null);
	static int padKey;

	/**
	 * The on-screen controls of the level: the menu button, the pad (a side 3-6 walks while held, a
	 * double tap 8-11 dashes, 2 released) and the attack button (bottom right).
	 */
	static void touchLevel(int x, int y, byte action) {
		// The HUD's buttons, top right: the shop hub (39), the quest log (48), the in-game menu (31).
		if (action == 1 && x >= HUD_BUTTONS[0][0] && y < MENU_BUTTON[1]) {
			// Searching from the right takes the rightmost button whose left edge is at or left of
			// x. An x of 520 picks the second button and opens 48.
			for (int i = HUD_BUTTONS.length - 1; i >= 0; i--) {
				if (x >= HUD_BUTTONS[i][0]) {
					gotoScreen(HUD_BUTTONS[i][1]);
					return;
				}
			}
		}
		// The quick slots of the active set, bottom centre: a tap uses the card as its number key does.
		int slot = (x - QUICK_SLOTS[0]) / QUICK_SLOTS[2];
		// The slot comes from the step, and the remainder rejects the gaps. x 260 gives slot 1
		// with remainder 8; x 245 gives remainder 65, a gap.
		if (action == 1 && x >= QUICK_SLOTS[0] && slot < 4 && (x - QUICK_SLOTS[0]) % QUICK_SLOTS[2] < QUICK_SLOTS[3]
				&& y >= QUICK_SLOTS[1] && y < QUICK_SLOTS[1] + QUICK_SLOTS[3] && player != null && inputEnabled) {
			player.useItem(activeSlots()[slot].getCard());
			return;
		}
		if (miniMap != null) {
			miniMap.handleDrag(x, y, action);
		}
		int side = pad.handleTouch(x, y, action);
		if (side >= 3 && side <= 6) {
			// The direction is sent only when the side changes, so holding the pad sends it once
			// here; readLevelKeys repeats it while the hero is idle.
			if (padKey != side - 2 && player != null && inputEnabled) {
				player.onKey((byte) (side - 2));
			}
			padKey = side - 2;
		} else if (side >= 8 && side <= 11) {
			padKey = side - 7;
			if (player != null && inputEnabled) {
				// Double-tap codes 8-11 map to onKey codes 7-10, the same dash codes that a double
				// key press sends.
				player.onKey((byte) (side - 1));
			}
		} else if (side == 2) {
			padKey = 0;
		}
		// The attack area is the bottom-right 120 px square. A press and release there act as the
		// fire key for readLevelKeys.
		if (x >= WIDTH - 120 && y >= HEIGHT - 120) {
			if (action == 0) {
				Input.press(0x4000);
			} else if (action == 1) {
				Input.release(0x4000);
			}
		}
	}

	/** The HUD: hp (red) and rage (yellow) bars over their maxima, the level and gold, the pad and attack button frames. */
	static void drawHud(Graphics g) {
		if (player == null) {
			return;
		}
		g.setColor(0x202020);
		g.fillRect(8, 8, 152, 22);
		g.setColor(0xD02020);
		// The bar's width is 148 * hp / max; 50 of 200 draws 37 px. The max(1) avoids dividing by
		// zero, and negative hp draws nothing.
		g.fillRect(10, 10, 148 * Math.max(0, player.stats[1]) / Math.max(1, player.stats[2]), 8);
		g.setColor(0xE0C020);
		// Rage above its maximum is drawn as a full bar.
		g.fillRect(10, 20, 148 * Math.max(0, Math.min(player.stats[3], player.stats[4])) / Math.max(1, player.stats[4]), 8);
		GameUtil.drawText(g, "Lv" + player.stats[19] + "  " + player.stats[14], 166, 10, 20, 0xFFFFFF, 0);
		g.setColor(0x808080);
		g.drawRect(10, HEIGHT - 130, 120, 120);
		pad.draw(g);
		g.drawRect(WIDTH - 110, HEIGHT - 110, 100, 100);
		for (int i = 0; i < HUD_BUTTONS.length; i++) {
			g.setColor(0x2F5FB0);
			// Every button is 64 px wide and fills the band down to MENU_BUTTON[1] less the
			// margins.
			g.fillRect(HUD_BUTTONS[i][0], 4, 64, MENU_BUTTON[1] - 8);
			GameUtil.drawText(g, HUD_WORDS[i], HUD_BUTTONS[i][0] + 8, 14, 20, 0xFFFFFF, 0);
		}
		if (miniMap != null) {
			miniMap.draw(g);
		}
		drawQuickSlots(g);
	}

	/** The four quick slots of the active set (keys 1, 3, 7, 9), bottom centre: a frame each with its card, moved there from the overlay's place for the draw. */
	static void drawQuickSlots(Graphics g) {
		CardSprite[] slots = activeSlots();
		for (int i = 0; i < slots.length; i++) {
			int x = QUICK_SLOTS[0] + i * QUICK_SLOTS[2];
			g.setColor(0x808080);
			g.drawRect(x, QUICK_SLOTS[1], QUICK_SLOTS[3], QUICK_SLOTS[3]);
			// The slot's overlay rectangle is copied, moved to the HUD spot for the draw, then
			// restored, so the panels still find it where they expect.
			com.app.map.Rect overlay = new com.app.map.Rect(slots[i].rect);
			slots[i].rect.setBounds(x, QUICK_SLOTS[1], QUICK_SLOTS[3], QUICK_SLOTS[3]);
			slots[i].draw(g);
			slots[i].rect.copyFrom(overlay);
		}
	}

	/** The HUD's quick slots: left edge and top of the first, the step to the next, their size. */
	static final int[] QUICK_SLOTS = { 180, HEIGHT - 74, 72, 64 };

	/** The HUD's mini map of the levels. */
	public static com.app.map.MiniMap miniMap;

	/** The HUD's menu button (top right, left edge and bottom): a tap opens the in-game menu (31). */
	static final int[] MENU_BUTTON = { 572, 40 };

	/** The HUD's buttons: left edge and the screen each opens, and their words. */
	static final int[][] HUD_BUTTONS = { { 428, 39 }, { 500, 48 }, { MENU_BUTTON[0], 31 } };
	static final String[] HUD_WORDS = { "SHOP", "QUEST", "MENU" };

	/** Reads what saveGiftState wrote (absent: no points, nothing claimed or bought, the cap on). */
	public static void loadGiftState() {
		if (RecordStream.recordExists("MR_DCA_GIFT")) {
			RecordStream in = RecordStream.getInstance();
			in.openRead("MR_DCA_GIFT");
			// The reads follow saveGiftState's writes; without a record the fields keep their
			// current values.
			giftPoints = in.readInt();
			for (int i = 0; i < giftClaimed.length; i++) {
				giftClaimed[i] = in.readBoolean();
			}
			giftBought = in.readBoolean();
			hasGift = in.readBoolean();
			levelCapEnabled = in.readBoolean();
			in.closeRead();
		}
	}

	/**
	 * Screen 23, the hero's death (Player state 4): the level stands still under a shade. Fire or a
	 * tap revives the hero at full hp for the gold lost (penalty) and resumes the level (101); back
	 * ends the game unsaved (exitToMenu) for the title.
	 */
	static final class Death implements Screen {

		@Override
		public void onEnter() {
		}

		@Override
		public void onUpdate() {
			// Fire is checked before back, so a frame with both revives.
			if (Input.isPressed(0x4000)) {
				revive();
			} else if (Input.isPressed(0x2000)) {
				gotoScreen(2);
				exitToMenu(false);
			}
		}

		@Override
		public void onDraw(Graphics g) {
			drawScene(g);
			g.setColor(0x400000);
			g.fillRect(0, HEIGHT / 2 - 20, WIDTH, 40);
			GameUtil.drawText(g, "" + penalty, WIDTH / 2, HEIGHT / 2, 3, 0xFFFFFF, 0);
		}

		@Override
		public void onTouch(int x, int y, byte action) {
			if (action == 1) {
				revive();
			}
		}

		@Override
		public void onExit() {
		}

		/** The hero stands up at full hp; the death's penalty is paid from the gold. */
		static void revive() {
			// Math.max caps a negative penalty at the gold held: -500 with 300 gold adds -300,
			// leaving 0.
			addGold(Math.max(penalty, -player.stats[14]));
			penalty = 0;
			// Full hp is the maximum in stats[2].
			player.stats[1] = player.stats[2];
			player.startAction(0, -1);
			soundManager.play(SoundManager.SFX_GETUP_1);
			inputEnabled = true;
			// Screen 101 resumes the level without rebuilding its actors.
			gotoScreen(101);
		}
	}

	/** The screen transition over the frame (a level's slide-in). */
	public static com.game.transition.TransitionManager transitions = new com.game.transition.TransitionManager();
}

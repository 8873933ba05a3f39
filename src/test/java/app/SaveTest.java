/*
 * Plays the save-slot flows end to end through Play. Each test boots to the slot page and plays or
 * forges a game state by setting GameCanvas and the buff tables directly. It saves that state
 * through the calls the menu uses, tears the activity down, and boots again to check what the slot
 * page and the continued game show. Static state outlives each activity, so noSaves empties the
 * app's files folder before every test. The helpers fix the order of the flow: slots, then
 * newGame, then saveAndQuit.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import app.player.Sprite;
import app.savedata.SaveManager;
import app.screen2.SaveSlotScreen;
import app.screen2.WarriorInfoScreen;
import app.screen2.WindowManager;

import com.game.buff.BuffAdder;
import com.game.buff.BuffCache;
import com.game.buff.BuffManager;
import com.game.buff.Equipment;
import com.game.buff.GameData;
import com.game.buff.SkillSlots;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

/** The save-slot page (16): new game, story, hero intro, loader, saving, continuing, overwriting. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SaveTest {

	/** No save from an earlier test (the records stay in the folder of the first test's app). */
	@Before
	public void noSaves() {
		// Uses Platform.context when it is set and falls back to the Robolectric application
		// otherwise.
		android.content.Context context = platform.ui.core.Platform.context != null
				? platform.ui.core.Platform.context : RuntimeEnvironment.getApplication();
		for (java.io.File file : context.getFilesDir().listFiles()) {
			file.delete();
		}
	}

	/** Starts the app and opens the slot page from the title. */
	static Play slots() throws Exception {
		Play play = new Play();
		play.start();
		// After 80 frames the first screen is up; the centre key, the tap at 320 325 and the tap
		// at 125 160 lead to the slot page, which the assert checks by its id 16.
		play.step("wait 80");
		play.step("key dpad_center");
		play.step("wait 1");
		play.step("tap 320 325");
		play.step("wait 30");
		play.step("tap 125 160");
		play.step("wait 20");
		assertEquals(16, GameCanvas.currentScreen);
		return play;
	}

	/** From the slot page: NEW in slot 1, the loader, the story, the hero intro, the level. */
	static Play newGame() throws Exception {
		Play play = slots();
		// NEW on slot 1 opens the loader (3); each 150-frame wait lets the next screen come up,
		// and the centre key leaves the story (26) and then the hero intro (47) until the level
		// (4) runs.
		play.step("tap 525 78");
		assertEquals(3, GameCanvas.currentScreen);
		play.step("wait 150");
		assertEquals(26, GameCanvas.currentScreen);
		play.step("key dpad_center");
		play.step("wait 150");
		assertEquals(47, GameCanvas.currentScreen);
		play.step("key dpad_center");
		play.step("wait 150");
		assertEquals(4, GameCanvas.currentScreen);
		return play;
	}

	/** Saves the running game as the menu's return to the title does, and closes the app. */
	static void saveAndQuit(Play play) {
		// Screen 2 is set before exitToMenu(true) writes the save; destroying the controller ends
		// this activity, so the next slots call builds a fresh one.
		GameCanvas.gotoScreen(2);
		GameCanvas.exitToMenu(true);
		play.controller.pause().stop().destroy();
	}

	@Test
	public void newGameInAnEmptySlotReachesTheLevelWithItsHero() throws Exception {
		Play play = newGame();
		// A new game starts on level 38, and the hero must sit in actors at its own slot index.
		assertEquals(38, GameCanvas.levelId);
		assertNotNull(GameCanvas.player);
		assertTrue(GameCanvas.player.slot >= 0);
		assertEquals(GameCanvas.player, GameCanvas.actors[GameCanvas.player.slot]);
		// the hero shows in its own colours (tools/anim.py id 0), not in a HUD widget's
		assertHeroShown(play);
	}

	@Test
	public void theLoaderShowsATipOfMoreThanFifteenLines() throws Exception {
		Play play = slots();
		String[] tips = Assets.tipTexts;
		// A single tip of sixteen lines split by |; the real tips are put back in finally, so
		// later tests see them even if the tap throws.
		Assets.tipTexts = new String[] { "1|2|3|4|5|6|7|8|9|10|11|12|13|14|15|16" };
		try {
			play.step("tap 525 78");
			play.step("wait 1");
		} finally {
			Assets.tipTexts = tips;
		}
		assertEquals(3, GameCanvas.currentScreen);
		// The loader's tip label counts all 16 lines.
		assertEquals(16, ((app.scene.LoadingScreen) GameCanvas.screen).tipText.lineCount);
	}

	/** The hero is drawn, in its own colours (tools/anim.py id 0), where the camera shows it. */
	static void assertHeroShown(Play play) {
		android.graphics.Bitmap shot = play.shot();
		// posX and posY carry 8 fraction bits; the point 28 above posY, less the camera scroll, is
		// scaled from the 640 by 360 grid to the shot's size.
		int pixel = shot.getPixel(((GameCanvas.player.posX >> 8) - app.screen.Camera.scrollX) * shot.getWidth() / 640,
				((GameCanvas.player.posY >> 8) - 28 - app.screen.Camera.scrollY) * shot.getHeight() / 360);
		// Either of the two colours passes, and on failure the message shows the pixel in hex.
		assertTrue(Integer.toHexString(pixel), pixel == 0xFFD84141 || pixel == 0xFFFF9191);
	}

	@Test
	public void aSavedGameShowsOnItsSlotAndContinuesAsItWas() throws Exception {
		Play play = newGame();
		// stats[14] shows as the slot's gold and stats[19] as its level, as the label checks below
		// show.
		GameCanvas.player.stats[14] = 777;
		GameCanvas.player.stats[19] = 5;
		GameCanvas.player.posX = 300 << 8;
		// The slot label reads the counter as seconds: 3725 = 1 × 3600 + 2 × 60 + 5, which shows
		// as "1:2:5".
		GameCanvas.playCounter = 3725;
		GameCanvas.levelId = 12;
		GameCanvas.spawnIndex = 2;
		// The counts are taken before the save and the tables are cleared after quitting, so equal
		// counts after continuing can only come from the loaded save.
		int items = BuffManager.activeBuffs.size();
		int skills = SkillSlots.skillTable.size();
		saveAndQuit(play);
		BuffManager.activeBuffs.clear();
		SkillSlots.skillTable.clear();

		play = slots();
		// Only slot 1 is marked as saved.
		assertTrue(SaveManager.savedFlags[0]);
		assertFalse(SaveManager.savedFlags[1]);
		assertEquals("5", slotLabel("slot1LevelLabel"));
		assertEquals("777", slotLabel("slot1GoldLabel"));
		assertEquals("1:2:5", slotLabel("slot1TimeLabel"));
		// The tap at 525 130 continues slot 1; it goes through the loader (3) straight to the
		// level (4), with no story.
		play.step("tap 525 130");
		assertEquals(3, GameCanvas.currentScreen);
		play.step("wait 150");
		assertEquals(4, GameCanvas.currentScreen);
		assertEquals(12, GameCanvas.levelId);
		assertEquals(2, GameCanvas.spawnIndex);
		assertEquals(777, GameCanvas.player.stats[14]);
		assertEquals(5, GameCanvas.player.stats[19]);
		assertEquals(300, GameCanvas.player.posX >> 8);
		// The counter may move on during the frames after loading, so only a lower bound is
		// checked.
		assertTrue(GameCanvas.playCounter >= 3725);
		assertTrue(items > 0);
		assertEquals(items, BuffManager.activeBuffs.size());
		assertEquals(skills, SkillSlots.skillTable.size());
	}

	@Test
	public void bothQuickSlotSetsAreKeptWithTheSave() throws Exception {
		Play play = newGame();
		// The first two entries of activeBuffs are cast to Equipment, so the new game must hold at
		// least two such entries.
		java.util.Enumeration<?> skills = BuffManager.activeBuffs.elements();
		com.game.buff.Equipment first = (com.game.buff.Equipment) skills.nextElement();
		com.game.buff.Equipment second = (com.game.buff.Equipment) skills.nextElement();
		// One card goes to the first quick key and one to slot C of the alternate set, so the
		// saving of each set is checked.
		GameCanvas.quickKeys[0].setCard(first);
		GameCanvas.altSkillSlotC.setCard(second);
		saveAndQuit(play);

		play = slots();
		play.step("tap 525 130");
		play.step("wait 150");
		assertEquals(4, GameCanvas.currentScreen);
		// The expected card is looked up by the saved item's key in the table as it was loaded.
		assertEquals(BuffManager.activeBuffs.get(String.valueOf(first.getKey())), GameCanvas.quickKeys[0].getCard());
		assertEquals(BuffManager.activeBuffs.get(String.valueOf(second.getKey())), GameCanvas.altSkillSlotC.getCard());
	}

	@Test
	public void newGameOverASaveAsksAndCancelKeepsIt() throws Exception {
		Play play = newGame();
		GameCanvas.player.stats[14] = 555;
		saveAndQuit(play);

		play = slots();
		play.step("tap 525 78");
		// NEW over a used slot asks first instead of starting.
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		// Button 2 (neutral) cancels: the page stays and the save and its gold label are kept;
		// button 0 then confirms, which starts the loader and clears the slot on disk.
		play.step("dialog 2");
		assertEquals(16, GameCanvas.currentScreen);
		assertTrue(SaveManager.loadSlots()[0]);
		assertEquals("555", slotLabel("slot1GoldLabel"));
		play.step("tap 525 78");
		play.step("dialog 0");
		assertEquals(3, GameCanvas.currentScreen);
		assertFalse(SaveManager.loadSlots()[0]);
	}

	@Test
	public void theStoryRunsItsPagesAndTheHeroIntroBacksOutToTheSlots() throws Exception {
		Play play = slots();
		play.step("tap 525 78");
		play.step("wait 150");
		assertEquals(26, GameCanvas.currentScreen);
		// The story (26) stays through 60 more frames, then hands over to the loader (3) for the
		// hero intro (47), whose back key returns to the slot page.
		play.step("wait 60");
		assertEquals(26, GameCanvas.currentScreen);
		play.step("wait 80");
		assertEquals(3, GameCanvas.currentScreen);
		play.step("wait 150");
		assertEquals(47, GameCanvas.currentScreen);
		play.step("key back");
		play.step("wait 2");
		assertEquals(16, GameCanvas.currentScreen);
	}

	@Test
	public void aNewGameRunsOnTapsAlone() throws Exception {
		Play play = new Play();
		play.start();
		play.step("wait 80");
		assertEquals(24, GameCanvas.currentScreen);
		// Every step is a tap or a wait, so no key is needed from the title to the hero intro.
		for (String step : "tap 320 180,wait 1,tap 320 325,wait 30,tap 125 160,wait 20,tap 525 78,wait 150,tap 320 180,wait 150".split(",")) {
			play.step(step);
		}
		assertEquals(47, GameCanvas.currentScreen);
		play.step("tap 10 350"); // the left soft key: the hero intro reads none
		play.step("wait 2");
		assertEquals(47, GameCanvas.currentScreen);
		play.step("tap 630 350"); // the right soft key: back
		play.step("wait 2");
		assertEquals(16, GameCanvas.currentScreen);
		// A second round shows that a new game still runs through to the level after backing out.
		for (String step : "tap 525 78,wait 150,tap 320 180,wait 150,tap 320 180,wait 150".split(",")) {
			play.step(step);
		}
		assertEquals(4, GameCanvas.currentScreen);
	}

	@Test
	public void aNewGameAfterReturningToTheTitleStartsClean() throws Exception {
		Play play = newGame();
		// Three items are applied, with a visited map node and a nonzero counter, so the checks
		// below show a reset and not an untouched start.
		Sprite.applyItemEffect(Equipment.createItemByKind((byte) 0, (short) 0, (short) 0), 1);
		Sprite.applyItemEffect(Equipment.createItemByKind((byte) 1, (short) 0, (short) 0), 1);
		Sprite.applyItemEffect(Equipment.createItemByKind((byte) 0, (short) 2, (short) 0), 1); // the gem goes to BuffAdder's bag
		GameCanvas.miniMap.markVisited(12);
		GameCanvas.playCounter = 3725;
		GameCanvas.gotoScreen(2);
		GameCanvas.exitToMenu(true);
		// After the return to the title, the tap at 525 218 starts a new game, shown by the story
		// screen (26).
		for (String step : "wait 40,tap 125 160,wait 20,tap 525 218,wait 150".split(",")) {
			play.step(step);
		}
		assertEquals(26, GameCanvas.currentScreen);
		assertTrue(SkillSlots.skillTable.isEmpty());
		assertTrue(BuffCache.buffTable.isEmpty());
		assertTrue(BuffAdder.activeBuffs.isEmpty());
		assertEquals(0, GameCanvas.playCounter);
		assertFalse(GameCanvas.miniMap.nodes[12].visited);
	}

	/** Gives the hero a weapon (template 0: +25 attack, a gem of +30 power in its socket) and puts it on. */
	static void wearAWeapon() {
		// Row 1 of skillStats is the gem in the socket below (gemSlots { 1 }); its 30 is what
		// continueWearsTheSavedGearAgain finds in buffTable[0][0].
		GameData.skillStats[1][5] = 30;
		Sprite.applyItemEffect(Equipment.createItemByKind((byte) 0, (short) 0, (short) 0), 1);
		// The weapon is taken as the first entry of skillTable; a new game's table starts empty,
		// as aNewGameAfterReturningToTheTitleStartsClean checks.
		Equipment weapon = (Equipment) SkillSlots.skillTable.elements().nextElement();
		weapon.stats[4] = 25;
		weapon.attrs[4] = 1;
		weapon.gemSlots = new short[] { 1 };
		// equipSkill must return true for the weapon to be worn.
		assertTrue(SkillSlots.equipSkill(GameCanvas.player, weapon));
	}

	@Test
	public void theWornGearIsInTheSlotHeaderAndThePortraitsShowIt() throws Exception {
		Play play = slots();
		play.step("tap 525 78");
		GameData.skillStats[0][4] = 2; // template 0 (the weapon, and every skill of the hero intro) shows image 2 in part 0
		play.step("wait 150");
		play.step("key dpad_center");
		play.step("wait 150");
		assertEquals(47, GameCanvas.currentScreen);
		// The intro's portrait frame stores image 2 shifted up 8 bits (512) in colors[0].
		assertEquals(2 << 8, ((WarriorInfoScreen) WindowManager.currentScreen).portraitFrame.image.colors[0]);
		play.step("key dpad_center");
		play.step("wait 150");
		wearAWeapon();
		saveAndQuit(play);

		play = slots();
		// Slot 1's header lists worn item 0 and no second item (-1).
		assertEquals(0, SaveSlotScreen.slot1Item1);
		assertEquals(-1, SaveSlotScreen.slot1Item2);
		GameData.skillStats[0][4] = 2; // the boot loader read the tables again
		play.step("wait 1");
		assertEquals(2 << 8, ((SaveSlotScreen) WindowManager.currentScreen).slot1Frame.image.colors[0]);
	}

	@Test
	public void continueWearsTheSavedGearAgain() throws Exception {
		Play play = newGame();
		wearAWeapon();
		// The attack is taken with the weapon on; it must match after continuing, which shows the
		// gear was worn again and not only listed.
		int attack = GameCanvas.player.stats[5];
		assertEquals(30, GameCanvas.player.buffTable[0][0]);
		saveAndQuit(play);

		play = slots();
		play.step("tap 525 130");
		GameData.skillStats[0][4] = 2; // the weapon shows image 2 in the hero's part 0
		GameData.skillStats[1][5] = 30;
		play.step("wait 150");
		assertEquals(4, GameCanvas.currentScreen);
		// Part 0 of suitInfo holds image 2 shifted up 8 bits, as the portrait does.
		assertEquals(2 << 8, GameCanvas.player.suitInfo[0]);
		assertEquals(30, GameCanvas.player.buffTable[0][0]);
		assertEquals(attack, GameCanvas.player.stats[5]);
	}

	@Test
	public void backOnTheDeathScreenLeavesTheSaveWithALivingHero() throws Exception {
		Play play = newGame();
		// Saving before the death makes the slot hold a living hero.
		SaveManager.saveSlot(SaveSlotScreen.selectedSlot);
		// With stats[1] at 0, the death screen (23) comes within 20 frames.
		GameCanvas.player.stats[1] = 0;
		play.step("wait 20");
		assertEquals(23, GameCanvas.currentScreen);
		play.step("key back");
		play.step("wait 2");
		assertEquals(2, GameCanvas.currentScreen);
		assertNull(GameCanvas.player);
		// These steps go from the title through a dialog answered with button 0, and then the app
		// closes.
		for (String step : "wait 10,tap 320 325,wait 40,tap 515 274,dialog 0".split(",")) {
			play.step(step);
		}
		play.controller.pause().stop().destroy();

		play = slots();
		play.step("tap 525 130");
		play.step("wait 170");
		assertEquals(4, GameCanvas.currentScreen);
		// Continuing must bring back the hero as it was saved before the death, with stats[1]
		// above 0.
		assertTrue(GameCanvas.player.stats[1] > 0);
	}

	@Test
	public void backLeavesTheSlotPageForTheTitle() throws Exception {
		Play play = slots();
		// The tap at 600 24 backs out to the title (2) at once, with no wait.
		play.step("tap 600 24");
		assertEquals(2, GameCanvas.currentScreen);
	}

	static String slotLabel(String name) throws Exception {
		// The label fields are read by reflection; get(null) works because they are static.
		java.lang.reflect.Field field = SaveSlotScreen.class.getDeclaredField(name);
		field.setAccessible(true);
		return ((com.app.map.TextLabel) field.get(null)).text;
	}
}

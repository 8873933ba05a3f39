package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.engine.script.ScriptManager;
import com.game.dialog.QuestTask;

import app.mission.MissionTable;
import app.screen.Camera;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Level 37's opening script (tools/data.py script_opening): a speech (41), the choice of dialog 0
 * (42); yes takes quest 1, a second speech, the quest done and rewarded; no pans the camera (44),
 * walks the hero to x 300 (46) and shows a caption (43); then the stage shop (35), the stage panel (36)
 * and the level end text (27).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScriptTest {

	Play play = new Play();

	/** Boots to the title and enters level 37 through the level loader, as a new game's hero, until its script speaks. */
	void enter() throws Exception {
		play.start();
		play.step("wait 70");
		GameCanvas.player = null;
		GameCanvas.levelId = 37;
		GameCanvas.nextMode = 4;
		GameCanvas.gotoScreen(3);
		for (int i = 0; i < 200 && GameCanvas.currentScreen != 41; i++) {
			play.step("wait 1");
		}
	}

	/** Lets frames pass until the screen is id (at most 40). */
	void until(int id) throws Exception {
		for (int i = 0; i < 40 && GameCanvas.currentScreen != id; i++) {
			play.step("wait 1");
		}
		assertEquals(id, GameCanvas.currentScreen);
	}

	/** Pages through the opening speech and answers the choice: YES (left) or NO (right). */
	void answer(boolean yes) throws Exception {
		play.step("wait 30");
		play.step("tap 320 180");
		play.step("wait 10");
		play.step(yes ? "tap 240 222" : "tap 400 222");
		play.step("wait 2");
	}

	@Test
	public void theOpeningSpeechShowsAndATapFirstCompletesThePage() throws Exception {
		enter();
		assertEquals(41, GameCanvas.currentScreen);
		assertTrue(ScriptManager.running);
		play.step("tap 320 180");
		play.step("wait 1");
		assertEquals(41, GameCanvas.currentScreen);
		play.step("tap 320 180");
		play.step("wait 2");
		assertEquals(42, GameCanvas.currentScreen);
	}

	@Test
	public void answeringNoPansWalksAndCaptionsWithoutTheQuest() throws Exception {
		enter();
		answer(false);
		assertEquals(44, GameCanvas.currentScreen);
		play.step("wait 25");
		assertTrue(Camera.scrollX > 80);
		play.step("wait 125");
		play.step("shot script_no");
		assertEquals(43, GameCanvas.currentScreen);
		assertEquals(300, GameCanvas.player.posX >> 8);
		assertEquals(0, QuestTask.tasks[1].progress);
	}

	@Test
	public void answeringYesTakesTheQuestAndItsRewardsRaiseGoldAndLevel() throws Exception {
		enter();
		int level = GameCanvas.player.stats[19];
		answer(true);
		assertEquals(41, GameCanvas.currentScreen);
		assertEquals(1, QuestTask.tasks[1].progress);
		MissionTable log = new MissionTable();
		assertEquals("保护村子", MissionTable.mainMissions[0].title);
		play.step("wait 30");
		play.step("tap 320 180");
		play.step("wait 5");
		assertEquals(100, QuestTask.tasks[1].progress);
		assertEquals(500, GameCanvas.player.stats[14]);
		assertTrue(GameCanvas.player.stats[19] > level);
		assertEquals("获得任务奖励", GameCanvas.floatingText);
	}

	@Test
	public void theSkipButtonEndsTheScriptOnlyWithPremium() throws Exception {
		enter();
		play.step("tap 320 322");
		play.step("wait 1");
		assertEquals(41, GameCanvas.currentScreen);
		GameCanvas.premium = true;
		GameCanvas.gotoScreen(41);
		play.step("tap 320 322");
		play.step("wait 1");
		assertEquals(4, GameCanvas.currentScreen);
		assertFalse(ScriptManager.running);
		GameCanvas.premium = false;
	}

	@Test
	public void theVillageShopAndStagePanelOpenThenTheLevelEndTextShowsFasterWhileHeld() throws Exception {
		enter();
		answer(true);
		play.step("wait 30");
		play.step("tap 320 180");
		until(35); // the village's stage shop
		MenuTest.tap(play, (com.app.map.Sprite) MenuTest.field(app.screen2.PurchaseScreen.class, "exitButton"));
		until(36); // the stage panel, from stage.bin: the quest taken shows on its first tab
		assertTrue(app.player.StageData.hasStageData);
		assertTrue(((com.app.map.Sprite) MenuTest.field(app.screen2.WindowManager.currentScreen, "tab1Button")).isActive());
		play.step("tap 603 24");
		until(27);
		// the text comes out from under the cell grid of com.game.transition.ScreenTransition
		assertTrue((com.game.transition.ScreenTransition.flags & 2) != 0);
		play.step("wait 20");
		assertEquals(0, com.game.transition.ScreenTransition.flags & 2);
		play.step("shot script_end");
		play.step("drag 100 100 300 100");
		play.step("wait 10");
		assertEquals(27, GameCanvas.currentScreen);
		play.touch(android.view.MotionEvent.ACTION_DOWN, 100, 100);
		play.touch(android.view.MotionEvent.ACTION_MOVE, 120, 100);
		play.step("wait 30");
		play.touch(android.view.MotionEvent.ACTION_UP, 120, 100);
		assertEquals(4, GameCanvas.currentScreen);
		play.step("wait 5");
		assertEquals(4, GameCanvas.currentScreen);
		assertFalse(ScriptManager.running);
	}

	@Test
	public void aMonsterTouchedByTheHeroSpeaksThroughItsActionScriptThenGoesOn() throws Exception {
		// Level 31: its monster (ai mode 1) carries action script 0, a speech.
		LevelTest level = new LevelTest();
		level.play = play;
		level.enter(31);
		app.player.Sprite monster = LevelTest.monster();
		level.walkTo(400);
		until(41);
		assertEquals(22, monster.state);
		play.step("wait 30");
		play.step("tap 320 180");
		play.step("wait 10");
		assertFalse(ScriptManager.running);
		assertEquals(0, monster.stats[31]);
		assertTrue(monster.state != 22);
	}

	@Test
	public void aMonsterDropsTheItemOfATakenQuest() throws Exception {
		LevelTest level = new LevelTest();
		level.play = play;
		app.player.Player hero = level.enter(38);
		com.game.buff.GameData.monsterStats[0][7] = -200; // no gold
		com.game.buff.GameData.equipDrops[0] = com.game.buff.GameData.goodsDrops[0] = new short[0]; // no loot
		hero.buffTable[5][0] = 50; // the quest drop's chance: 50 % more
		app.player.Sprite monster = LevelTest.monster();
		monster.skillTimers[22] = 1; // quest 1 wants goods 1 from it
		monster.skillTimers[23] = 1;
		QuestTask.tasks[1].progress = 1;
		level.kill();
		play.step("wait 5");
		app.player.Enemy pile = LevelTest.pile();
		assertEquals(1, pile.mode);
		assertEquals(1, pile.param);
	}
}

/*
 * Plays level 37's opening script through Play and checks each branch by screen ids, actor states
 * and quest progress. enter forces the level load and waits for the first speech, and answer pages
 * that speech and picks yes or no. until waits for a screen, while through waits for one and taps
 * away speeches on the way. Each test chains these in that order before it checks its part. Two
 * tests borrow LevelTest to enter level 31 instead, and actor maps a level data slot to the live
 * actor.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.engine.script.ScriptManager;
import com.game.dialog.DialogBox;
import com.game.dialog.QuestTask;

import app.mission.MissionTable;
import app.screen.Camera;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Level 37's opening script (tools/data.py script_opening): a speech (41), the choice of dialog 0
 * (42); yes takes quest 1, a second speech in the bottom panel with a portrait that pages by itself, the
 * quest done; no pans the camera (44), walks the hero to x 300 (46) and shows a caption (43); then the
 * hero swings (46), the watchman (slot 5) follows its motion track (46), the guard (slot 4) patrols
 * and, if it saw the hero, shows an emote and a warning speaks; then the stage shop (35), the quest's
 * reward, the stage panel (36) and the level end text (27).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScriptTest {

	/**
	 * JUnit builds a new instance for each test, so each test gets its own Play.
	 */
	Play play = new Play();

	/** Boots to the title and enters level 37 through the level loader, as a new game's hero, until its script speaks. */
	void enter() throws Exception {
		play.start();
		play.step("wait 70");
		// With player cleared, the loader (3) builds the hero anew for level 37; the loop then
		// gives it up to 200 frames to reach the speech (41).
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
		// The assert after the bounded loop turns a screen that never comes into a failure rather
		// than a hang.
		assertEquals(id, GameCanvas.currentScreen);
	}

	/** Lets frames pass until the screen is id (at most 300), paging away every speech on the way. */
	void through(int id) throws Exception {
		for (int i = 0; i < 300 && GameCanvas.currentScreen != id; i++) {
			// A speech screen (41) is tapped at the centre to page it; any other screen just gets
			// a frame.
			play.step(GameCanvas.currentScreen == 41 ? "tap 320 180" : "wait 1");
		}
		assertEquals(id, GameCanvas.currentScreen);
	}

	/** The actor of level 37's data slot. */
	static app.player.Sprite actor(int slot) {
		// actorIndex maps the level's data slot to an index in actors; slot 5, for example, is the
		// watchman.
		return GameCanvas.actors[GameCanvas.actorIndex[slot]];
	}

	/** Pages through the opening speech and answers the choice: YES (left) or NO (right). */
	void answer(boolean yes) throws Exception {
		// 30 frames let the speech page fill; the tap pages on, and after 10 frames the choice's
		// buttons sit at 240 222 (yes) and 400 222 (no).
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
		// The first tap completes the page in place, so the screen stays 41; only the second tap
		// moves on to the choice (42).
		play.step("tap 320 180");
		play.step("wait 1");
		assertEquals(41, GameCanvas.currentScreen);
		play.step("tap 320 180");
		play.step("wait 2");
		assertEquals(42, GameCanvas.currentScreen);
	}

	@Test
	public void answeringNoPansWalksAndCaptionsWithItsAnimationWithoutTheQuest() throws Exception {
		enter();
		answer(false);
		assertEquals(44, GameCanvas.currentScreen);
		// After 25 frames the camera has panned past 80; 125 more frames reach the caption (43)
		// with the hero at x 300 and quest 1 untaken.
		play.step("wait 25");
		assertTrue(Camera.scrollX > 80);
		play.step("wait 125");
		play.step("shot script_no");
		assertEquals(43, GameCanvas.currentScreen);
		assertEquals(300, GameCanvas.player.posX >> 8);
		assertEquals(0, QuestTask.tasks[1].progress);
		// the caption's animation plays under its text, with the sparks of stage flag 15
		int tick = GameCanvas.animSprite.getFrameTick();
		play.step("wait 1");
		assertTrue(tick != GameCanvas.animSprite.getFrameTick());
		assertEquals(1, app.screen.ScreenEffects.getStageFlags()[15]);
	}

	@Test
	public void answeringYesTakesTheQuestAndItsRewardsRaiseGoldAndLevelAndAreNamed() throws Exception {
		enter();
		// stats[7] before the answer is the base for the +50 checked after the reward.
		int exp = GameCanvas.player.stats[7];
		answer(true);
		assertEquals(41, GameCanvas.currentScreen);
		assertEquals(1, QuestTask.tasks[1].progress);
		MissionTable log = new MissionTable();
		assertEquals("保护村子", MissionTable.mainMissions[0].title);
		through(35);
		// The stage shop (35) is left through its exitButton, found by reflection through
		// MenuTest.
		MenuTest.tap(play, (com.app.map.Sprite) MenuTest.field(app.screen2.PurchaseScreen.class, "exitButton"));
		until(36);
		// Progress goes from 1 at taking to 100 once the reward is given: 500 gold into stats[14]
		// and 50 into stats[7].
		assertEquals(100, QuestTask.tasks[1].progress);
		assertEquals(500, GameCanvas.player.stats[14]);
		assertEquals(exp + 50, GameCanvas.player.stats[7]);
		// the stage panel shows the message: what the quest granted
		play.step("shot script_reward");
		assertEquals("保护村子获得任务奖励:-获得金币:+500获得经验:+50", MenuTest.message());
	}

	@Test
	public void theVillagersAnswerShowsItsPortraitInTheBottomPanelAndPagesByItself() throws Exception {
		enter();
		answer(true);
		assertEquals(41, GameCanvas.currentScreen);
		// Layout 1 with panelRect[2] at 299 and a right sprite is the bottom panel with its
		// portrait; 38 frames later, with no tap, the script is at 46, so the page turned by
		// itself.
		assertEquals(1, DialogBox.layout);
		assertEquals(299, DialogBox.panelRect[2]);
		assertTrue(DialogBox.rightSprite != null);
		play.step("wait 8");
		play.step("shot script_panel");
		play.step("wait 30");
		assertEquals(46, GameCanvas.currentScreen);
	}

	@Test
	public void withoutTheGameFontASpeechOpensInEveryLayoutAndLayout3sPortraitSitsLeftOfItsPanel() throws Exception {
		enter();
		answer(true); // the villager's answer, with its portrait
		GameCanvas.customFont = null; // the device's font draws the text
		for (short layout = 0; layout <= 3; layout++) {
			// Each layout from 0 to 3 reopens screen 41 and must still be on it one frame later.
			DialogBox.layout = layout;
			GameCanvas.gotoScreen(41);
			play.step("wait 1");
			assertEquals(41, GameCanvas.currentScreen);
		}
		assertTrue(Camera.scrollY != 0);
		// Layout 3, the last one set, puts the portrait 60 above the speech slot's y in screen
		// space; scrollY must be nonzero for this to test that the scroll is taken off.
		assertEquals(com.app.map.SpeechBubbles.slots[DialogBox.windowId][2] - 60, DialogBox.rightSprite.y - Camera.scrollY);
	}

	@Test
	public void theHeroSwingsTwiceThenTheWatchmanFollowsItsTrackThenTheScriptGoesOn() throws Exception {
		enter();
		answer(true);
		until(46);
		// The loop waits up to 40 frames for the hero to leave state 121, the swing.
		assertEquals(121, GameCanvas.player.state);
		assertEquals(9, GameCanvas.player.castAction);
		for (int i = 0; i < 40 && GameCanvas.player.state == 121; i++) {
			play.step("wait 1");
		}
		// the swings are done: the script goes on to the watchman's track
		assertEquals(46, GameCanvas.currentScreen);
		app.player.Sprite watchman = actor(5);
		// While on its track, the watchman is the controlled actor.
		assertTrue(GameCanvas.controlled == watchman);
		play.step("wait 15");
		play.step("shot script_track");
		int x = watchman.posX >> 8;
		// Fifteen frames in, the watchman is between x 120 and 330 and so still moving; at the end
		// of the track it stands at 330 with scriptTrack at -1.
		assertTrue(x > 120 && x < 330);
		until(4); // the track's end: the script goes on to the guard's patrol
		assertEquals(-1, watchman.scriptTrack);
		assertEquals(330, watchman.posX >> 8);
		play.step("wait 1");
		// One frame after the level (4) resumes, the guard (slot 4) is in state 98.
		assertEquals(98, actor(4).state);
	}

	@Test
	public void aTracksClosingBarsLeadBackToTheBigMap() throws Exception {
		LevelTest level = new LevelTest();
		level.play = play;
		level.enter(31);
		app.screen.ScreenEffects.setMode(2); // track event 10: the bars close
		until(3);
		assertEquals(37, GameCanvas.levelId); // the big map's level, not level 31 again
	}

	@Test
	public void theGuardThatSeesTheHeroShowsAnEmoteAndTheWarningSpeaks() throws Exception {
		enter();
		answer(true);
		app.player.Sprite guard = actor(4);
		// Speeches are paged until speaker 3 speaks; flag 1 and emote 1 on the guard show that it
		// saw the hero.
		for (int i = 0; i < 300 && DialogBox.speakerIndex != 3; i++) {
			play.step(GameCanvas.currentScreen == 41 ? "tap 320 180" : "wait 1");
		}
		assertEquals(41, GameCanvas.currentScreen);
		assertEquals(1, ScriptManager.flags[1]);
		assertEquals(1, guard.emoteId);
		play.step("wait 1");
		play.step("shot script_seen");
		play.step("wait 20");
		assertEquals(-1, guard.emoteId); // the emote has played: another may start
		assertFalse(app.player.Sprite.emoteShown);
	}

	@Test
	public void aGuardThatDoesNotSeeTheHeroLeavesTheWarningOut() throws Exception {
		enter();
		answer(true);
		GameCanvas.player.posX = 580 << 8; // behind the guard, out of its sight at the villager
		through(35);
		// When the guard does not see the hero, flag 1 stays 0 and speaker 3 never speaks.
		assertEquals(0, ScriptManager.flags[1]);
		assertEquals(0, actor(4).state); // the patrol ended at the villager
		assertTrue(DialogBox.speakerIndex != 3);
	}

	@Test
	public void theSkipButtonEndsTheScriptOnlyWithPremium() throws Exception {
		enter();
		// Without premium, the tap at 320 322 leaves the speech up; with premium, once 41 is
		// reopened, it ends the script and returns to the level, and premium is put back since it
		// is static.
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
		through(35); // the village's stage shop
		MenuTest.tap(play, (com.app.map.Sprite) MenuTest.field(app.screen2.PurchaseScreen.class, "exitButton"));
		until(36); // the stage panel, from stage.bin: the quest taken shows on its first tab
		assertTrue(app.player.StageData.hasStageData);
		assertTrue(((com.app.map.Sprite) MenuTest.field(app.screen2.WindowManager.currentScreen, "tab1Button")).isActive());
		// The tap at 603 24 closes the stage panel and leads to the level end text (27).
		play.step("tap 603 24");
		until(27);
		// the text comes out from under the cell grid of com.game.transition.ScreenTransition
		assertTrue((com.game.transition.ScreenTransition.flags & 2) != 0);
		play.step("wait 20");
		// Within 20 frames bit 2 clears: the text is out from under the grid.
		assertEquals(0, com.game.transition.ScreenTransition.flags & 2);
		play.step("shot script_end");
		// A drag alone leaves the text up; a touch held down for 30 frames runs it through, so the
		// level (4) is back at the lift and stays with the script ended.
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
		// Walking to x 400 touches the monster, which shows its speech (41) in state 22; paging
		// the speech ends the script, clears stats[31] and takes the monster out of state 22.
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
		// This call to enter takes no level and returns the hero, whose buffTable row 5 is raised
		// below.
		app.player.Player hero = level.enter();
		com.game.buff.GameData.monsterStats[0][7] = -200; // no gold
		com.game.buff.GameData.equipDrops[0] = com.game.buff.GameData.goodsDrops[0] = new short[0]; // no loot
		hero.buffTable[5][0] = 50; // the quest drop's chance: 50 % more
		app.player.Sprite monster = LevelTest.monster();
		monster.skillTimers[22] = 1; // quest 1 wants goods 1 from it
		monster.skillTimers[23] = 1;
		// Progress 1 marks quest 1 as taken, which is what lets the monster drop its item.
		QuestTask.tasks[1].progress = 1;
		level.kill();
		play.step("wait 5");
		app.player.Enemy pile = LevelTest.pile();
		// The pile left after the kill carries mode 1 and param 1, the goods the quest wants.
		assertEquals(1, pile.mode);
		assertEquals(1, pile.param);
	}
}

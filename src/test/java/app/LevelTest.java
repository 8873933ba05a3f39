/*
 * Plays levels from level/0.bin and the level ids listed at enter. Each test enters a level
 * through the loader (screen 3) and then steers the hero with Play's key, hold and tap steps. The
 * hero is moved with walkTo and reach, and kill strikes until the monster is gone. Actors are
 * found by walking GameCanvas's actor list. Positions are read as posX >> 8, in pixels. Static
 * fields that a test changes are set back so later tests in the same JVM start clean.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import app.player.Enemy;
import app.player.MonsterAi;
import app.player.Player;
import app.player.Sprite;
import app.screen.Camera;
import app.screen.ScreenEffects;
import app.screen2.BoardController;
import com.app.map.SpeechBubbles;
import com.app.map.TooltipPanel;
import com.game.buff.Equipment;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import platform.billing.Billing;

/** The running level (level/0.bin: the hero at x 200, a monster at x 420 whose fall leads nowhere, the drop template). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LevelTest {

	/**
	 * JUnit makes a new instance for each test, so every test gets its own Play.
	 */
	Play play = new Play();

	/** No save from an earlier test (a potion used saves the slot, Player.useItem): a new game's slot stays free. */
	@Before
	public void noSaves() {
		new SaveTest().noSaves();
	}

	/** Boots to the title and enters level 0 through the level loader, as a new game's hero. */
	Player enter() throws Exception {
		return enter(0);
	}

	/** The same for level id (38, a new game's, and 34, 33, 32, 31, 35: a boss leading to the next; 36: the last boss). */
	Player enter(int id) throws Exception {
		play.start();
		// 70 frames take the boot past loading.
		play.step("wait 70");
		// With player null, the loader builds a new hero rather than keeping one from an earlier
		// test.
		GameCanvas.player = null;
		GameCanvas.levelId = id;
		GameCanvas.nextMode = 4;
		GameCanvas.gotoScreen(3);
		// 150 frames cover the loader; screen 4 is the running level.
		play.step("wait 150");
		assertEquals(4, GameCanvas.currentScreen);
		return GameCanvas.player;
	}

	/** Holds an arrow key (dpad_right, ...) for some frames, then lets 6 pass (a second press within 6 dashes). */
	void hold(String key, int frames) throws Exception {
		play.step("hold " + key + " " + frames);
		// The 6-frame gap keeps the next hold from counting as a second press, which would dash.
		play.step("wait 6");
	}

	/** Walks the hero (8 px a frame) to about x. */
	void walkTo(int x) throws Exception {
		// Holding for |dx| / 8 frames at 8 px each: from 200 to 420, dx 220 gives 27 frames, 216
		// px, and the hero ends near 416.
		int dx = x - (GameCanvas.player.posX >> 8);
		// A gap under 8 px would need zero frames, so no key is held.
		if (Math.abs(dx) >= 8) {
			hold(dx > 0 ? "dpad_right" : "dpad_left", Math.abs(dx) / 8);
		}
	}

	/**
	 * Walks the hero onto a monster or pile where it is, again (up to 10 times) while the target moved
	 * during the walk (a monster roams by MonsterAi's rolls until the hero comes near) or the hero stays
	 * 8 px or more off (a blow or a hit held it).
	 */
	void reach(Sprite target) throws Exception {
		Player hero = GameCanvas.player;
		for (int i = 0; i < 10; i++) {
			// The target's position is taken before the walk, so it can be compared afterwards to
			// see whether the target moved.
			int x = target.posX;
			int y = target.posY;
			walkTo(x >> 8);
			int dy = (y >> 8) - (hero.posY >> 8);
			if (Math.abs(dy) >= 8) {
				hold(dy > 0 ? "dpad_down" : "dpad_up", Math.abs(dy) / 8);
			}
			// The shift binds tighter than <, so this reads (|dx| >> 8) < 8: 7 px off passes and 8
			// px walks again.
			if (target.posX == x && target.posY == y && Math.abs(x - hero.posX) >> 8 < 8 && Math.abs(y - hero.posY) >> 8 < 8) {
				return;
			}
		}
	}

	static Sprite monster() {
		// The list starts at headIndex and follows nextIndex until it reaches a negative index.
		for (int i = GameCanvas.headIndex; i >= 0; i = GameCanvas.nextIndex[i]) {
			if (GameCanvas.actors[i] instanceof MonsterAi) {
				return GameCanvas.actors[i];
			}
		}
		return null;
	}

	/** The last dropped pile (gold or item) of the level, null when none lies there. */
	static Enemy pile() {
		Enemy pile = null;
		for (int i = GameCanvas.headIndex; i >= 0; i = GameCanvas.nextIndex[i]) {
			// A negative dataIndex marks a dropped pile; the loop keeps the last one it finds.
			if (GameCanvas.actors[i] instanceof Enemy && GameCanvas.actors[i].dataIndex < 0) {
				pile = (Enemy) GameCanvas.actors[i];
			}
		}
		return pile;
	}

	/** Walks up to the monster and strikes until it falls. */
	void kill() throws Exception {
		// Up to 12 rounds; monster() is looked up again each time, and null means the monster
		// fell.
		for (int i = 0; i < 12 && monster() != null; i++) {
			reach(monster());
			GameCanvas.player.stats[8] = 1000; // the hero's hit, above any miss roll
			play.step("key dpad_center");
			play.step("wait 4");
		}
	}

	@Test
	public void theHeroWalksByKeysAndPadAndTheCameraFollows() throws Exception {
		Player hero = enter();
		// With the monster removed, nothing can block or hit the hero during the walk.
		monster().die(); // nothing walks over the hero where it is looked for
		int x = hero.posX >> 8;
		hold("dpad_right", 25);
		play.step("shot walk");
		// 25 frames at 8 px is 200 px, more than 150.
		assertTrue(hero.posX >> 8 > x + 150);
		assertTrue(Camera.scrollX > 0);
		// The camera has scrolled, but it stays behind the hero.
		assertTrue(Camera.scrollX < (hero.posX >> 8));
		SaveTest.assertHeroShown(play); // under the scrolled camera
		// The on-screen pad: holding its left side walks back.
		x = hero.posX >> 8;
		play.step("press 15 290 10");
		assertTrue(hero.posX >> 8 < x - 50);
		// The mini map (top right) marks the level entered, drawn with its node icons.
		assertTrue(GameCanvas.miniMap.nodes[0].visited);
		// The area starts at 524, 48 and is 108 by 72 in logical coordinates; count scales it to
		// the shot.
		assertTrue(count(play.shot(), 524, 48, 108, 72, 0xFF6080A0) > 0);
		// The next level: its first press of the arrow pressed last in this one walks, 8 px a frame (no dash).
		hold("dpad_right", 1);
		GameCanvas.gotoScreen(3);
		play.step("wait 150");
		x = GameCanvas.player.posX >> 8;
		hold("dpad_right", 5);
		// Exactly 5 frames of 8 px is 40 px; a dash would go further.
		assertEquals(x + 40, GameCanvas.player.posX >> 8);
	}

	@Test
	public void aMapCoveredWithOverlayTilesStillDraws() throws Exception {
		enter();
		com.game.world.map.TileMap map = GameCanvas.mapRenderer.map;
		// The map's 1840 cells are all set to overlay tile 0, and the line below gives that tile
		// no frames.
		java.util.Arrays.fill(map.layer1, (byte) 0); // overlay tile 0 on each of its 1840 cells
		Field frames = com.game.world.map.TileMap.class.getDeclaredField("tileFrames");
		frames.setAccessible(true);
		frames.set(map, new byte[][] { {} }); // tile 0: no frames
		play.step("wait 1");
		// The frame still runs, so the level stays on screen 4.
		assertEquals(4, GameCanvas.currentScreen);
	}

	/** Pixels of colour in the frame's area x, y, w, h (logical 640x360 coordinates). */
	static int count(android.graphics.Bitmap shot, int x, int y, int w, int h, int colour) {
		int n = 0;
		// Logical 640x360 coordinates are scaled to the bitmap: with a 1280-pixel-wide shot, x 524
		// becomes 1048.
		for (int j = y * shot.getHeight() / 360; j < (y + h) * shot.getHeight() / 360; j++) {
			for (int i = x * shot.getWidth() / 640; i < (x + w) * shot.getWidth() / 640; i++) {
				n += shot.getPixel(i, j) == colour ? 1 : 0;
			}
		}
		return n;
	}

	@Test
	public void aMonsterWalksUpToTheHero() throws Exception {
		// Level 32: its monster's chase (action 6) moves 3 px a tick and stops 80 to 120 px short of the hero.
		// It starts at x 420, the hero at 200.
		Player hero = enter(32);
		play.step("wait 40");
		int gap = (monster().posX >> 8) - (hero.posX >> 8);
		// A little slack each way around the 80 to 120 px stop range.
		assertTrue(gap >= 70 && gap <= 130);
	}

	@Test
	public void attacksHitTheMonsterAndTheWhirlwindWantsRage() throws Exception {
		// The whirlwind learned (stats[37]), its charge costing 10 steps of 5 rage; a new hero has no rage.
		Player hero = enter();
		reach(monster());
		hero.stats[8] = 1000; // no miss roll
		play.step("key dpad_center");
		play.step("wait 4");
		// State 3 is the strike, and the monster's stats[1] dropped below 100.
		assertEquals(3, hero.state);
		assertTrue(monster().stats[1] < 100);
		// The 8 frames let the strike finish before the whirlwind key.
		play.step("wait 8");
		hero.stats[37] = 1;
		hero.stats[42] = 10;
		hero.stats[44] = 5;
		play.step("key 0");
		play.step("wait 1");
		// With no rage, key 0 only shows the refusal text.
		assertEquals("怒气不足,无法释放旋风斩!", GameCanvas.floatingText);
	}

	@Test
	public void aTurnMirrorsTheAttackBoxWithTheBody() throws Exception {
		Player hero = enter(); // facing right
		short[] box = new short[4];
		hero.computeBounds(2, box);
		int width = box[2] - box[0];
		hero.setDirection(3); // left
		hero.computeBounds(2, box);
		// Turning left mirrors the box; its width stays the same.
		assertEquals(width, box[2] - box[0]);
	}

	@Test
	public void number1UsesTheSkillOfQuickKey0UntilItCoolsDownThenAgain() throws Exception {
		Player hero = enter();
		com.game.buff.Equipment skill = (com.game.buff.Equipment) com.game.buff.BuffManager.activeBuffs.elements().nextElement();
		skill.attrs[2] = 2; // learned
		// The cooldown is 10 level frames, so the wait of 20 below covers it.
		com.game.buff.GameData.unitStats[skill.attrs[1]][8] = 10; // its cooldown, in level frames
		GameCanvas.quickKeys[0].setCard(skill);
		play.step("key 1");
		play.step("wait 1");
		// State 16 is the skill in use.
		assertEquals(16, hero.state);
		play.step("key 1");
		play.step("wait 1");
		// Pressed again within the cooldown, the key only shows the cooldown message.
		assertEquals("技能冷却中,请稍后!", GameCanvas.floatingText);
		play.step("wait 20");
		play.step("key 1");
		play.step("wait 1");
		assertEquals(16, hero.state);
	}

	@Test
	public void aSkillThatHitsTheMonsterWoundsIt() throws Exception {
		Player hero = enter();
		GameCanvas.quickKeys[0].setCard(com.game.buff.Equipment.createFromTemplate((byte) 2, (short) 0, (short) 0));
		reach(monster());
		hero.stats[8] = 1000; // no miss roll
		play.step("key 1");
		play.step("wait 6");
		assertTrue(monster().stats[1] < 100);
	}

	@Test
	public void theHudShowsTheQuickSlotsAndATapOnOneUsesIt() throws Exception {
		Player hero = enter();
		com.game.buff.Equipment skill = com.game.buff.Equipment.createFromTemplate((byte) 2, (short) 0, (short) 0);
		android.graphics.Bitmap shot = play.shot();
		// The middle of the second slot, scaled from logical coordinates the way count does it.
		int x = 284 * shot.getWidth() / 640, y = 318 * shot.getHeight() / 360; // the middle of the second slot (key 3)
		int empty = shot.getPixel(x, y);
		GameCanvas.quickKeys[1].setCard(skill);
		play.step("wait 1");
		// Once a card is set, the slot draws something other than the empty pixel.
		assertTrue(empty != play.shot().getPixel(x, y));
		play.step("tap 284 318");
		play.step("wait 1");
		assertEquals(16, hero.state);
	}

	@Test
	public void afterTheSetSwitchKey1UsesTheSecondSet() throws Exception {
		Player hero = enter();
		com.game.buff.Equipment skill = com.game.buff.Equipment.createFromTemplate((byte) 2, (short) 0, (short) 0);
		GameCanvas.altSkillSlotA.setCard(skill);
		GameCanvas.switchSlotSet(); // the slot overlay's set switch
		play.step("key 1");
		play.step("wait 1");
		// Reset before the assert, so a failure cannot leave the second set active for later
		// tests.
		GameCanvas.slotSet = 0; // static: the other tests of this class run in the same JVM
		assertEquals(16, hero.state);
	}

	@Test
	public void aKilledMonsterDropsGoldTheHeroPicksUp() throws Exception {
		Player hero = enter();
		// Both drop tables are emptied, so only gold can drop.
		com.game.buff.GameData.equipDrops[0] = com.game.buff.GameData.goodsDrops[0] = new short[0]; // only gold piles
		com.game.buff.GameData.monsterStats[monster().dataId][7] = 100; // gold on every death (the data's roll is 50 %)
		kill();
		assertEquals(null, monster());
		play.step("wait 20");
		play.step("shot drops");
		// The hero may already have picked up every pile while striking.
		if (pile() != null) { // the hero may have walked over every pile while striking
			reach(pile());
		}
		play.step("wait 2");
		play.step("shot gold");
		// stats[14] is the gold.
		assertTrue(hero.stats[14] > 0);
	}

	@Test
	public void aPileDropsWhileNoHeroIsThere() throws Exception {
		Player hero = enter();
		// The pile is spawned while no hero exists; the hero is put back straight after.
		GameCanvas.player = null;
		Sprite pile = Sprite.spawn(hero.readStat(16402), hero.posX, hero.posY, true);
		GameCanvas.player = hero;
		assertTrue(pile instanceof Enemy);
	}

	@Test
	public void goldMessagesShowAndCloseAndTheVillageSpeechStillOpensAfter20() throws Exception {
		// Each pickup's message takes a bubble slot until it closes; the speech needs a free one.
		Player hero = enter();
		new BoardController().initGame(); // the panels, as the save slot screen builds them before a game
		for (int i = 0; i < 20; i++) {
			((Enemy) Sprite.spawn(hero.readStat(16402), hero.posX, hero.posY, true)).spawn(5, 1);
			play.step("wait 4");
		}
		assertEquals(20, hero.stats[14]);
		TooltipPanel message = BoardController.resultPanel;
		assertTrue(message.active);
		play.step("wait 15");
		assertFalse(message.active);
		// Closing the message frees its bubble slot, which the village speech needs.
		assertEquals(0, SpeechBubbles.slots[message.backgroundId][0]);
		GameCanvas.levelId = 37;
		GameCanvas.gotoScreen(3);
		// Waits up to 200 frames for screen 41.
		for (int i = 0; i < 200 && GameCanvas.currentScreen != 41; i++) {
			play.step("wait 1");
		}
		assertEquals(41, GameCanvas.currentScreen);
	}

	@Test
	public void anItemDropIsTakenWithTheFireKey() throws Exception {
		enter();
		// The gold roll is pushed far below any chance, so a kill drops only items.
		com.game.buff.GameData.monsterStats[0][7] = -200; // no gold piles, only the items that rank 1 always drops
		kill();
		play.step("wait 20");
		Enemy pile = pile();
		reach(pile);
		play.step("wait 2");
		play.step("key dpad_center");
		play.step("wait 12");
		assertTrue(GameCanvas.floatingText, GameCanvas.floatingText.startsWith("获得:"));
		assertFalse(GameCanvas.floatingText, GameCanvas.floatingText.contains("#"));
		// A pile that has been taken shows a slot of -1.
		assertEquals(-1, pile.slot);
	}

	@Test
	public void theKillGivesExperienceAndALevel() throws Exception {
		Player hero = enter();
		assertEquals(1, hero.stats[19]);
		kill();
		assertEquals(2, hero.stats[19]);
		// Reaching level 2 leaves stats[2] at 140.
		assertEquals(140, hero.stats[2]);
	}

	@Test
	public void aHeroWhoDiesReachesTheDeathScreen() throws Exception {
		Player hero = enter();
		hero.stats[1] = 0;
		play.step("wait 20");
		play.step("shot death");
		assertEquals(23, GameCanvas.currentScreen);
		play.step("key dpad_center");
		play.step("wait 2");
		// Confirming on the death screen (23) returns to the level with stats[1] back up to
		// stats[2].
		assertEquals(4, GameCanvas.currentScreen);
		assertEquals(hero.stats[2], hero.stats[1]);
	}

	@Test
	public void theMonsterStrikesTheHeroBesideIt() throws Exception {
		// Level 34: the monster strikes whenever the hero is within 60 px, hard enough that a hero who stands there dies.
		Player hero = enter(34);
		monster().stats[8] = 1000; // its hit, above any miss roll
		reach(monster());
		play.step("wait 80");
		// After 80 frames beside the monster, stats[1] is below stats[2]; 320 more frames lead to
		// the death screen.
		assertTrue(hero.stats[1] < hero.stats[2]);
		play.step("wait 320");
		assertEquals(23, GameCanvas.currentScreen);
	}

	@Test
	public void aCriticalHitFlashesTheScreen() throws Exception {
		// The flash whitens the actors (on the white map) on every other frame: row 220 turns all white.
		Player hero = enter();
		// stats[10] is raised to 1000 along with stats[8], so the strike is critical.
		hero.stats[10] = 1000;
		hero.stats[8] = 1000; // no miss roll
		reach(monster());
		play.step("key dpad_center");
		boolean white = false;
		for (int i = 0; i < 8 && !white; i++) {
			play.step("wait 1");
			android.graphics.Bitmap shot = play.shot();
			white = true;
			// The row is checked from x 140 to 519.
			for (int x = 140; x < 520; x++) {
				white &= shot.getPixel(x, 220) == 0xFFFFFFFF;
			}
		}
		assertTrue(white);
	}

	@Test
	public void theTracksBarsEventLeavesBarsAtTheTopAndBottom() throws Exception {
		// Track event 11 is ScreenEffects.setMode(0): bars 45 px deep close in from the top and bottom.
		enter();
		ScreenEffects.setMode(3);
		ScreenEffects.setMode(0);
		play.step("wait 1");
		assertEquals(0, ScreenEffects.mode);
		// 150 x 10 = 1500 pixels, every one of them black, 30 to 40 px from the top, inside the 45
		// px bar.
		assertEquals(150 * 10, count(play.shot(), 250, 30, 150, 10, 0xFF000000));
		ScreenEffects.setMode(3); // and off again (track event 0), for the tests after
	}

	@Test
	public void enhancedGearRaisesStarsAboutTheHero() throws Exception {
		enter();
		int before = count(play.shot(), 0, 0, 640, 360, 0xFFFFF0A0);
		app.player.Player.totalCount = 2;
		play.step("wait 8");
		int after = count(play.shot(), 0, 0, 640, 360, 0xFFFFF0A0);
		app.player.Player.totalCount = 0; // static: the other tests of this class run in the same JVM
		// No star pixels before totalCount was set, and some after.
		assertEquals(0, before);
		assertTrue(after > 0);
	}

	@Test
	public void theAutoPotionHealsALowHero() throws Exception {
		Player hero = enter();
		Sprite.applyItemEffect(Equipment.createTypedItem((byte) 1, (short) 1), 1); // goods 1, the potion
		GameCanvas.autoUse = true;
		hero.stats[1] = 10;
		play.step("wait 2");
		// With autoUse on and stats[1] at 10, the potion is used within 2 frames.
		assertTrue(GameCanvas.floatingText, GameCanvas.floatingText.startsWith("自动使用:"));
		assertTrue(hero.stats[1] > 10);
	}

	@Test
	public void theBossLeadsToTheNextStageWhoseBossEndsTheLevel() throws Exception {
		// A new game's first boss, level 38's (stats[38] 1001), leads through the loader to level 34; level 36's, the
		// last of the bosses that follow, ends the level.
		enter(38);
		kill();
		play.step("wait 150");
		// The kill on level 38 leads through the loader to level 34.
		assertEquals(34, GameCanvas.levelId);
		assertEquals(4, GameCanvas.currentScreen);
		GameCanvas.levelId = 36;
		GameCanvas.gotoScreen(3);
		play.step("wait 150");
		kill();
		play.step("wait 80");
		play.step("shot levelend");
		assertEquals(27, GameCanvas.currentScreen);
		// through endLevel: the level end's text (levelend.txt), not the hero's story (heroinfo.txt)
		Field lines = app.scene.LevelEndScreen.class.getDeclaredField("lines");
		lines.setAccessible(true);
		// The first line of the level end's text proves it came from levelend.txt.
		assertEquals("完", ((String[]) lines.get(GameCanvas.screen))[0]);
	}

	@Test
	public void aBossFallZoomsTheFrameNoFurtherThan1Point8() throws Exception {
		// The zoom pulse of a falling boss (level 38's) goes up to 1.8 and back, one scale a frame.
		Player hero = enter(38);
		reach(monster());
		hero.stats[8] = 1000; // no miss roll
		// stats[1] at 1 lets the single strike kill the boss.
		monster().stats[1] = 1;
		play.step("key dpad_center");
		android.graphics.Rect shown = new android.graphics.Rect();
		int narrowest = 640;
		for (int i = 0; i < 50; i++) {
			play.step("wait 1");
			// apply writes the shown area into the rect.
			GameCanvas.shaker.apply(shown);
			narrowest = Math.min(narrowest, shown.width());
		}
		assertTrue(narrowest < 640);
		// 640 / 1.8 - 1 is about 354.6, so the narrowest width must be 355 or more.
		assertTrue(narrowest >= 640 / 1.8 - 1);
	}

	@Test
	public void aHeroAt59StopsAtTheCapWithoutThePurchase() throws Exception {
		Player hero = enter();
		Billing.lastCode = -1;
		hero.setLevel(58);
		for (int i = 0; i < 3; i++) { // experience for three levels, one a frame
			// Filling stats[7] up to stats[15] gives one level's experience; one frame then
			// applies it.
			hero.stats[7] = hero.stats[15];
			play.step("wait 1");
		}
		assertEquals(60, hero.stats[19]);
		// lastCode was set to -1 above, so a 1 here comes from the notice shown at the cap.
		assertEquals(1, Billing.lastCode); // at 59 the notice offers the max-level upgrade, unpaid
		kill();
		assertEquals(60, hero.stats[19]);
		// At the cap the kill's experience is not kept: stats[7] is 0 and the level stays 60.
		assertEquals(0, hero.stats[7]);
	}

	@Test
	public void number1AfterItsPotionStackIsUsedUpDoesNotCrash() throws Exception {
		enter();
		Equipment potion = Equipment.createTypedItem((byte) 1, (short) 1); // goods 1, the potion
		Sprite.applyItemEffect(potion, 1);
		GameCanvas.quickKeys[0].setCard(potion);
		play.step("key 1");
		play.step("wait 1");
		play.step("key 1");
		play.step("wait 1");
		// The potion stack runs out on the first press, the slot empties, and the second press
		// finds no card.
		assertNull(GameCanvas.quickKeys[0].getCard());
	}

	@Test
	public void aSecondNewGameHasANewHero() throws Exception {
		// The hero gains a level, dies, leaves for the title and starts a new game on slot 1.
		Player hero = enter();
		kill();
		hero.stats[1] = 0;
		play.step("wait 20");
		play.step("key back");
		play.step("wait 10");
		// The tap, wait and key steps that take the game from the title through a new game on slot
		// 1 to the level.
		for (String step : "tap 320 325,wait 30,tap 125 160,wait 20,tap 525 78,wait 150,key dpad_center,wait 150,key dpad_center,wait 150".split(",")) {
			play.step(step);
		}
		assertEquals(4, GameCanvas.currentScreen);
		assertTrue(GameCanvas.player != hero);
		// A new Player was built, starting at level 1.
		assertEquals(1, GameCanvas.player.stats[19]);
	}

	@Test
	public void aMonsterFiresAProjectile() throws Exception {
		// Level 33: the monster fires level data slot 3 within 300 px.
		enter(33);
		Sprite shot = null;
		// Up to 60 frames, each searching the actor list for an actor fired by a MonsterAi.
		for (int n = 0; n < 60 && shot == null; n++) {
			play.step("wait 1");
			for (int i = GameCanvas.headIndex; i >= 0; i = GameCanvas.nextIndex[i]) {
				if (GameCanvas.actors[i].attackSource instanceof MonsterAi) {
					shot = GameCanvas.actors[i];
				}
			}
		}
		// EffectPlayer.play copies the shooter's damage into the shot's stats[5].
		assertEquals(monster().stats[5], shot.stats[5]);
	}
}

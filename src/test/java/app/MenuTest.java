/*
 * Drives the in-game menu through Play's scripted steps (taps at screen coordinates, key presses,
 * frame waits and dialog answers) and checks what they do to the static game state held in
 * GameCanvas, WindowManager and BoardController. Every test starts from a new game with no saves,
 * usually opens the menu through menu(), then switches pages by tapping tab positions along the
 * top row. Helpers reach private widgets by reflection through field(), tap their centres, press a
 * card's menu button by its label, and read the shown message from the result panel's text lines.
 * Tests set stats or data tables directly to force a branch, and forgeAtChance puts back the
 * chance entry it changes.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.screen2.BoardController;
import app.screen2.WindowManager;

import com.app.map.CardSprite;
import com.app.map.PagedGrid;
import com.app.map.Sprite;
import com.app.map.TextLayout;
import com.game.buff.Equipment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The in-game menu (31): its tabs, equipment, skills, forge, items and system page. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MenuTest {

	@Before
	public void noSaves() {
		// Reuses SaveTest's setup before every test so no save carries over; the leave-button test
		// relies on a new hero having no save.
		new SaveTest().noSaves();
	}

	/** A new game's level with the menu opened through the HUD's menu button. */
	static Play menu() throws Exception {
		Play play = SaveTest.newGame();
		// The HUD's menu button; the two frames after it let the screen switch before its id is
		// checked.
		play.step("tap 600 20");
		play.step("wait 2");
		// 31 is the menu's screen id, which later tests compare against to show that an action
		// kept the menu open.
		assertEquals(31, GameCanvas.currentScreen);
		return play;
	}

	/** Taps the centre of a widget. */
	static void tap(Play play, Sprite sprite) throws Exception {
		// Integer halving picks the centre, e.g. left 100 and width 51 give x 125; the two frames
		// after let the tap take effect before the caller checks state.
		play.step("tap " + (sprite.rect.getLeft() + sprite.rect.getWidth() / 2) + " "
				+ (sprite.rect.getTop() + sprite.rect.getHeight() / 2));
		play.step("wait 2");
	}

	/** The message shown by GameCanvas.showMessage, its lines joined, or null when none shows. */
	static String message() throws Exception {
		// No active result panel means no message, which callers compare with null.
		if (!BoardController.resultPanel.active) {
			return null;
		}
		// The lines array is private and declared on TooltipPanel itself, so it is read by
		// reflection from that class.
		java.lang.reflect.Field field = com.app.map.TooltipPanel.class.getDeclaredField("lines");
		field.setAccessible(true);
		StringBuilder text = new StringBuilder();
		for (TextLayout line : (TextLayout[]) field.get(BoardController.resultPanel)) {
			// Null layouts and null raw lines are skipped. The remaining lines are joined with no
			// separator, so a message that wraps still compares equal to one string.
			for (int i = 0; line != null && line.rawLines != null && i < line.rawLines.length; i++) {
				if (line.rawLines[i] != null) {
					text.append(line.rawLines[i]);
				}
			}
		}
		return text.toString();
	}

	/**
	 * The owner is either a Class, for a static field, or an instance. The loop climbs
	 * superclasses because getDeclaredField only sees fields declared on that exact class, so a
	 * field inherited from a base screen is found one step up.
	 */
	static Object field(Object owner, String name) throws Exception {
		Class<?> type = owner instanceof Class ? (Class<?>) owner : owner.getClass();
		java.lang.reflect.Field field = null;
		for (Class<?> c = type; field == null && c != null; c = c.getSuperclass()) {
			try {
				field = c.getDeclaredField(name);
			} catch (NoSuchFieldException e) {
			}
		}
		field.setAccessible(true);
		// A static field is read with a null receiver.
		return field.get(owner instanceof Class ? null : owner);
	}

	/** Picks a card (a first tap selects it, the next opens its menu) and taps the menu's button with the given label. */
	static void menuAction(Play play, Sprite card, String label) throws Exception {
		// Each panel keeps its option bar under its own private name. The chained checks pick the
		// name, and any other panel, such as the equipment page, falls back to popupMenu. The bar
		// is fetched before the taps, so its enabled state is read after them.
		com.app.map.OptionBar bar = (com.app.map.OptionBar) field(WindowManager.currentScreen,
				WindowManager.currentScreen instanceof app.screen2.SkillPanel ? "actionMenu"
						: WindowManager.currentScreen instanceof app.screen2.ForgeScene ? "contextMenu"
						: WindowManager.currentScreen instanceof app.screen2.PurchaseScreen ? "optionMenu" : "popupMenu");
		tap(play, card);
		// If the first tap only selected the card, the bar is still disabled, and a second tap
		// opens it.
		if (!bar.isEnabled()) {
			tap(play, card);
		}
		// Buttons are matched by exact label, and null buttons are skipped. If no button matches,
		// the AssertionError below fails the test with the missing label.
		for (com.app.map.HudSprite button : bar.buttons) {
			if (button != null && label.equals(button.getLabel())) {
				tap(play, button);
				return;
			}
		}
		throw new AssertionError("no " + label);
	}

	@Test
	public void skillUpgradeSpendsAPointOrSaysWhyNot() throws Exception {
		Play play = menu();
		// Tabs sit about 94 px apart from x 50 (50, 144, 238, 332, 426, 520); 238 is the skill
		// page, whose skillSlots array is static and read off the class.
		play.step("tap 238 24");
		CardSprite slot = ((CardSprite[]) field(app.screen2.SkillPanel.class, "skillSlots"))[0];
		Equipment skill = slot.getCard(); // one point a level, up to level 5
		GameCanvas.showTips = true;
		// With stats[34] at zero the upgrade is refused with a message and the skill's level stays
		// unchanged.
		GameCanvas.player.stats[34] = 0;
		int level = skill.getUpgradeCount();
		menuAction(play, slot, "升级");
		assertEquals("技能点不足!", message());
		assertEquals(level, skill.getUpgradeCount());
		// Forty frames pass between attempts before the next message is read.
		play.step("wait 40");
		// Two points leave one after the upgrade (2 to 1), and the level rises by one.
		GameCanvas.player.stats[34] = 2;
		menuAction(play, slot, "升级");
		assertEquals(1, GameCanvas.player.stats[34]);
		assertEquals(level + 1, skill.getUpgradeCount());
		play.step("wait 40");
		// With stats[3] at 0 the next upgrade is refused with the max-level message, and the one
		// remaining point stays unspent.
		skill.stats[3] = 0;
		menuAction(play, slot, "升级");
		assertEquals("技能升级失败,技能已达最大等级!", message());
		assertEquals(1, GameCanvas.player.stats[34]);
	}
	@Test
	public void aLearnedSkillIsSetOnKey1ThroughTheSlotOverlay() throws Exception {
		Play play = menu();
		play.step("tap 238 24");
		CardSprite slot = ((CardSprite[]) field(app.screen2.SkillPanel.class, "skillSlots"))[0];
		Equipment skill = slot.getCard();
		// Learning the skill first is what makes the set option appear in its menu.
		menuAction(play, slot, "升级"); // with the one point of a new hero
		play.step("wait 40");
		menuAction(play, slot, "设置"); // offered once the skill is learned
		// assignBtnA puts the skill on key 1, that is quickKeys[0].
		tap(play, GameCanvas.assignBtnA);
		assertEquals(skill, GameCanvas.quickKeys[0].getCard());
		tap(play, GameCanvas.refreshButton); // the alternate set takes the next choice
		tap(play, GameCanvas.assignBtnB);
		// After the refresh button, assignBtnB fills the alternate slot, and quickKeys[0] keeps
		// the skill, so the alternate set does not overwrite key 1.
		assertEquals(skill, GameCanvas.altSkillSlotB.getCard());
		assertEquals(skill, GameCanvas.quickKeys[0].getCard());
	}

	/**
	 * Fails where a widget of the page on show (its grids' cells and extras, and more) leaves the frame or overlaps
	 * another, unless one is a frame or gauge that holds the other.
	 */
	static void assertApart(Sprite... more) {
		// The caller's extra sprites join every cell and extra of every grid on the current
		// BoardController. Rows may hold nulls, which removeIf then drops.
		java.util.List<Sprite> sprites = new java.util.ArrayList<>(java.util.Arrays.asList(more));
		for (PagedGrid grid : ((BoardController) WindowManager.currentScreen).columns) {
			for (Sprite[] row : grid.cells) {
				sprites.addAll(java.util.Arrays.asList(row));
			}
			sprites.addAll(java.util.Arrays.asList(grid.extras != null ? grid.extras : new Sprite[0]));
		}
		sprites.removeIf(java.util.Objects::isNull);
		// 640 by 360 is the frame every widget must stay inside.
		com.app.map.Rect frame = new com.app.map.Rect(0, 0, 640, 360);
		for (Sprite a : sprites) {
			assertTrue(a + " off the frame", within(a.rect, frame));
			for (Sprite b : sprites) {
				com.app.map.Rect overlap = a.rect.intersect(b.rect);
				// A zero or negative overlap counts as apart, so rectangles that only share an
				// edge (x 0 to 50 and 50 to 100, overlap width 0) pass.
				boolean apart = overlap.getWidth() <= 0 || overlap.getHeight() <= 0;
				// Each pair is seen in both orders. Only a FrameSprite or ProgressBar that wholly
				// contains the other sprite may overlap it.
				assertTrue(a + " on " + b, a == b || apart || holder(a) && within(b.rect, a.rect) || holder(b) && within(a.rect, b.rect));
			}
		}
	}

	static boolean holder(Sprite sprite) {
		return sprite instanceof com.app.map.FrameSprite || sprite instanceof com.app.map.ProgressBar;
	}

	static boolean within(com.app.map.Rect inner, com.app.map.Rect outer) {
		// Bounds are inclusive: a rect of 0, 0, 640, 360 is within the frame.
		return inner.getLeft() >= outer.getLeft() && inner.getTop() >= outer.getTop()
				&& inner.getLeft() + inner.getWidth() <= outer.getLeft() + outer.getWidth()
				&& inner.getTop() + inner.getHeight() <= outer.getTop() + outer.getHeight();
	}

	@Test
	public void theSkillTreesKeysStepOverItsGaps() throws Exception {
		Play play = menu();
		play.step("tap 238 24");
		CardSprite[] slots = (CardSprite[]) field(app.screen2.SkillPanel.class, "skillSlots");
		((BoardController) WindowManager.currentScreen).selectTile(1, 0, 0); // the first skill: no skill under it
		play.step("key dpad_down");
		play.step("wait 1");
		// Down skips the gap and lands on slots[5], and up returns to slots[0].
		assertEquals(slots[5], BoardController.currentTile); // the first of the row after
		play.step("key dpad_up");
		play.step("wait 1");
		assertEquals(slots[0], BoardController.currentTile);
	}

	@Test
	public void confirmWithNothingChosenDoesNothing() throws Exception {
		Play play = menu();
		// a tap off the grids of the equipment page and the forge, or between the skills, chooses nothing
		String[][] pages = { { "144 24", "600 200" }, { "332 24", "600 200" }, { "238 24", "200 130" } };
		// For each page: open its tab, tap outside any cell, check that nothing is chosen, then
		// confirm and check that the menu stays open.
		for (String[] page : pages) {
			play.step("tap " + page[0]);
			play.step("wait 2");
			play.step("tap " + page[1]);
			assertEquals(null, BoardController.currentTile);
			play.step("wait 12"); // the skill page's tip comes after 10 idle frames
			play.step("key dpad_center");
			play.step("wait 2");
			assertEquals(31, GameCanvas.currentScreen);
		}
	}

	@Test
	public void tabsOpenTheirPanelsAndCloseOrBackReturnsToTheLevel() throws Exception {
		Play play = menu();
		// The menu opens on page id 3, the tab at x 520.
		assertEquals(3, WindowManager.currentScreenId);
		// LevelTest.count finds no white pixels in a 36 by 310 strip at x 0, y 50.
		assertEquals(0, LevelTest.count(play.shot(), 0, 50, 36, 310, 0xFFFFFFFF)); // the level is cleared around the page
		// Tab x positions paired with page ids; the ids are not in tab order (332 opens 4, 426
		// opens 32).
		String[][] tabs = { { "50 24", "0" }, { "144 24", "1" }, { "238 24", "2" }, { "332 24", "4" },
				{ "426 24", "32" }, { "520 24", "3" } };
		for (String[] tab : tabs) {
			play.step("tap " + tab[0]);
			play.step("wait 2");
			assertEquals(Integer.parseInt(tab[1]), WindowManager.currentScreenId);
			// the skill page sets its labels over its cards itself; the system page has the settings screen's rows
			if (java.util.Arrays.asList("0", "1", "4", "32").contains(tab[1])) {
				assertApart();
			}
		}
		// The close button at 603, 24 returns to the level, screen 4; the back key instead brings
		// the menu back.
		play.step("tap 603 24");
		assertEquals(4, GameCanvas.currentScreen);
		play.step("key back");
		play.step("wait 2");
		assertEquals(31, GameCanvas.currentScreen);
		play.step("tap 50 24");
		// Back from the status page also ends at the level, not at the menu.
		play.step("key back");
		play.step("wait 2");
		assertEquals(4, GameCanvas.currentScreen);
	}

	@Test
	public void theMenuKeyOpensTheKeyPageWhoseFourthTabOpensTheSuitRowsAndBackReturnsToTheLevel() throws Exception {
		Play play = SaveTest.newGame();
		play.step("key menu");
		play.step("wait 1");
		// The menu key opens screen 28, a TabMenuScene, rather than the tapped menu's screen 31.
		assertEquals(28, GameCanvas.currentScreen);
		app.scene.TabMenuScene page = (app.scene.TabMenuScene) GameCanvas.screen;
		for (int i = 0; i < 3; i++) {
			play.step("key dpad_down");
			play.step("wait 1");
		}
		play.step("key dpad_center");
		play.step("wait 1");
		// Three downs and a confirm reach the fourth tab. Focus then moves to the second tab and
		// the third panel, and the tab bar goes inactive.
		assertTrue(page.secondTab.isActive() && page.thirdPanel.isActive());
		assertFalse(page.tabBar.isActive());
		play.step("key dpad_down");
		play.step("wait 1");
		assertEquals(1, field(page, "secondIndex"));
		// The first back returns focus to the tab bar; the second leaves to the level.
		play.step("key back");
		play.step("wait 1");
		assertTrue(page.tabBar.isActive());
		play.step("key back");
		play.step("wait 1");
		assertEquals(4, GameCanvas.currentScreen);
	}

	@Test
	public void theQuestLogOpensFromTheHudAndListsATakenQuest() throws Exception {
		Play play = SaveTest.newGame();
		// The clone keeps the original array so it can be put back after the log opens.
		com.game.dialog.QuestTask[] tasks = com.game.dialog.QuestTask.tasks.clone();
		com.game.dialog.QuestTask.tasks[1].progress = 1;
		// Slots from index 2 to the end share tasks[1], so the table has no empty slot.
		java.util.Arrays.fill(com.game.dialog.QuestTask.tasks, 2, tasks.length, tasks[1]); // no empty slot left
		play.step("tap 530 20");
		play.step("wait 2");
		com.game.dialog.QuestTask.tasks = tasks;
		// The task array is one longer than the main and side missions combined.
		assertEquals(tasks.length - 1, app.mission.MissionTable.mainMissions.length + app.mission.MissionTable.sideMissions.length);
		assertEquals(48, GameCanvas.currentScreen);
		assertEquals(100, WindowManager.currentScreenId);
		// The log is page 100 on screen 48, and the first cell of its second grid shows the taken
		// task's title.
		assertEquals(com.game.dialog.QuestTask.tasks[1].title, ((com.app.map.TextBlock) ((BoardController) WindowManager.currentScreen).columns[1].cells[0][0]).text);
		assertApart(((app.screen2.ItemListScreen) WindowManager.currentScreen).descriptionPanel);
		play.step("tap 603 24");
		assertEquals(4, GameCanvas.currentScreen);
	}

	@Test
	public void statusShowsTheHerosGaugesAndStats() throws Exception {
		Play play = menu();
		// stats[5] is what the status page's attack label shows; the HP label is stats[1] and
		// stats[2] joined by a slash, e.g. "50/80".
		GameCanvas.player.stats[5] = 123;
		play.step("tap 50 24");
		assertEquals("123", app.screen2.StatusPanel.attackLabel.text);
		assertEquals(GameCanvas.player.stats[1] + "/" + GameCanvas.player.stats[2],
				app.screen2.StatusPanel.hpValueLabel.text);
	}

	@Test
	public void theStatusPagesLeaveButtonSaysWhatIsMissingOrEndsTheLevel() throws Exception {
		Play play = menu();
		play.step("tap 50 24");
		// A new hero has no save and is level 1, so the leave button refuses with a message.
		tap(play, (Sprite) field(WindowManager.currentScreen, "confirmButton")); // a new hero: no save, level 1
		assertEquals("需要存档且等级达到10级!", message());
		play.step("tap 603 24");
		play.step("wait 2");
		assertEquals(4, GameCanvas.currentScreen); // the level goes on
		play.step("tap 600 20");
		play.step("wait 2");
		play.step("tap 50 24");
		play.step("wait 40");
		// Saving to the selected slot, then setting stats[19] to Settings.requiredLevel, meets
		// both conditions, so no message shows.
		app.savedata.SaveManager.saveSlot(app.screen2.SaveSlotScreen.selectedSlot); // the first save, no restart
		GameCanvas.player.stats[19] = app.config.Settings.requiredLevel;
		tap(play, (Sprite) field(WindowManager.currentScreen, "confirmButton"));
		assertEquals(null, message());
		play.step("tap 603 24");
		play.step("wait 2");
		// Closing now ends the level (screen 27) instead of resuming it (screen 4).
		assertEquals(27, GameCanvas.currentScreen); // the level ends
	}

	@Test
	public void returnToTheTitleAsksFirst() throws Exception {
		Play play = menu();
		com.app.map.HudSprite button = (com.app.map.HudSprite) field(WindowManager.currentScreen, "returnButton");
		tap(play, button);
		// Dialog answer 2 keeps the menu (31); answer 0 goes on to screen 2.
		play.step("dialog 2");
		assertEquals(31, GameCanvas.currentScreen);
		tap(play, button);
		play.step("dialog 0");
		assertEquals(2, GameCanvas.currentScreen);
	}

	/** Lets frames pass until a message shows (at most frames), and returns it. */
	static String nextMessage(Play play, int frames) throws Exception {
		String result = null;
		// The loop stops at the first frame with a message; after frames frames it returns null,
		// and with frames 0 it does not step at all.
		for (int i = 0; i < frames && result == null; i++) {
			play.step("wait 1");
			result = message();
		}
		return result;
	}

	/** Taps entry index of the panel's list in field name (count entries side by side). */
	static void pick(Play play, String name, int index, int count) throws Exception {
		Sprite list = (Sprite) field(WindowManager.currentScreen, name);
		// Aims at the centre of the index-th of count equal parts. For example, left 100, width
		// 500, index 1 and count 5 give x = 100 + 500 * 3 / 10 = 250, the middle of the second
		// 100-px cell.
		play.step("tap " + (list.rect.getLeft() + list.rect.getWidth() * (2 * index + 1) / (2 * count)) + " "
				+ (list.rect.getTop() + list.rect.getHeight() / 2));
	}

	/** The card showing item (or, item null, the first card of that kind) on the current panel. */
	static CardSprite card(Equipment item) throws Exception {
		return card(item, -1);
	}

	static CardSprite card(Equipment item, int kind) throws Exception {
		for (PagedGrid grid : ((BoardController) WindowManager.currentScreen).columns) {
			// Null grids are skipped and cells are searched row by row. The first match wins: by
			// identity when an item is given, otherwise by getKind().
			for (int r = 0; grid != null && r < grid.cells.length; r++) {
				for (Sprite cell : grid.cells[r]) {
					Equipment shown = cell instanceof CardSprite ? ((CardSprite) cell).getCard() : null;
					if (shown != null && (shown == item || item == null && shown.getKind() == kind)) {
						return (CardSprite) cell;
					}
				}
			}
		}
		throw new AssertionError("no card");
	}

	@Test
	public void aWeaponBelowItsLevelIsRefusedThenEquippedRaisingTheAttack() throws Exception {
		Play play = menu();
		// Adds equipment row 0 to the bag; the next line relies on it enumerating first in a new
		// game's skillTable.
		app.player.Sprite.applyItemEffect(Equipment.createItemByKind((byte) 0, (short) 0, (short) 0), 1);
		Equipment weapon = (Equipment) com.game.buff.SkillSlots.skillTable.elements().nextElement();
		// stats[4] of 25 is the attack the weapon adds. attrs[4] of 99 is a requirement the new
		// hero fails, and setting it to 1 lets the weapon be equipped.
		weapon.stats[4] = 25;
		weapon.attrs[4] = 99;
		play.step("tap 50 24");
		int attack = Integer.parseInt(app.screen2.StatusPanel.attackLabel.text);
		play.step("tap 144 24");
		menuAction(play, card(weapon), "装备");
		assertEquals("不符合装备条件!", message());
		play.step("wait 40");
		weapon.attrs[4] = 1;
		menuAction(play, card(weapon), "装备");
		play.step("tap 50 24");
		// The attack read before equipping rises by exactly 25, e.g. 40 to 65.
		assertEquals(String.valueOf(attack + 25), app.screen2.StatusPanel.attackLabel.text);
	}

	@Test
	public void theBagPurifiesACursedWeaponOnlyWithAStoneUsesAPotionSellsACountThenTheWeapon() throws Exception {
		Play play = menu();
		app.player.Sprite.applyItemEffect(Equipment.createItemByKind((byte) 0, (short) 3, (short) 0), 1);
		Equipment weapon = (Equipment) com.game.buff.SkillSlots.skillTable.elements().nextElement();
		// stats[9] at 1000 marks the weapon cursed; a successful purify makes it 1001.
		assertEquals(1000, weapon.stats[9]); // the data's cursed weapon (equipment 3)
		play.step("tap 144 24");
		menuAction(play, card(weapon), "净化");
		assertTrue(message(), message().startsWith("净化失败"));
		assertEquals(1000, weapon.stats[9]);
		play.step("wait 40");
		// goods 0 is the stone of the panel's category (GameData.categoryTable), goods 1 a potion
		app.player.Sprite.applyItemEffect(Equipment.createItemByKind((byte) 1, (short) 0, (short) 0), 1);
		// Three potions are added, so one can be used and two sold.
		app.player.Sprite.applyItemEffect(Equipment.createItemByKind((byte) 1, (short) 1, (short) 0), 3);
		menuAction(play, card(weapon), "净化");
		assertTrue(message(), message().startsWith("净化成功"));
		assertEquals(1001, weapon.stats[9]);
		play.step("wait 40");
		pick(play, "bagTab", 1, 5); // the second bag tab: the consumables
		Sprite tabs = (Sprite) field(WindowManager.currentScreen, "bagTab");
		play.step("wait 12");
		android.graphics.Bitmap shot = play.shot(); // its cell stays lit, the first no longer is
		// The bag tab strip is five equal cells. The second cell must hold highlight-coloured
		// pixels and the first none.
		int cell = tabs.rect.getWidth() / 5;
		assertTrue(LevelTest.count(shot, tabs.rect.getLeft() + cell, tabs.rect.getTop(), cell, tabs.rect.getHeight(), 0xFFE0A020) > 0);
		assertEquals(0, LevelTest.count(shot, tabs.rect.getLeft(), tabs.rect.getTop(), cell, tabs.rect.getHeight(), 0xFFE0A020));
		Equipment potion = card(null, 1).getCard(); // it heals 30 % of the max HP
		// The potion must lift HP from 10 to at least 40, and its count drops from 3 to 2.
		GameCanvas.player.stats[1] = 10;
		menuAction(play, card(potion), "使用");
		assertTrue(GameCanvas.player.stats[1] >= 40);
		assertEquals(2, potion.getLevel());
		// the other two are sold, at 50 gold each
		int gold = GameCanvas.player.stats[14];
		play.step("wait 40");
		menuAction(play, card(potion), "出售");
		// One press of increaseBtn raises the sale count to 2; at 50 gold each that adds 100, and
		// the stack leaves buffTable.
		tap(play, (Sprite) field(app.screen2.EquipPanel.class, "increaseBtn"));
		tap(play, (Sprite) field(app.screen2.EquipPanel.class, "confirmBtn"));
		assertEquals(gold + 100, GameCanvas.player.stats[14]);
		assertFalse(com.game.buff.BuffCache.buffTable.contains(potion));
		// then the weapon through the keys' menu: that sale is of one, whatever count the potions took
		pick(play, "bagTab", 0, 5);
		play.step("wait 2");
		gold = GameCanvas.player.stats[14];
		tap(play, card(weapon));
		// Confirm opens the weapon's menu, down moves to sell, confirm chooses it, and the last
		// confirm answers yes.
		for (String key : new String[] { "dpad_center", "dpad_down", "dpad_center", "dpad_center" }) { // its menu, sell, yes
			play.step("key " + key);
			play.step("wait 1");
		}
		assertEquals(gold + weapon.getSellPrice(), GameCanvas.player.stats[14]);
		assertFalse(com.game.buff.SkillSlots.skillTable.contains(weapon));
	}

	@Test
	public void aChestOpensIntoAnItemOfItsLootTableWhateverIsTappedMeanwhile() throws Exception {
		Play play = menu();
		// goods 3 is a chest: its loot table (stats[0]) is drop table 1, of equipment only
		app.player.Sprite.applyItemEffect(Equipment.createItemByKind((byte) 1, (short) 3, (short) 0), 1);
		// The bag size is noted so the chest's one new item can be counted.
		int bag = com.game.buff.SkillSlots.skillTable.size();
		play.step("tap 144 24");
		pick(play, "bagTab", 4, 5); // the chests' tab
		menuAction(play, card(null, 9), "开启");
		// A tap during the opening must not stop it.
		play.step("tap 468 133"); // off the menu's buttons, while it opens
		// Thirty frames cover the 17 shake frames.
		String result = nextMessage(play, 30); // it shakes for 17 frames, then gives
		assertTrue(result, result.startsWith("恭喜您获得:"));
		assertEquals(bag + 1, com.game.buff.SkillSlots.skillTable.size());
		// Opening leaves no active buff behind.
		assertTrue(com.game.buff.BuffCounter.activeBuffs.isEmpty());
	}

	@Test
	public void threeLikeWeaponsAddedInARowAreThreeCards() throws Exception {
		SaveTest.newGame();
		int bag = com.game.buff.SkillSlots.skillTable.size();
		for (int i = 0; i < 3; i++) {
			// Each addItem gives its own card, so three alike weapons raise the bag size by three
			// rather than stacking.
			app.player.Sprite.addItem(Equipment.createTypedItem((byte) 0, (short) 1)); // as a chest or a drop gives e1
		}
		assertEquals(bag + 3, com.game.buff.SkillSlots.skillTable.size());
	}

	/** The forge with a weapon (the equipment row) of one socket in its slot and one stone (the goods row: 13 enhancing, 14 the weapons' star stone) in the material slot; returns the weapon. */
	static Equipment forge(Play play, short row, short stone) throws Exception {
		// The third argument 1 is the socket count.
		app.player.Sprite.applyItemEffect(Equipment.createItemByKind((byte) 0, row, (short) 1), 1);
		app.player.Sprite.applyItemEffect(Equipment.createItemByKind((byte) 1, stone, (short) 0), 1);
		play.step("tap 332 24");
		// On the forge page, kind 10 is the weapon card and kind 4 the stone; the stone's menu is
		// used after switching to the second of three lists.
		Equipment weapon = card(null, 10).getCard();
		menuAction(play, card(weapon), "强化");
		pick(play, "categoryList", 1, 3); // the second list: the stones
		menuAction(play, card(null, 4), "强化");
		return weapon;
	}

	/**
	 * Taps the forge's confirm button with the first entry of a chance table at chance (101: the roll, 0 to 100, always
	 * succeeds; -1: it always fails), put back afterwards; returns the message shown within frames.
	 */
	static String forgeAtChance(Play play, short[] chances, int chance, int frames) throws Exception {
		// The first chance entry is saved and restored in finally, even when the tap or wait
		// throws, so the static table stays the same for other tests.
		short kept = chances[0];
		chances[0] = (short) chance;
		try {
			tap(play, (Sprite) field(WindowManager.currentScreen, "confirmButton"));
			return nextMessage(play, frames);
		} finally {
			chances[0] = kept;
		}
	}

	@Test
	public void theForgeEnhancesForGoldUsingUpTheStoneAndShortOfGoldSaysSoThenSocketsTheGem() throws Exception {
		Play play = menu();
		Equipment weapon = forge(play, (short) 0, (short) 13);
		Sprite confirm = (Sprite) field(WindowManager.currentScreen, "confirmButton");
		// With no gold the forge refuses and the enhance level stays 0.
		GameCanvas.player.stats[14] = 0;
		tap(play, confirm);
		assertEquals("金钱不足", message());
		assertEquals(0, weapon.getEnhanceLevel());
		play.step("wait 40");
		GameCanvas.player.stats[14] = 100000;
		tap(play, confirm);
		assertEquals("强化成功!", nextMessage(play, 40)); // the bar fills in 10 frames; level 0 always succeeds
		// Some gold is spent on success, and the level becomes 1.
		assertTrue(GameCanvas.player.stats[14] < 100000);
		assertEquals(1, weapon.getEnhanceLevel());
		// its text (a tap on its card) names it "+1" with the enhancing stone's icon (goods 13)
		assertTrue(weapon.buildSellText().contains("+1|#2,26," + com.game.buff.GameData.equipStats[13][0] + "#"));
		// the one stone is used up: gone from the forge's stone list
		pick(play, "categoryList", 1, 3);
		// columns[3] holds the stone list, empty once its one stone is used.
		assertEquals(0, ((BoardController) WindowManager.currentScreen).columns[3].items.length);
		// the gem (equipment 2) goes into the weapon's socket
		app.player.Sprite.applyItemEffect(Equipment.createItemByKind((byte) 0, (short) 2, (short) 0), 1);
		play.step("wait 40");
		pick(play, "categoryList", 2, 3); // the third list: the gems
		menuAction(play, card(null, 8), "镶嵌");
		// socketChance at 101 beats any roll. Fifty bar steps need about 200 frames, hence the
		// wait of 250.
		assertEquals("强化成功!", forgeAtChance(play, Equipment.socketChance, 101, 250)); // the bar fills in 50 steps, about 200 frames
		// The weapon's first socket now holds 2, the gem's equipment row.
		assertEquals(2, weapon.gemSlots[0]);
	}

	@Test
	public void theForgesKeysStepOverItsGapsAndConfirmOnTheGemSlotForges() throws Exception {
		Play play = menu();
		Equipment weapon = forge(play, (short) 0, (short) 13);
		GameCanvas.player.stats[14] = 100000;
		BoardController forge = (BoardController) WindowManager.currentScreen;
		// Starts on the gem slot. Down skips the empty spot beneath it to the rune slot, and up
		// goes to the weapon slot.
		forge.selectTile(1, 1, 0); // the gem slot: no slot under it, the rune slot under the weapon's
		play.step("key dpad_down");
		play.step("wait 1");
		assertEquals(app.screen2.ForgeScene.runeSlot, BoardController.currentTile);
		play.step("key dpad_up");
		play.step("wait 1");
		assertEquals(app.screen2.ForgeScene.equipSlot, BoardController.currentTile);
		forge.selectTile(1, 1, 0);
		// The first confirm asks, and the second answers yes, forging with the stone already in
		// place.
		play.step("key dpad_center"); // asks
		play.step("wait 1");
		play.step("key dpad_center"); // yes
		assertEquals("强化成功!", nextMessage(play, 40));
		assertEquals(1, weapon.getEnhanceLevel());
	}

	@Test
	public void aForgeClosedMidwayLeavesTheNextItsWholeBar() throws Exception {
		Play play = menu();
		Equipment weapon = forge(play, (short) 0, (short) 13);
		GameCanvas.player.stats[14] = 100000;
		app.player.Sprite.applyItemEffect(Equipment.createItemByKind((byte) 0, (short) 2, (short) 0), 1);
		pick(play, "categoryList", 2, 3); // the gems
		menuAction(play, card(null, 8), "镶嵌");
		tap(play, (Sprite) field(WindowManager.currentScreen, "confirmButton")); // a socket: 50 steps, about 200 frames
		// A hundred frames is about half of a socket's 200, so the bar is well past 10 when the
		// forge is closed.
		play.step("wait 100");
		assertTrue(app.screen2.ForgeScene.progressBar.getValue() > 10);
		play.step("tap 603 24"); // closed midway
		pick(play, "categoryList", 1, 3); // the enhancing stone: 10 steps
		menuAction(play, card(null, 4), "强化");
		// The enhance finishes within 40 frames, so its bar starts over rather than keeping the
		// abandoned socket's progress.
		assertEquals("强化成功!", forgeAtChance(play, Equipment.enhanceChance, 101, 40));
		assertEquals(1, weapon.getEnhanceLevel());
	}

	@Test
	public void theForgeRaisesAStarWithTheWeaponsStarStone() throws Exception {
		Play play = menu();
		Equipment weapon = forge(play, (short) 0, (short) 14);
		GameCanvas.player.stats[14] = 100000;
		// Twenty-five bar steps fit in 150 frames.
		assertEquals("强化成功!", forgeAtChance(play, Equipment.starChance, 101, 150)); // 25 steps of the bar
		assertEquals(1, weapon.getStarLevel());
		// Exactly starCost[0] is deducted for the first star.
		assertEquals(100000 - Equipment.starCost[0], GameCanvas.player.stats[14]);
		pick(play, "categoryList", 1, 3); // the stone is spent
		assertEquals(0, ((BoardController) WindowManager.currentScreen).columns[3].items.length);
		// the star line of a weapon (slot type 0) shows goods 14's icon
		assertTrue(weapon.buildSellText().contains("#2,26," + com.game.buff.GameData.equipStats[14][0] + "#1级:攻击+10%"));
	}

	@Test
	public void keysLeadTheForgeCursorOverTheEmptyRowOfItsSlots() throws Exception {
		Play play = menu();
		forge(play, (short) 0, (short) 13);
		PagedGrid slots = ((BoardController) WindowManager.currentScreen).columns[1]; // rows 0 and 2; row 1 is empty
		// Placing the stone left the cursor in column 1, the gem slot of row 0.
		assertEquals(1, slots.pageColumn); // the stone left the cursor on the gem slot, in row 0
		// Right past the last column skips empty row 1 and lands on row 2.
		play.step("key dpad_right"); // past the last column: on to the next row that has a slot
		play.step("wait 1");
		assertEquals(slots.cells[2][0], BoardController.currentTile);
		play.step("key dpad_left"); // back to the weapon slot
		play.step("wait 1");
		assertEquals(slots.cells[0][0], BoardController.currentTile);
	}

	@Test
	public void theForgeRefusesACursedWeapon() throws Exception {
		Play play = menu();
		Equipment weapon = forge(play, (short) 3, (short) 13); // the data's cursed weapon
		GameCanvas.player.stats[14] = 100000;
		tap(play, (Sprite) field(WindowManager.currentScreen, "confirmButton"));
		// The cursed weapon is refused before any charge: the level stays 0 and the gold stays
		// 100000.
		assertEquals("诅咒装备不能进行强化镶嵌!需要净化!", nextMessage(play, 40));
		assertEquals(0, weapon.getEnhanceLevel());
		assertEquals(100000, GameCanvas.player.stats[14]);
	}

	@Test
	public void aFailedEnhanceShowsTheGoldLeft() throws Exception {
		Play play = menu();
		Equipment weapon = forge(play, (short) 0, (short) 13);
		GameCanvas.player.stats[14] = 100000;
		// A chance of -1 is below every roll, so the enhance fails yet still costs gold.
		assertEquals("强化镶嵌失败!", forgeAtChance(play, Equipment.enhanceChance, -1, 40));
		assertEquals(0, weapon.getEnhanceLevel());
		assertTrue(GameCanvas.player.stats[14] < 100000);
		// The forge's count label shows the gold left after the failed attempt.
		assertEquals(String.valueOf(GameCanvas.player.stats[14]), app.screen2.ForgeScene.countLabel.text);
	}

	@Test
	public void returnToTheBigMapAsksAndCostsAThirdOfTheExperience() throws Exception {
		Play play = menu();
		com.app.map.HudSprite button = (com.app.map.HudSprite) field(WindowManager.currentScreen, "returnMapButton");
		// stats[7] starts at 9, so the third taken is easy to trace.
		GameCanvas.player.stats[7] = 9;
		tap(play, button);
		// Cancelling keeps the menu open and the experience at 9.
		play.step("dialog 2");
		assertEquals(31, GameCanvas.currentScreen);
		assertEquals(9, GameCanvas.player.stats[7]);
		tap(play, button);
		play.step("dialog 0");
		// Integer division: 9 * 30 / 100 = 270 / 100 = 2, so 9 falls to 7.
		assertEquals(7, GameCanvas.player.stats[7]); // 9 less 9 * 30 / 100
		// 150 frames let the move to the big map finish. Level 37 with screen 41 shows the
		// villager speaking at once.
		play.step("wait 150");
		assertEquals(37, GameCanvas.levelId); // the big map: the village, whose villager speaks at once
		assertEquals(41, GameCanvas.currentScreen);
	}
}

package app;

import static org.junit.Assert.assertEquals;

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
		new SaveTest().noSaves();
	}

	/** A new game's level with the menu opened through the HUD's menu button. */
	static Play menu() throws Exception {
		Play play = SaveTest.newGame();
		play.step("tap 600 20");
		play.step("wait 2");
		assertEquals(31, GameCanvas.currentScreen);
		return play;
	}

	/** Taps the centre of a widget. */
	static void tap(Play play, Sprite sprite) throws Exception {
		play.step("tap " + (sprite.rect.getLeft() + sprite.rect.getWidth() / 2) + " "
				+ (sprite.rect.getTop() + sprite.rect.getHeight() / 2));
		play.step("wait 2");
	}

	/** The message shown by GameCanvas.showMessage, its lines joined, or null when none shows. */
	static String message() throws Exception {
		if (!BoardController.resultPanel.active) {
			return null;
		}
		java.lang.reflect.Field field = com.app.map.TooltipPanel.class.getDeclaredField("lines");
		field.setAccessible(true);
		StringBuilder text = new StringBuilder();
		for (TextLayout line : (TextLayout[]) field.get(BoardController.resultPanel)) {
			for (int i = 0; line != null && line.rawLines != null && i < line.rawLines.length; i++) {
				if (line.rawLines[i] != null) {
					text.append(line.rawLines[i]);
				}
			}
		}
		return text.toString();
	}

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
		return field.get(owner instanceof Class ? null : owner);
	}

	/** Picks a card (a first tap selects it, the next opens its menu) and taps the menu's button with the given label. */
	static void menuAction(Play play, Sprite card, String label) throws Exception {
		com.app.map.OptionBar bar = (com.app.map.OptionBar) field(WindowManager.currentScreen,
				WindowManager.currentScreen instanceof app.screen2.SkillPanel ? "actionMenu" : "popupMenu");
		tap(play, card);
		if (!bar.isEnabled()) {
			tap(play, card);
		}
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
		play.step("tap 238 24");
		CardSprite slot = ((CardSprite[]) field(app.screen2.SkillPanel.class, "skillSlots"))[0];
		Equipment skill = slot.getCard();
		skill.stats[0] = 1; // one point a level, up to level 5 (the placeholder data has 0 and 0)
		skill.stats[3] = 5;
		GameCanvas.showTips = true;
		GameCanvas.player.stats[34] = 0;
		int level = skill.getUpgradeCount();
		menuAction(play, slot, "升级");
		assertEquals("技能点不足!", message());
		assertEquals(level, skill.getUpgradeCount());
		play.step("wait 40");
		GameCanvas.player.stats[34] = 2;
		menuAction(play, slot, "升级");
		assertEquals(1, GameCanvas.player.stats[34]);
		assertEquals(level + 1, skill.getUpgradeCount());
		play.step("wait 40");
		skill.stats[3] = 0;
		menuAction(play, slot, "升级");
		assertEquals("技能升级失败,技能已达最大等级!", message());
		assertEquals(1, GameCanvas.player.stats[34]);
	}
	@Test
	public void tabsOpenTheirPanelsAndCloseOrBackReturnsToTheLevel() throws Exception {
		Play play = menu();
		assertEquals(3, WindowManager.currentScreenId);
		String[][] tabs = { { "50 24", "0" }, { "144 24", "1" }, { "238 24", "2" }, { "332 24", "4" },
				{ "426 24", "32" }, { "520 24", "3" } };
		for (String[] tab : tabs) {
			play.step("tap " + tab[0]);
			play.step("wait 2");
			assertEquals(Integer.parseInt(tab[1]), WindowManager.currentScreenId);
		}
		play.step("tap 603 24");
		assertEquals(4, GameCanvas.currentScreen);
		play.step("key menu");
		play.step("wait 2");
		assertEquals(31, GameCanvas.currentScreen);
		play.step("tap 50 24");
		play.step("key back");
		play.step("wait 2");
		assertEquals(4, GameCanvas.currentScreen);
	}

	@Test
	public void statusShowsTheHerosGaugesAndStats() throws Exception {
		Play play = menu();
		GameCanvas.player.stats[5] = 123;
		play.step("tap 50 24");
		assertEquals("123", app.screen2.StatusPanel.attackLabel.text);
		assertEquals(GameCanvas.player.stats[1] + "/" + GameCanvas.player.stats[2],
				app.screen2.StatusPanel.hpValueLabel.text);
	}

	@Test
	public void returnToTheTitleAsksFirst() throws Exception {
		Play play = menu();
		com.app.map.HudSprite button = (com.app.map.HudSprite) field(WindowManager.currentScreen, "returnButton");
		tap(play, button);
		play.step("dialog 2");
		assertEquals(31, GameCanvas.currentScreen);
		tap(play, button);
		play.step("dialog 0");
		assertEquals(2, GameCanvas.currentScreen);
	}
}

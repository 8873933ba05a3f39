/*
 * Drives the shop pages of a new game by taps and checks gold, bag contents, gift flags and the
 * last pay code Billing recorded. Billing answers every request unpaid until a test calls
 * setPaid(true), so each test first checks that an unpaid answer grants nothing and then, where it
 * matters, that a paid one grants the goods. The @Before step resets Billing and GameCanvas's
 * static gift state, which would otherwise carry from one test to the next.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.screen2.BoardController;

import com.app.map.TextLayout;
import com.app.map.TooltipPanel;
import com.game.buff.BuffCache;
import com.game.buff.Equipment;
import com.game.buff.SkillSlots;
import com.game.dialog.QuestTask;

import java.util.Enumeration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import platform.billing.Billing;

/**
 * The shop: its hub (39), the category store (38), the stage shop (35), the stage panel (36), the
 * gifts (37), the suits (40) and the paid actions behind the payment stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShopTest {

	@Before
	public void noSaves() {
		new SaveTest().noSaves();
		Billing.setPaid(false);
		Billing.lastCode = -1;
		GameCanvas.giftPoints = 0;
		GameCanvas.giftClaimed = new boolean[4];
		GameCanvas.giftBought = false;
	}

	/** A new game's level with the given gold, then the page of that id. */
	static Play enter(int screen, int gold) throws Exception {
		Play play = SaveTest.newGame();
		GameCanvas.player.stats[14] = gold;
		// gotoScreen jumps straight to the page id, which is how pages no button leads to, such as
		// 35, are reached; the assertion fails early if the switch did not land there.
		GameCanvas.gotoScreen(screen);
		play.step("wait 5");
		assertEquals(screen, GameCanvas.currentScreen);
		return play;
	}

	/** The message or hint on show (its first line). */
	static String message() throws Exception {
		TooltipPanel panel = BoardController.resultPanel;
		// lines is private, so it is read by reflection; the non-null raw lines of the first
		// layout are joined, and null is returned when the panel is inactive or has no first line,
		// so tests can compare with a literal message.
		java.lang.reflect.Field field = TooltipPanel.class.getDeclaredField("lines");
		field.setAccessible(true);
		TextLayout line = ((TextLayout[]) field.get(panel))[0];
		return panel.active && line != null ? String.join("", java.util.Arrays.stream(line.rawLines)
				.filter(s -> s != null).toArray(String[]::new)) : null;
	}

	/** The stacks of consumables in the bag. */
	static int stacks() {
		int n = 0;
		// Adds up attrs[2] of every entry in buffTable, so a purchase shows as a rise in the total
		// however the entries are arranged.
		for (Enumeration e = BuffCache.buffTable.elements(); e.hasMoreElements();) {
			n += ((Equipment) e.nextElement()).attrs[2];
		}
		return n;
	}

	@Test
	public void hubButtonsOpenTheStoreSuitsAndGiftsAndCloseToTheLevel() throws Exception {
		Play play = SaveTest.newGame();
		play.step("tap 460 20"); // the HUD's SHOP button
		play.step("wait 5");
		assertEquals(39, GameCanvas.currentScreen);
		// Each row holds a hub button's tap point, the page id it opens and that page's close
		// point; the store closes at 490 308, the suits and gifts at 603 24.
		String[][] pages = { { "170 98", "38", "490 308" }, { "320 98", "40", "603 24" }, { "470 98", "37", "603 24" } };
		for (String[] page : pages) {
			play.step("tap " + page[0]);
			assertEquals(Integer.parseInt(page[1]), GameCanvas.currentScreen);
			play.step("wait 3");
			play.step("tap " + page[2]);
			assertEquals(39, GameCanvas.currentScreen);
			play.step("wait 3");
		}
		play.step("tap 320 158"); // buy: the one-time purchase reaches the payment, answered unpaid
		play.step("wait 2");
		assertEquals("支付未完成,未获得任何物品", message());
		assertEquals(1, Billing.lastCode);
		// hasGift staying true shows the one-time purchase was not applied; the paid test below
		// shows that a paid tap clears it.
		assertTrue(GameCanvas.hasGift);
		assertTrue(LevelTest.count(play.shot(), 0, 0, 640, 360, 0xFF650407) > 0); // the message's frame
		play.step("tap 470 218"); // exit
		play.step("wait 1");
		assertEquals(4, GameCanvas.currentScreen);
		assertFalse(GameCanvas.shouldExit);
		play.step("tap 460 20");
		play.step("wait 5");
		play.step("tap 603 24");
		assertEquals(4, GameCanvas.currentScreen); // 101 resumes the level as 4
	}

	@Test
	public void theStoreSellsForGoldAndRefusesWhenGoldIsShort() throws Exception {
		// With 250 gold and 100 per item, two items leave 50, and a further single item is then 50
		// short, which the second half checks.
		Play play = enter(39, 250);
		play.step("tap 170 98");
		play.step("wait 3");
		int before = stacks();
		play.step("tap 248 128");
		play.step("tap 248 128");
		play.step("tap 415 170"); // quantity 2
		play.step("tap 255 225");
		assertEquals("物品购买成功", message());
		assertEquals(50, GameCanvas.player.stats[14]);
		assertEquals(before + 2, stacks());
		play.step("wait 20");
		// With 50 gold the store turns to the paid offer with code 12; answered unpaid, gold and
		// stacks stay as after the first purchase.
		play.step("tap 248 128");
		play.step("tap 255 225");
		play.step("wait 1");
		assertEquals(12, Billing.lastCode); // the not-enough-gold offer, answered unpaid
		assertEquals("支付未完成,未获得任何物品", message());
		assertEquals(50, GameCanvas.player.stats[14]);
		assertEquals(before + 2, stacks());
		play.step("wait 20");
		for (int category = 0; category < 4; category++) { // potions, gems, stones, chests: each lists a card
			MenuTest.pick(play, "itemList", category, 4);
			play.step("wait 1");
			assertTrue(((BoardController) app.screen2.WindowManager.currentScreen).columns[2].cells[0][0] instanceof com.app.map.CardSprite);
		}
		play.step("tap 490 308"); // back to the hub, which shows the gold left
		play.step("wait 3");
		assertEquals("50", app.screen2.ShopScreen.goldLabel.getText());
		android.graphics.Bitmap hub = play.shot();
		assertTrue(LevelTest.count(hub, 100, 51, 200, 30, 0xFFFFE45F) > 0);
		assertTrue(LevelTest.count(hub, 43, 262, 140, 30, 0xFF5A9A40) > 0); // its close frame
	}

	@Test
	public void theStageShopSellsForGoldAndSaysWhenGoldIsShort() throws Exception {
		// Nothing in a level leads to the stage shop (35) yet: it is entered by its id.
		Play play = enter(35, 0);
		com.app.map.CardSprite potion = MenuTest.card(null, 1); // goods cost 100 gold
		com.app.map.Sprite confirm = (com.app.map.Sprite) MenuTest.field(app.screen2.PurchaseScreen.class, "confirmButton");
		int before = stacks();
		MenuTest.menuAction(play, potion, "购买");
		MenuTest.tap(play, confirm);
		assertEquals("金币不足", message());
		play.step("wait 20");
		GameCanvas.player.stats[14] = 250;
		MenuTest.menuAction(play, potion, "购买");
		MenuTest.tap(play, confirm);
		assertEquals("物品购买成功", message());
		assertEquals(150, GameCanvas.player.stats[14]);
		assertEquals(before + 1, stacks());
	}

	@Test
	public void aGiftNeedsItsPointsIsClaimedOnceAndStaysClaimed() throws Exception {
		// Six points lie between gift 1's 5 and gift 2's 7, so the same page shows both the
		// refusal and a claim.
		GameCanvas.giftPoints = 6;
		Play play = enter(37, 0);
		int bag = SkillSlots.skillTable.size();
		play.step("tap 130 140"); // gift 2 needs 7
		// 495 308 is the claim button; it acts on the gift tapped last.
		play.step("tap 495 308");
		assertEquals("消费值未达到领取此礼包的条件", message());
		play.step("wait 20");
		play.step("tap 130 90"); // gift 1 needs 5
		play.step("tap 495 308");
		assertEquals("恭喜您获得礼包", message());
		int claimed = SkillSlots.skillTable.size();
		assertTrue(claimed > bag);
		play.step("wait 20");
		play.step("tap 495 308");
		assertEquals("此礼包已经领取过了", message());
		assertEquals(claimed, SkillSlots.skillTable.size());

		// The claimed flag is cleared in memory before the restart, so the true flag read
		// afterwards can only come from the save; points come back as 6, so claiming spent none.
		GameCanvas.giftClaimed = new boolean[4];
		play.step("restart");
		play.step("wait 80");
		assertTrue(GameCanvas.giftClaimed[0]);
		assertEquals(6, GameCanvas.giftPoints);
	}

	@Test
	public void aPaidActionAnswersUnpaidAndOnlyAPaymentGrantsIt() throws Exception {
		Play play = enter(39, 0);
		play.step("tap 170 158"); // the gift pack, pay code 11
		assertEquals(11, Billing.lastCode);
		// Unpaid, the request is recorded but nothing is granted and the hub stays open.
		assertFalse(GameCanvas.giftBought);
		assertEquals(0, GameCanvas.giftPoints);
		assertEquals(39, GameCanvas.currentScreen);
		play.step("wait 20");
		Billing.setPaid(true);
		play.step("tap 170 158");
		assertTrue(GameCanvas.giftBought);
		assertEquals(1, GameCanvas.giftPoints);
		play.step("wait 20");
		play.step("tap 170 158");
		assertEquals("您已购买该礼包！", message());
		assertEquals(1, GameCanvas.giftPoints);
		play.step("wait 20");
		play.step("tap 320 158"); // buy, the one-time purchase
		assertFalse(GameCanvas.hasGift);

		// Both flags are set against their saved values before the restart, so the values read
		// after it must come from the save.
		GameCanvas.giftBought = false;
		GameCanvas.hasGift = true;
		play.step("restart");
		play.step("wait 80");
		assertTrue(GameCanvas.giftBought);
		assertFalse(GameCanvas.hasGift);
		GameCanvas.hasGift = true; // as a start without the record has it, for the other tests
	}

	@Test
	public void aSuitShowsItsCardsAndItsConfirmGrantsNothingUnpaid() throws Exception {
		Play play = enter(40, 0);
		int bag = SkillSlots.skillTable.size();
		play.step("tap 495 308"); // confirm is inactive before a suit is chosen
		assertEquals(-1, Billing.lastCode);
		play.step("tap 130 90");
		assertEquals(1, GameCanvas.suitChoice);
		play.step("wait 10");
		play.step("tap 495 308");
		// With a suit chosen the confirm asks for code 13; unpaid, the bag and the page stay as
		// they were.
		assertEquals(13, Billing.lastCode);
		assertEquals(bag, SkillSlots.skillTable.size());
		assertEquals(40, GameCanvas.currentScreen);
	}

	@Test
	public void aPaidSuitGivesTheFiveCardsItShows() throws Exception {
		Play play = enter(40, 0);
		int bag = SkillSlots.skillTable.size();
		play.step("tap 130 90");
		play.step("wait 10");
		Billing.setPaid(true);
		play.step("tap 495 308");
		assertEquals(bag + 5, SkillSlots.skillTable.size());
	}

	@Test
	public void theStagePanelsOptionNeeds200GoldAndTheLevelItOpensBuysTheTabsItem() throws Exception {
		Play play = SaveTest.newGame();
		QuestTask.tasks[1].progress = 1; // stage.bin's row: quest 1 on the first tab, goods 0 for its options
		GameCanvas.player.stats[14] = 150;
		GameCanvas.gotoScreen(36);
		play.step("wait 5");
		play.step("tap 395 70"); // tab 2: no second quest
		play.step("tap 241 70");
		// With 150 of the 200 gold needed, the tap at 87 70 asks for the paid offer 12 and the
		// panel stays open.
		play.step("tap 87 70");
		assertEquals(12, Billing.lastCode);
		assertEquals(36, GameCanvas.currentScreen);
		int bag = stacks();
		// With exactly 200 the option opens the level and buys the tab's item; only 100 is taken,
		// leaving 100, and purchasing is cleared on the way.
		GameCanvas.player.stats[14] = 200;
		play.step("tap 87 70");
		assertEquals(4, GameCanvas.currentScreen);
		assertFalse(GameCanvas.purchasing);
		assertEquals(100, GameCanvas.player.stats[14]);
		assertEquals(bag + 1, stacks());
		assertEquals("物品购买成功", message());
	}
}

/*
 * Sends a pay code to Billing.pay and, only when that succeeds, applies the grant for that code
 * and then counts and saves one spending point.
 */
package app.screen2;

import app.GameCanvas;

import platform.billing.Billing;

/**
 * The paid actions (the byte pay codes of the shop hub, the suit panel and the level cap
 * notice). Each request goes to the billing stand-in (stubs/, platform.billing.Billing), which
 * answers unpaid: the player is told, no flag changes and nothing
 * is granted. Only when it answers paid does the grant of the code run: 1 the one-time purchase
 * (hasGift cleared; from the max-level upgrade it lifts the level cap), 11 the gift pack
 * (giftBought), 13-16 the chosen suit (EquipSuitPanel.showReward); every paid action also adds a
 * point of spending (giftPoints, the gift panel's 消费值), which is saved.
 */
public class PayHandler {

	/** The code of the last request, -1 before the first. */
	public int lastCode = -1;

	/** Requests the paid action with this code; returns whether it was paid. */
	public boolean dispatch(byte code) {
		// lastCode is set before paying, so unpaid requests are recorded as well.
		lastCode = code;
		if (!Billing.pay(code)) {
			GameCanvas.showMessage("支付未完成,未获得任何物品");
			return false;
		}
		switch (code) {
		case 1:
			// buyConfirmed decides whether the one-time purchase also lifts the level cap.
			if (GameCanvas.buyConfirmed) {
				GameCanvas.levelCapEnabled = false;
			}
			GameCanvas.hasGift = false;
			break;
		case 11:
			GameCanvas.giftBought = true;
			break;
		case 13:
		case 14:
		case 15:
		case 16:
			// The suit reward is shown only if the suit panel exists; without it the payment still
			// counts a point.
			if (WindowManager.screen108 != null) {
				WindowManager.screen108.showReward();
			}
			break;
		}
		// Every paid code adds one point and saves, including codes that have no case of their
		// own.
		GameCanvas.giftPoints++;
		GameCanvas.saveGiftState();
		return true;
	}

	/** The same request, as the suit panel sends it. */
	public boolean onKey(byte code) {
		return dispatch(code);
	}
}

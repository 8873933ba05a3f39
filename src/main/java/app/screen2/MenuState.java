/*
 * Stores the panel state the status and forge panels pass in, and for states 2 and 3 also shows a
 * message; other values, 1 included, are only stored.
 */
package app.screen2;

import app.GameCanvas;
import app.config.Settings;

/**
 * The status and forge panels' state (setState): 1 the hero leaves the level (the status panel's
 * confirm has set GameCanvas.exitPending), 2 the forge is short of gold, 3 the hero may not leave
 * yet. States 2 and 3 tell the player what is missing.
 */
public class MenuState {

	/** The last state set, 0 before the first. */
	public int state;

	public void setState(byte state) {
		this.state = state;
		if (state == 2) {
			GameCanvas.showMessage("#Equip_Red#金钱不足");
		} else if (state == 3) {
			// The level in the message is read from Settings.requiredLevel on each call, so it
			// follows any change to that setting.
			GameCanvas.showMessage("#Equip_Red#需要存档且等级达到" + Settings.requiredLevel + "级!");
		}
	}
}

/*
 * Passes drawing and per-frame updates to TitleScreen, so the menus share the title's animated
 * backdrop.
 */
package app.scene;

import platform.ui.graphics.Graphics;

/** The title's art and fire as the backdrop of the menus reached from the title. */
final class MenuBackground {

	static void draw(Graphics g) {
		TitleScreen.drawTitle(g);
	}

	static void update() {
		TitleScreen.updateFire();
	}
}

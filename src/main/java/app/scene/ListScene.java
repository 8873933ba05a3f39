package app.scene;

import app.Assets;
import app.GameCanvas;
import app.GameUtil;
import app.config.GameConfig;
import app.screen.ScreenEffects;
import com.game.dialog.DialogBox;
import com.game.dialog.ItemData;
import com.engine.sprite.AnimData;
import com.engine.sprite.AnimSprite;
import com.app.map.HudData;
import platform.ui.graphics.Graphics;

/**
 * Reveals wrapped speaker text through a clip window in three phases. The phases are driven from
 * onDraw, so timing follows draw calls.
 */
public final class ListScene implements Screen {

	public static short selected;

	public static short level;

	private static int scrollX;

	private static int scrollY;

	private static int itemX;

	private static int itemY;

	private static int rowGap;

	private static int rowTop;

	private static int frameCount;

	private static int listLength;

	private static int state;

	private static String[] labels;

	/**
	 * Entering phase 0 collapses the clip height; entering phase 1 puts the clip top back at
	 * rowTop.
	 */
	private static void setState(int s) {
		state = s;
		switch (s) {
		case 0:
			itemY = 0;
			break;
		case 1:
			scrollY = rowTop;
		}

	}

	@Override
	public final void onTouch(int x, int y, byte state) {
	}

	@Override
	public final void onDraw(Graphics g1) {
		boolean flag = true;
		// The level, with the caption's animation and its sparks (stage flag 15), plays under the text.
		GameCanvas.drawScene(g1);
		GameCanvas.tickActors();
		// Only layout style 0 draws anything.
		switch (DialogBox.layout) {
		case 0:
			// Phase 0 grows the clip height one pixel per draw up to listLength + 40. Phase 1
			// moves the clip top down one pixel per draw for the same count. Phase 2 clears the
			// labels and leaves. E.g. three rows at font height 20 give 100 draws per phase.
			if (state == 0) {
				g1.setClip(scrollX, scrollY, itemX, itemY);
				itemY = ++frameCount;
				if (frameCount >= listLength + 40) {
					frameCount = 0;
					itemY = listLength + 40;
					setState(1);
				}
			} else if (state == 1) {
				g1.setClip(scrollX, scrollY, itemX, itemY);
				scrollY++;
				if (++frameCount >= listLength + 40) {
					frameCount = 0;
					setState(2);
				}
			} else if (state == 2) {
				g1.setClip(scrollX, scrollY, itemX, itemY);
				flag = false;
			}

			if (flag) {
				GameUtil.drawLabels(labels, rowGap, rowTop);
			} else {
				labels = null;
				GameCanvas.gotoScreen(101);
				ScreenEffects.setStageFlag(0, 15);
			}
			break;
		}
	}

	@Override
	public final void onUpdate() {
	}

	@Override
	public final void onExit() {
		// Releases HUD group 15 and the animation that onEnter loaded.
		HudData.unloadGroups(new int[] { 15 });
		AnimData.releaseAnims(new int[] { selected }, Assets.animData,
				Assets.spriteSheets);
		GameCanvas.animSprite.release();
		GameCanvas.animSprite = null;
	}

	@Override
	public final void onEnter() {
		DialogBox.speechText = ItemData.speakerTexts[DialogBox.speakerIndex];

		labels = GameUtil.wrapLines(DialogBox.speechText,
				GameConfig.defaultFont);

		// Falls back to the default font's height while GameCanvas.font is unset.
		int totalHeight = GameCanvas.font != null ? GameCanvas.font
				.getFontHeight() * labels.length : GameConfig.defaultFont.getHeight()
				* labels.length;
		switch (DialogBox.layout) {
		case 0:
			int[] values0 = { 240, 200, 160, totalHeight };

			scrollX = values0[0];
			scrollY = values0[1];
			itemX = values0[2];
			itemY = values0[3];
			rowGap = 320;
			rowTop = scrollY;
			listLength = values0[3];
			setState(0);
			break;
		}

		// 0xf is group 15, the one onExit unloads.
		HudData.loadGroups(new int[] { 0xf });
		GameCanvas.animSprite = new AnimSprite(Assets.animData[selected]);
		GameCanvas.animSprite.setAnimation(level);
		GameCanvas.animSprite.setPosition(320, 80);
		ScreenEffects.setStageFlag(1, 15);
	}
}

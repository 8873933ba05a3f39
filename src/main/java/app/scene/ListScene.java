/*
 * Shows the current speaker's text as wrapped rows, revealed and then hidden by a moving clip
 * window over the live scene, with an AnimSprite placed above it. onEnter picks the text, sizes
 * the clip from the row count and font height, loads HUD group 15 and animation animId, and sets
 * stage flag 15 to 1. onDraw steps through the phases until phase 2, which drops the labels,
 * switches to screen 101 and sets the flag back to 0. onExit releases the group, the animation and
 * the sprite. animId and animAction must be set before entry.
 */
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

public final class ListScene implements Screen {

	public static short animId;

	public static short animAction;

	private static int clipX;

	private static int clipY;

	private static int clipWidth;

	private static int clipHeight;

	private static int textX;

	private static int rowTop;

	private static int frameCount;

	private static int textHeight;

	private static int phase;

	private static String[] labels;

	/**
	 * Resets only the part of the clip that the new phase animates. Phase 0 starts from zero
	 * height and phase 1 puts the top back at the first row. Any other phase just records itself.
	 */
	private static void setPhase(int s) {
		phase = s;
		switch (s) {
		case 0:
			clipHeight = 0;
			break;
		case 1:
			clipY = rowTop;
		}

	}

	@Override
	public final void onTouch(int x, int y, byte state) {
	}

	@Override
	public final void onDraw(Graphics g) {
		boolean drawing = true;
		// The level, with the caption's animation and its sparks (stage flag 15), plays under the text.
		GameCanvas.drawScene(g);
		GameCanvas.tickActors();
		// Only layout 0 is handled. For any other layout nothing is drawn past the scene, and this
		// class never switches screen.
		switch (DialogBox.layout) {
		case 0:
			// Phase 0 grows the clip height one pixel per draw up to textHeight + 40. Phase 1
			// moves the clip top down one pixel per draw for the same count. Phase 2 clears the
			// labels and leaves. E.g. three rows at font height 20 give 100 draws per phase.
			if (phase == 0) {
				g.setClip(clipX, clipY, clipWidth, clipHeight);
				// The clip is applied before the height grows, so the first draw uses height 0 and
				// the last one uses textHeight + 39.
				clipHeight = ++frameCount;
				if (frameCount >= textHeight + 40) {
					frameCount = 0;
					clipHeight = textHeight + 40;
					setPhase(1);
				}
			} else if (phase == 1) {
				g.setClip(clipX, clipY, clipWidth, clipHeight);
				// The height stays at textHeight + 40 while the top moves down, so rows disappear
				// from the top. After the full count, the window lies wholly below the text.
				clipY++;
				if (++frameCount >= textHeight + 40) {
					frameCount = 0;
					setPhase(2);
				}
			} else if (phase == 2) {
				g.setClip(clipX, clipY, clipWidth, clipHeight);
				drawing = false;
			}

			if (drawing) {
				GameUtil.drawLabels(labels, textX, rowTop);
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
		HudData.unloadGroups(new int[] { 15 });
		AnimData.releaseAnims(new int[] { animId }, Assets.animData,
				Assets.spriteSheets);
		GameCanvas.animSprite.release();
		GameCanvas.animSprite = null;
	}

	@Override
	public final void onEnter() {
		DialogBox.speechText = ItemData.speakerTexts[DialogBox.speakerIndex];

		labels = GameUtil.wrapLines(DialogBox.speechText,
				GameConfig.defaultFont);

		// Row height comes from GameCanvas.font when it is set, otherwise from the default font,
		// and is multiplied by the row count. For example, 2 rows at height 24 give 48.
		int totalHeight = GameCanvas.font != null ? GameCanvas.font
				.getFontHeight() * labels.length : GameConfig.defaultFont.getHeight()
				* labels.length;
		switch (DialogBox.layout) {
		case 0:
			int[] clip = { 240, 200, 160, totalHeight };

			clipX = clip[0];
			clipY = clip[1];
			clipWidth = clip[2];
			clipHeight = clip[3];
			// 320 is the midpoint of the 160-wide clip that starts at x 240.
			textX = 320;
			rowTop = clipY;
			textHeight = clip[3];
			setPhase(0);
			break;
		}

		// 0xf is group 15, the same group that onExit unloads.
		HudData.loadGroups(new int[] { 0xf });
		GameCanvas.animSprite = new AnimSprite(Assets.animData[animId]);
		GameCanvas.animSprite.setAnimation(animAction);
		GameCanvas.animSprite.setPosition(320, 80);
		ScreenEffects.setStageFlag(1, 15);
	}
}

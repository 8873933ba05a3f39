/*
 * Settings menu for music, sound volume and vibration. onEnter builds a ScrollPanel of icons, two
 * toggles and two 0 to 100 sliders, seeds them from GameCanvas.musicOn, GameCanvas.vibrationOn and
 * the SoundManager volumes, and moves the panel to x 640. Touches write changes straight to
 * GameCanvas and the sound manager, and onExit saves them. The images, toggles, sliders and
 * iconBack are kept across entries, while the back button, the other icons and the panel are
 * rebuilt each time.
 */
package app.scene;

import app.GameCanvas;
import app.GameUtil;
import app.effect.EffectData;
import app.sound.SoundManager;
import com.app.map.FrameSprite;
import com.app.map.HudSprite;
import com.app.map.ProgressBar;
import com.app.map.ScrollPanel;
import com.app.map.ToggleWidget;
import platform.ui.graphics.Graphics;
import platform.ui.graphics.Image;

public final class SettingsScene implements Screen {

	FrameSprite iconMusic;

	FrameSprite iconSound;

	FrameSprite iconVibrate;

	FrameSprite iconLeft;

	FrameSprite iconRight;

	ToggleWidget vibrationToggle;

	FrameSprite iconBack;

	ToggleWidget musicToggle;

	ProgressBar musicSlider;

	ProgressBar soundSlider;

	HudSprite backButton;

	Image stripImage;

	Image barImage;

	ScrollPanel menu;

	@Override
	public final void onTouch(int x, int y, byte state) {
		// The back button is checked first and acts only on state 1. Any other state falls through
		// to the widgets below.
		if (backButton.contains(x, y, state) && state == 1) {
			GameCanvas.gotoScreen(2);
			return;
		}

		// Each toggle branch and the music-slider branch returns, so one touch changes at most one
		// widget.
		if (vibrationToggle != null && vibrationToggle.contains(x, y, state)) {
			if (state == 1) {
				if (vibrationToggle.isOn()) {
					GameCanvas.vibrationOn = true;
					// Switching vibration on also triggers a 300 vibration straight away.
					GameCanvas.vibrate(300);
					return;
				}

				GameCanvas.vibrationOn = false;
			}
			return;
		}

		if (musicToggle != null && musicToggle.contains(x, y, state)) {
			if (state == 1) {
				if (musicToggle.isOn()) {
					GameCanvas.musicOn = true;
					// Switching music on also rebuilds the cell mask from EffectData.pulseScales
					// and moves the cursor to the toggle's centre. For example, a rect at 100,50
					// sized 40x20 gives 120,60.
					GameCanvas.instance.buildCellMask(EffectData.pulseScales);
					GameCanvas.instance.setCursorPosition(musicToggle.rect
							.getLeft() + musicToggle.rect.getWidth() / 2,
							musicToggle.rect.getTop() + musicToggle.rect.getHeight() / 2);
					GameCanvas.soundManager.setMusicEnabled(true);
					return;
				}

				GameCanvas.musicOn = false;
			}
			// Reached on any state but 1, or on a state-1 touch that leaves the toggle off, so
			// music follows the current musicOn.
			GameCanvas.soundManager.setMusicEnabled(GameCanvas.musicOn);
			return;
		}

		if (musicSlider != null && musicSlider.contains(x, y, state)) {
			// musicSlider drives the music volume on any state but 0. The float cast keeps
			// fractions, e.g. 40 of 100 gives 0.4 rather than 0.
			if (state != 0) {
				GameCanvas.soundManager.setMusicVolume((float) musicSlider.getValue()
						/ musicSlider.getMaxValue());
			}
			return;
		}

		// soundSlider drives the effect volume, only on state 1, and plays a sample at the new
		// level.
		if (soundSlider != null && soundSlider.contains(x, y, state)
				&& state == 1) {
			GameCanvas.soundManager.setEffectVolume((float) soundSlider.getValue()
					/ soundSlider.getMaxValue());
			GameCanvas.soundManager.play(SoundManager.SFX_AXE_1);
		}
	}

	@Override
	public final void onDraw(Graphics g) {
		MenuBackground.draw(g);
		g.fillAlphaRect(0, 0, GameCanvas.WIDTH, GameCanvas.HEIGHT, 2130706432);
		menu.draw(g);
		backButton.draw(g);
	}

	@Override
	public final void onUpdate() {
		menu.updateScroll();
		MenuBackground.update();
	}

	@Override
	public final void onExit() {
		GameCanvas.saveSettings();
	}

	@Override
	public final void onEnter() {
		backButton = new HudSprite(1, 15, (byte) 0);
		backButton.setPressSound(SoundManager.SFX_BUTTON);
		iconMusic = new FrameSprite(9, 3);
		iconSound = new FrameSprite(9, 5);
		iconVibrate = new FrameSprite(9, 6);
		iconLeft = new FrameSprite(9, 9);
		iconRight = new FrameSprite(9, 10);

		// Both images are loaded only once, and both sliders share them as strip and overlay.
		if (stripImage == null) {
			stripImage = GameUtil.loadImage("ms_strip");
		}

		if (barImage == null) {
			barImage = GameUtil.loadImage("sound_bar");
		}

		if (iconBack == null) {
			iconBack = new FrameSprite(9, 4);
		}

		if (vibrationToggle == null) {
			vibrationToggle = new ToggleWidget(7);
		}

		if (musicToggle == null) {
			musicToggle = new ToggleWidget(8);
		}

		if (musicSlider == null) {
			// The 0 to 100 range matches the ×100 scaling used when seeding the value below.
			musicSlider = new ProgressBar(9, 11, 0, 100, stripImage);
		}

		// Overlay and cover are applied on every entry, including to sliders kept from an earlier
		// entry.
		musicSlider.setOverlay(barImage);
		musicSlider.enableCover();
		// The int cast truncates, so a volume of 0.337 shows as 33.
		musicSlider.setValue((int) (SoundManager.getInstance().musicVolume * 100.0F));

		if (soundSlider == null) {
			soundSlider = new ProgressBar(9, 12, 0, 100, stripImage);
		}

		soundSlider.setOverlay(barImage);
		soundSlider.enableCover();
		soundSlider.setValue((int) (SoundManager.getInstance().effectVolume * 100.0F));

		// A new panel is made on each entry, so children are added once per panel rather than
		// piling up.
		menu = new ScrollPanel(1);
		menu.addChild(iconMusic);
		menu.addChild(iconSound);
		menu.addChild(iconVibrate);
		menu.addChild(iconLeft);
		menu.addChild(iconRight);
		menu.addChild(musicSlider);
		menu.addChild(soundSlider);
		menu.addChild(iconBack);
		menu.addChild(vibrationToggle);
		menu.addChild(musicToggle);
		// Only x changes, to 640; the panel's own top, width and height are passed back unchanged.
		menu.moveToRect((short) 640, menu.rect.getTop(), menu.rect.getWidth(),
				menu.rect.getHeight(), 5);

		// Toggle states are set after the panel is built, from the saved flags.
		if (GameCanvas.musicOn) {
			musicToggle.setOn(true);
		} else {
			musicToggle.setOn(false);
		}

		if (GameCanvas.vibrationOn) {
			vibrationToggle.setOn(true);
			return;
		}

		vibrationToggle.setOn(false);
	}
}

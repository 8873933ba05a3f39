/*
 * Shows a list of text lines one at a time, fading each in and out over rising flame particles,
 * then moves to screen 4. onEnter loads the lines and builds the text block, emitter and optional
 * skip button. onUpdate drives one timer through alternating fade-in and fade-out phases and swaps
 * the line after each fade-out, while onTouch changes the timer's step or skips. The flames'
 * sideways drift changes at random moments through a small table.
 */
package app.scene;

import app.GameCanvas;
import app.GameUtil;
import app.sound.SoundManager;

import platform.ui.graphics.Graphics;
import platform.ui.graphics.Image;

import com.app.map.HudSprite;
import com.app.map.Rect;
import com.app.map.TextBlock;
import com.app.map.TextResource;
import com.game.sprite.EmitterConfig;
import com.game.sprite.ParticleEmitter;

public final class LevelEndScreen implements Screen {

	/**
	 * onEnter reads heroinfo.txt when this is 0 and levelend.txt for any other value.
	 */
	public static byte levelEndText = 0;

	String[] lines;

	/**
	 * True during a line's fade-in, false during its fade-out; onUpdate flips it each time timer
	 * reaches duration.
	 */
	boolean fadingIn = true;

	/**
	 * Ticks added to timer per update: 1 normally, 5 after a touch with action 2, so a 60-tick
	 * phase shrinks from 60 updates to 12.
	 */
	int step = 1;
	int timer = 0;
	int duration = 60;
	int color = 0;
	int lineIndex = 0;

	// ------------------------------------------------
	// @fields
	// ------------------------------------------------
	TextBlock text;
	public HudSprite skipButton;
	// ------------------------------------------------
	// @fields (particle effects)
	// ------------------------------------------------
	public Image[] fireFrames;
	public ParticleEmitter fireAnim;

	public int[] sizeTable = new int[] { 0, 1, 2, 3, 4, 5, 4, 3, 2, 1 };

	// movement index
	public int angleIndex = 0;

	public int[] angleTable = new int[] { -2, -1, 0, 1, 2, 1, 0, -1 };

	int frameCount = 0;

	/**
	 * Handles a touch event.
	 *
	 * @param x
	 *            x coordinate of touch
	 * @param y
	 *            y coordinate of touch
	 * @param action
	 *            touch action code
	 */
	@Override
	public final void onTouch(int x, int y, byte action) {
		if(GameCanvas.premium && skipButton != null && skipButton.contains(x, y, action) && action == 1){
			GameCanvas.gotoScreen(4);
		}else if(action == 2){
			step = 5;
		}else if(action == 1){
			step = 1;
		}
	}

	/** Renders the current screen contents. */
	@Override
	public final void onDraw(Graphics g) {
		g.setColor(0x000000);
		g.setClip(0, 0, GameCanvas.WIDTH, GameCanvas.HEIGHT);
		g.fillRect(0, 0, GameCanvas.WIDTH, GameCanvas.HEIGHT);
		if(GameCanvas.premium && skipButton != null){
			skipButton.draw(g);
		}
		text.draw(g);
		fireAnim.drawParticles(g);
	}

	/** Updates screen state and handles logic. */
	@Override
	public final void onUpdate() {
		fireAnim.update();
		// When randomInt returns 2 or less, angleIndex moves one step through angleTable, wrapping
		// from the last entry to the first, and its value becomes the sideways drift.
		if(GameUtil.randomInt(0, 100) <= 2){
			angleIndex++;
			if(angleIndex > angleTable.length - 1){
				angleIndex = 0;
			}
			fireAnim.driftX = angleTable[angleIndex];
		}

		if(fadingIn){
			timer += step;
		} else{
			timer += step;
		}

		// Screen 4 is requested on the first update after lineIndex reaches the last line.
		if(lineIndex >= (lines.length - 1)){
			GameCanvas.gotoScreen(4);
		}

		if(timer < duration){
			if(fadingIn){
				int r = (color & 0xFF0000) >> 16;
				int g = (color & 0x00FF00) >> 8;
				int b = (color & 0x0000FF);
				// Scales each channel by timer / duration; with color 0xFF8400, duration 60 and
				// timer 30 this gives 127, 66 and 0, so 0x7F4200.
				r = (r * timer) / duration;
				g = (g * timer) / duration;
				b = (b * timer) / duration;
				text.setLayer((r << 16) | (g << 8) | (b << 0));
			}else{
				int r = (color & 0xFF0000) >> 16;
				int g = (color & 0x00FF00) >> 8;
				int b = (color & 0x0000FF);
				r = (r * timer) / duration;
				g = (g * timer) / duration;
				b = (b * timer) / duration;
				// Each scaled channel is at most its original, so subtracting never borrows across
				// channels: at timer 30, 0xFF8400 - 0x7F4200 = 0x804200.
				text.setLayer(color - ((r << 16) | (g << 8) | (b << 0)));
			}
		}else{
			if(fadingIn){
				fadingIn = false;
			}else{
				fadingIn = true;
				lineIndex++;
				// After a fade-out the next line starts again from 0 and fades in.
				text.setLayer(0);
				text.setText(lines[lineIndex]);
			}
		}
		if(timer >= duration){
			timer = 0;
		}
	}

	/** Releases resources when leaving the screen. */
	@Override
	public final void onExit() {}

	/** Initializes resources and sets up the screen state. */
	@Override
	public final void onEnter() {
		lines = GameUtil.split(
				(levelEndText == 0 ? new TextResource("heroinfo.txt", "GBK")
						: new TextResource("levelend.txt", "GBK")).text, "|");

		text = new TextBlock(0, 0);
		text.rect.setBounds(15, 0, 610, 360);
		text.setText(lines[0]);
		text.setLayer(0);
		text.enableCentering();
		text.setTextColor(0x0);
		color = 0xFF8400;

		fireFrames = new Image[6];
		for(int i = 0; i < 6; i++){
			fireFrames[i] = GameUtil.loadImage("fire" + (i));
		}

		fireAnim = new ParticleEmitter(50, 10, 1, 150);
		fireAnim.config = new EmitterConfig(fireFrames, sizeTable);
		fireAnim.spawnArea = new Rect(0, 360, 640, 0);
		fireAnim.driftY = -2; // Drift velocity vertical offset

		angleIndex = GameUtil.randomInt(0, angleTable.length - 1);
		fireAnim.driftX = angleTable[angleIndex]; // Drift velocity horizontal
													// offset

		if(skipButton == null && GameCanvas.premium){
			skipButton = new HudSprite(18, 11, (byte) 0);
			skipButton.setPressSound(SoundManager.SFX_BUTTON);
		}
	}

}

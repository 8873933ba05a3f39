package app.scene;

import app.Assets;
import app.GameCanvas;
import app.GameUtil;
import app.config.GameConfig;
import app.sound.SoundManager;

import platform.ui.graphics.Graphics;
import platform.ui.graphics.Image;

import com.app.map.FrameSprite;
import com.app.map.ProgressBar;
import com.app.map.TextBlock;

/**
 * Shows progress while LoadingThread raises loadProgress from 0 to 100 on its own thread.
 */
public final class LoadingScreen implements Screen {

	private String[] tips;
	int fadeKind;

	private int frame;

	public ProgressBar loadingBar;
	public FrameSprite barFrame;
	public FrameSprite spinner;
	public FrameSprite tipBar;
	public TextBlock tipText;

	/**
	 * LoadingThread writes this field and onDraw and onUpdate read it.
	 */
	int loadProgress;
	public static Image[] loadImages;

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
	public final void onTouch(int x, int y, byte action) {}

	/** Renders the current screen contents. */
	@Override
	public final void onDraw(Graphics g) {
		GameCanvas.clearScreen(g, 0);
		loadingBar.setValue(loadProgress);
		barFrame.draw(g);
		spinner.draw(g);
		loadingBar.draw(g);
		tipBar.draw(g);
		tipText.draw(g);
		
		
	}

	/** Updates screen state and handles logic. */
	@Override
	public final void onUpdate() {
		frame++;
		// Past the last index of GameConfig.frameTable the counter wraps to 7, not 0.
		if(frame > GameConfig.frameTable.length - 1){
			frame = 7;
		}
		// Once progress reaches 100, both calls repeat on every update until the screen changes.
		if(loadProgress >= 100)
		{
			GameCanvas.runStateAction();
			GameCanvas.effects.startFade((byte) fadeKind);
		}
	}

	/** Releases resources when leaving the screen. */
	@Override
	public final void onExit() {
		tips = null;
	}

	/** Initializes resources and sets up the screen state. */
	@Override
	public final void onEnter() {
		// The bar images are static and loaded only once. onExit never clears them, so later
		// entries reuse them.
		if(loadImages == null){
			loadImages = new Image[3];
			loadImages[0] = GameUtil.loadImage("load0");
			loadImages[1] = GameUtil.loadImage("load1");
			loadImages[2] = GameUtil.loadImage("load2");
		}
		
		loadingBar = new ProgressBar(49, 3, 0, 100, loadImages, 1);
		barFrame = new FrameSprite(49, 2);
		spinner = new FrameSprite(49,1);
		tipBar = new FrameSprite(49, 4);

		tipText = new TextBlock(0, 0);
		tipText.rect.setBounds(30, 0, 580, 360);
		tipText.enableCentering();
		tipText.setTextColor(0x333333);
		
		// If Assets.tipTexts is null, the tip text stays unset.
		if(Assets.tipTexts != null)
		{
			int index = GameUtil.randomInt(0, Assets.tipTexts.length - 1);
			tipText.setText(Assets.tipTexts[index]);
		}
		
		fadeKind = (byte) GameUtil.randomInt(0,3);
		
		// Every entry starts a fresh loading thread, which finishes only when progress reaches
		// 100.
		LoadingThread load = new LoadingThread(this);
		load.start();	
		
		GameCanvas.soundManager.play(SoundManager.SFX_LOADING_FLY);
	}

}

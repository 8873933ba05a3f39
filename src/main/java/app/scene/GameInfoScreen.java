package app.scene;

import app.GameCanvas;
import app.input.Input;
import app.sound.SoundManager;

import platform.ui.graphics.Graphics;
import platform.ui.graphics.Image;

import com.app.map.FrameSprite;
import com.app.map.HudSprite;
import com.app.map.ScrollPanel;
import com.app.map.TextBlock;

/**
 * Info screen: a scroll panel holding a background frame and centred text, drawn over the title
 * art, with one button that leads to screen 2.
 */
public final class GameInfoScreen implements Screen {

	HudSprite button;

	static ScrollPanel stage;

	static FrameSprite background;
	static TextBlock infoText;

	private static Image image;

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
		// The nested ifs mean only action 1 inside the button leaves the screen; the button still
		// sees every other action through contains.
		if(button.contains(x, y, action))
		if(action == 1){
			GameCanvas.gotoScreen(2);
		}
	}

	/** Renders the current screen contents. */
	@Override
	public final void onDraw(Graphics g){
		GameCanvas.clearScreen(g, 0);
		TitleScreen.drawTitle(g);
		// 2130706432 is 0x7F000000 written in decimal, the same fill value TitleScreen uses for
		// its overlay band.
		g.fillRect(0, 0, GameCanvas.WIDTH, GameCanvas.HEIGHT, 2130706432);
		stage.draw(g);
		button.draw(g);
	}

	/** Updates screen state and handles logic. */
	@Override
	public final void onUpdate() {
		stage.updateScroll();
		if(Input.isPressed(8192)){
			GameCanvas.gotoScreen(GameCanvas.previousScreen);
		}
		// This runs on every update once the panel has come to rest, not just once.
		if(stage.isFinished()){	
			GameCanvas.gameView.triggerEvent(6, 0, 8);
		}
	}

	/** Releases resources when leaving the screen. */
	@Override
	public final void onExit() {
		image = null;
	}

	/** Initializes resources and sets up the screen state. */
	@Override
	public final void onEnter() {
		// All static parts are rebuilt on each entry, so nothing carries over from an earlier
		// visit.
		stage = new ScrollPanel(1);

		background = new FrameSprite(23,1);

		infoText = new TextBlock(23,2);
		infoText.setLayer(0);
		infoText.setText("游戏名称:暗黑之牛魔王|"
				+ "游戏类型:动作类|"
				+ "示例工作室|"
				+ "免责声明:本游戏的版权归示例工作室所有,"
				+ "游戏中的文字.图片等内容均为游戏版权所有者的个人态度或立场.|"
				+ "客服电话:|000-00000000|"
				+ "客服邮箱:|service@mail.example");
		infoText.enableCentering();
		infoText.setTextColor(0x555555);

		GameCanvas.soundManager.play(SoundManager.SFX_UI_MOVE);
		
		button = new HudSprite(1, 15, (byte) 0);
		button.setPressSound(SoundManager.SFX_BUTTON);

		stage.addChild(background);
		stage.addChild(infoText);

		stage.moveToRect((short) 0, (short) -360, stage.rect.getWidth(), stage.rect.getHeight(), 5);
	}

}

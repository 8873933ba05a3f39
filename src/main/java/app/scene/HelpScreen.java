package app.scene;

import app.GameCanvas;
import app.GameUtil;
import app.sound.SoundManager;

import platform.ui.graphics.Graphics;
import platform.ui.graphics.Image;

import com.app.map.HudSprite;
import com.app.map.ImageSprite;
import com.app.map.ScrollPanel;
import com.game.dialog.ItemData;

public final class HelpScreen implements Screen {

	/**
	 * -1 closes to screen 2 and 31 closes to screen 31. Any other value clears
	 * ItemData.selectedItem and goes to that screen. The value resets to -1 after use.
	 */
	public static int pendingScreen = -1;

	/**
	 * <b>static String pageList</b><br>
	 * <br>
	 * "|"-separated names of the help page images to load.
	 */
	public static String pageList = null;

	public static Image[] pageImages;

	public static ScrollPanel pageStage;

	HudSprite button;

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
		if(button.contains(x, y, action)){
			if(action == 1){
				if(pendingScreen == -1){
					GameCanvas.gotoScreen(2);
				}else if(pendingScreen == 31){
					GameCanvas.gotoScreen(31);
					pendingScreen = -1;
				}else{
					ItemData.selectedItem = 0;
					GameCanvas.gotoScreen(pendingScreen);
					pendingScreen = -1;
				}
			}
		}else{
			// Touches outside the close button go to the page panel.
			pageStage.contains(x, y, action);
		}
	}

	/** Renders the current screen contents. */
	@Override
	public final void onDraw(Graphics g) {
		 GameCanvas.clearScreen(g, 0);
		 pageStage.draw(g);
		 button.draw(g);
	}

	/** Updates screen state and handles logic. */
	@Override
	public final void onUpdate() {
		pageStage.updateScroll();
	}

	/** Releases resources when leaving the screen. */
	@Override
	public final void onExit() {
		// pageList is cleared here, so a custom list must be set again before each entry.
		pageList = null;
		pendingScreen = -1;
		button.release();
		button = null;
		int i = 0;
		if(pageImages != null){
			for(i = 0;i < pageImages.length;i++){
				pageImages[i].recycle();
				pageImages[i] = null;
			}
		}
		pageImages = null;
	}

	/** Initializes resources and sets up the screen state. */
	@Override
	public final void onEnter() {
		button = new HudSprite(21,2, (byte) 0);
		button.setPressSound(SoundManager.SFX_BUTTON);

		// For -1 or 31 the default list is always used. For other targets, a list set beforehand
		// is kept. The default builds "1|2|3|4|5|6|7", seven pages.
		if(pendingScreen == -1 || pendingScreen == 31){
			pageList = null;
			pageList = "1|2|3|4|5" + "|" + 6 + "|" + 7;
		}else{
			if(pageList == null){
				pageList = "1|2|3|4|5" + "|" + 6 + "|" + 7;
			}
		}
		String[] pages = GameUtil.split(pageList, "|");
		int i = 0;
		// The panel and the image array are always rebuilt on entry.
		if(pageStage != null){
			pageStage = null;
		}
		if(pageStage == null){
			pageStage = new ScrollPanel(pages.length);
		}
		if(pageImages != null){
			pageImages = null;
		}
		if(pageImages == null){
			pageImages = new Image[pages.length];
			for(i = 0;i < pageImages.length;i++){
				pageImages[i] = GameUtil.loadImage("help/" + pages[i]);
				ImageSprite page = new ImageSprite(pageImages[i]);
				page.noClip = true;
				// Pages sit side by side, one screen wide each. For example, page 3 starts at x =
				// 1920.
				page.rect.setBounds(640 * i, 0, 640, 360);
				pageStage.addChild(page);
			}
		}
		
		// The indicator is created only after every page has been added.
		pageStage.createIndicator();
	}

}
